/*
 * Lists the locally saved draft posts from PendingPostService, with no network fetch and no
 * disk-cache step. The list reloads from the service on every resume. Tapping a draft reopens it
 * in PublishActivity. Long-pressing offers delete, then a confirmation that removes the draft from
 * the service and the adapter.
 */
package me.papa.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.PublishActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.DraftListAdapter;
import me.papa.enumeration.PublishType;
import me.papa.model.DiskCache;
import me.papa.pendingpost.PendingPost;
import me.papa.service.PendingPostService;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class DraftFragment extends BaseListFragment {

    private DraftListAdapter adapter;


    /**
     * The whole draft list is replaced at once, so the load-more view is always hidden.
     */
    private void reloadDrafts() {
        List<PendingPost> draftList = PendingPostService.getDraftPendingPostList();
        getDraftAdapter().clearItem();
        getDraftAdapter().addItem(draftList);
        updateEmptyView();
        getDraftAdapter().notifyDataSetChanged();
        pullToRefreshListView.showLoadMoreView(false);
    }
    /**
     * Left empty because drafts come from PendingPostService, not from the network.
     */
    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean isFirstRequest) {

    }

    @Override
    protected int getEmptyMessageResId() {
        return  R.string.no_draft_result;
    }

    /**
     * No cache is used; reloadDrafts in onResume supplies the data.
     */
    @Override
    protected void onCacheLoaded(DiskCache diskCache) {

    }

    @Override
    protected void setupItemClickListener() {
        if(pullToRefreshListView != null) {
            ListView listView = pullToRefreshListView.getRefreshableView();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // List positions include header views, so the adapter index is position minus
                    // the header count: with one header, position 3 is draft 2. Positions at or
                    // past headers plus drafts, such as footers, are ignored.
                    int x = getListHeaderViewsCount();

                    if (position >= 0 && position < (x + getDraftAdapter().getCount())) {
                        PendingPost pendingPost = getDraftAdapter().getItem(position - x);
                        Bundle bundle = new Bundle();
                        // A draft with no image path reopens at the image preparation step; one
                        // with an image goes straight to the commit step.
                        if(TextUtils.isEmpty(pendingPost.getImageFilePath())){
                            bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.PrepareImage.getValue());
                        } else {
                            bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.Commit.getValue());
                        }
                        bundle.putBoolean("PublishCommitFragment.INTENT_EXTRA_PENDING_POST_FROM_DRAFT", true);
                        // The draft object and a from-draft flag travel as extras so the publish
                        // screen can resume editing it.
                        bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        PublishActivity.show(getActivity(), intent, 0);
                    }
                }
            });
        }
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer () {
        return (new StandardActionBar () {

            @Override
            public String getTitle () {
                return (AppContext.getString(R.string.drafts));
            }

        });
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getDraftAdapter();
    }

    protected DraftListAdapter getDraftAdapter(){
        if(adapter == null)
            adapter = new DraftListAdapter(getActivity(), this);
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_normal_list, container, false);
        pullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.list);
        // Pull-to-refresh is turned off because there is no remote list to refresh.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        noResultView = (TextView) v.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up drafts saved, sent or removed while another screen was
        // in front.
        reloadDrafts();
    }

    @Override
    protected void setupItemLongClickListener() {

        if(pullToRefreshListView != null) {
            ListView listView = pullToRefreshListView.getRefreshableView();
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    int x = getListHeaderViewsCount();
                    if (!(position >= 0 && position < (x + getDraftAdapter().getCount()))) {
                        return false;
                    }
                    // The index is fixed when the long press happens and is used later when the
                    // user confirms in the nested dialog.
                    final int index = position - x;
                    PapaDialogBuilder dialogBuilder = new PapaDialogBuilder(getActivity()).setItems(new String[]{getString(R.string.delete_draft)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new PapaDialogBuilder(getActivity()).setTitle(R.string.delete_draft)
                                    .setMessage(R.string.confirm_draft_delete).
                                            setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The draft is removed from the service before the
                                                    // adapter so the stored drafts and the shown list
                                                    // stay in step.
                                                    PendingPostService.remove(getDraftAdapter().getItem(index));
                                                    getDraftAdapter().removeItem(index);
                                                    getDraftAdapter().notifyDataSetChanged();
                                                    updateEmptyView();
                                                }
                                            }).setNegativeButton(R.string.cancel, null).create().show();
                        }
                    });
                    dialogBuilder.create().show();
                    // Returning true consumes the long press, so no item click follows it.
                    return true;
                }
            });
        }
    }
}
