/*
 * Shows one user's offline audio entries, read from the local database rather than the network,
 * and closes its activity once none remain. Every reload goes through constructAndPerformRequest.
 * It re-queries the full list for userId in the current order and rebuilds the adapter returned by
 * bindScrollListener. Reloads come from database change notifications while resumed, from adapter
 * count changes, from updateOfflineDate and from the action bar menu. The order flag reversed is
 * restored in onCreate from a per-user set in AuthHelper and written back whenever the menu
 * toggles it.
 */
package me.papa.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.ArrayList;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.audio.task.DownloadController;
import me.papa.controller.PlayListController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.StagInfo;
import me.papa.service.AuthHelper;
import me.papa.service.PreloadService;
import me.papa.utils.CollectionUtils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class OfflineUserFragment extends BaseOfflineFragment implements View.OnClickListener {
    /**
     * Argument keys read in onCreate; the caller's Bundle uses them to set which user's downloads
     * are listed and the action bar title.
     */
    public static String USERID = "userid";
    public static String USERNAME = "userName";
    String userId;
    String userName;
    /**
     * onCreate overwrites this default, so it stays true only when the user's id is absent from
     * the offline reverse set.
     */
    boolean reversed = true;
    /**
     * Registered in onResume and cleared in onPause, so database changes only reload the list
     * while the fragment is resumed.
     */
    private MySqlLiteDataBase.DownloadStateChangeListener downloadStateChangeListener = new MySqlLiteDataBase.DownloadStateChangeListener() {
        @Override
        public void onChange() {
            // Every change reloads the whole list 120 ms later on the fragment's handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    constructAndPerformRequest(true, false);
                }
            }, 120);
        }
    };

    @Override
    protected void setupAdapter() {
        // Selects item type 0 on the adapter before the base class's setup runs.
        bindScrollListener().setItemType(0);
        super.setupAdapter();
    }

    @Override
    public void adapterCountChange() {
        // Waits 200 ms, then jumps back to the first row and reloads everything from the database.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pullToRefreshListView.getRefreshableView().setSelection(0);
                constructAndPerformRequest(true, false);
            }
        }, 200);
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needCache) {
        // Reads every row for userId (offset 0, limit Integer.MAX_VALUE), so there is no paging;
        // the adapter is cleared and rebuilt whole each time.
        ArrayList<AudioOfflineInfo> infos = MySqlLiteDataBase.getInstance().queryList(userId, 0, Integer.MAX_VALUE, reversed);
        bindScrollListener().clearItem();
        if (infos != null && infos.size() > 0) {
            bindScrollListener().addItemDataForOffline(infos);
            bindScrollListener().notifyDataSetChanged();
            setNeedLoadMore(false);
        } else {
            bindScrollListener().notifyDataSetChanged();
            setNeedLoadMore(false);
            pullToRefreshListView.showLoadMoreView(false);
        }
        pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
        // If the reload left zero items, updateEmptyView finishes the activity, so removing the
        // last download closes the screen.
        updateEmptyView();
    }

    @Override
    public void createPreviewList(int currentPosition, int totalCount, PostInfo postInfo) {
        // Rebuilds the preview queue from the whole play list in the same order as the visible
        // list. The position and count arguments are not used, and an empty result leaves the
        // previous preview list untouched.
        PostList playList = MySqlLiteDataBase.getInstance().queryPlayList(userId, 0, Integer.MAX_VALUE, reversed);
        if (!CollectionUtils.isEmpty(playList)) {
            previewController.setPid(getSimpleName());
            previewController.setPreviewList(playList);
        }
    }


    @Override
    public void deleteByUser(final String userName1) {
        new PapaDialogBuilder(getActivity()).setTitle(R.string.delete_all)
                .setMessage(R.string.are_you_delete_all_user_offline)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes by the value passed in, which the menu supplies as userId, then
                        // leaves the screen without waiting for a reload.
                        DownloadController.getInstance().deleteAllOfflineUser(userName1);
                        getActivity().finish();
                    }
                }).create().show();
    }

    @Override
    protected boolean shouldBindScrollListener() {
        return true;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup rootView) {
                View view = inflater.inflate(R.layout.actionbar_text_button, rootView);
                ActionbarButton button = (ActionbarButton) view.findViewById(R.id.button2);
                button.setText(R.string.more_title);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first item names the order the toggle would switch to: reverse_new
                        // while reversed is false, reverse_old while it is true.
                        new PapaDialogBuilder(getActivity()).setTitle(R.string.more_title).setItems(new String[] {
                                !reversed ? getString(R.string.reverse_new) : getString(R.string.reverse_old), getString(R.string.delete_all)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // When userId is in the offline reverse map, reversed is
                                        // false; onCreate reads it back as reversed =
                                        // !hasOffline(userId), so the choice survives recreation.
                                        reversed = !reversed;
                                        if (!reversed) {
                                            AuthHelper.getInstance().getReverseMap().putOffline(userId);
                                        } else {
                                            AuthHelper.getInstance().getReverseMap().removeOffline(userId);
                                        }
                                        constructAndPerformRequest(true, false);
                                        break;
                                    case 1:
                                        deleteByUser(userId);

                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).create().show();
                    }
                });
                return view;
            }

            @Override
            public String getTitle() {
                return userName;
            }
        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_normal_list;
    }

    @Override
    protected void updateEmptyView() {
        // There is no separate empty view: an empty adapter ends the activity, and
        // constructAndPerformRequest calls this after every reload.
        if (bindScrollListener().getCount() == 0) {
            getActivity().finish();
        }
    }

    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }

    @Override
    protected void onPreRefresh() {
        // Prefers the queue already held by the preview controller. Only if that is empty does it
        // query the database in the current order. Nothing is set or saved when both are empty.
        PostList currentPreviewList = previewController.getCurrentPreviewList();
        if (CollectionUtils.isEmpty(currentPreviewList)) {
            currentPreviewList = MySqlLiteDataBase.getInstance().queryPlayList(userId, 0, Integer.MAX_VALUE, reversed);
        }
        if (!CollectionUtils.isEmpty(currentPreviewList)) {
            PlayListController.getInstance().setPlayList(currentPreviewList);
            PreloadService.savePlayListService();
        }
    }

    @Override
    protected boolean needProcessListener() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getString(USERID);
            userName = getArguments().getString(USERNAME);
        }
        // Also runs when no arguments were supplied, in which case userId is null and the lookup
        // is made with null.
        reversed = !AuthHelper.getInstance().getReverseMap().hasOffline(userId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        // The list field is assigned and pull gestures are disabled before super.onCreateView, so
        // the base class runs with this list already in place.
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);

        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onItemClick(int position, StagInfo info) {
        bindScrollListener().resume();
    }

    @Override
    public void onPause() {
        // Detaching first stops later change notifications from scheduling a reload, though a
        // reload already posted to the handler can still run.
        MySqlLiteDataBase.getInstance().setOnOfflineStateChangeListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        bindScrollListener().onResume();
        MySqlLiteDataBase.getInstance().setOnOfflineStateChangeListener(downloadStateChangeListener);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int
            visibleItemCount, int totalItemCount) {
        // Forwards the first visible index and the visible count to the adapter unchanged.
        bindScrollListener().setShowViewRange(firstVisibleItem, visibleItemCount);
    }

    @Override
    public void updateOfflineDate() {
        constructAndPerformRequest(true, false);
    }
}
