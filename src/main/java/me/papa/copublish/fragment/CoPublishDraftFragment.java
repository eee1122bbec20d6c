/*
 * Lists co-publish drafts for one template, with paging, pull-to-refresh and delete by long press.
 * show passes the template name as an argument, onCreate copies it into templateName, and
 * constructAndPerformRequest sends it with every fetch. DraftCallbacks load pages into
 * CoPublishDraftAdapter and drive the inherited loading and paging state. A long press opens a
 * one-item dialog, and its delete request removes the draft from the adapter once the delete
 * succeeds.
 */
package me.papa.copublish.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.CoPublishDraftAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.CoPublishDeleteDraftRequest;
import me.papa.copublish.request.FetchCoPublishDraftRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.listener.CoPublishDraftClickListener;
import me.papa.model.CoPublishDraftInfo;
import me.papa.model.Meta;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Toaster;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class CoPublishDraftFragment extends BaseListFragment implements CoPublishDraftClickListener {

    private CoPublishDraftAdapter draftAdapter;
    private FetchCoPublishDraftRequest fetchRequest;
    private DraftCallbacks callbacks;
    /**
     * Read once in onCreate; it stays null when the fragment has no arguments and is passed as it
     * is to every fetch.
     */
    private String templateName;

    private boolean hasItems(BaseListResponse<CoPublishDraftInfo> response) {
        return response != null && response.getLooseListResponse() != null
                && !CollectionUtils.isEmpty(response.getLooseListResponse().getList());
    }

    /**
     * Opens the fragment in a new activity, storing the template under the "photo_template" key
     * that onCreate reads back; the template may be null.
     */
    public static void show(Activity activity, String template) {
        Bundle args = new Bundle();
        args.putString("photo_template", template);
        CoPublishDraftFragment fragment = new CoPublishDraftFragment();
        FragmentUtils.navigateToInNewActivity(activity, fragment, args);
    }

    /**
     * Does nothing while detached or while isLoading is set. Otherwise it builds the callbacks and
     * request once, gives both the same clearOnAdd, and sends templateName.
     */
    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean cache) {

        if (getActivity() == null) {
            Log.d(pageName, "Fragment not attached to Activity");
        } else if (isLoading) {
            Log.d(pageName, "Is loading already set, not performing request");
        } else {
            if (this.callbacks == null) {
                this.callbacks = new DraftCallbacks();
            }
            if (this.fetchRequest == null) {
                this.fetchRequest = new FetchCoPublishDraftRequest(this, this.callbacks);
            }
            this.fetchRequest.setClearOnAdd(clearOnAdd);
            this.callbacks.setClearOnAdd(clearOnAdd);

            this.fetchRequest.perform(this.templateName);
        }
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getContext().getString(R.string.my_co_publish_draft);
            }
        };
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return this.getDraftAdapter();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_normal_list;
    }

    /**
     * Built once on first use; this fragment is passed twice, the second time as the draft click
     * listener that receives long presses.
     */
    protected CoPublishDraftAdapter getDraftAdapter() {
        if (this.draftAdapter == null) {
            this.draftAdapter = new CoPublishDraftAdapter(getActivity(), this, this);
        }
        return this.draftAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();

        if (args != null) {
            this.templateName = args.getString("photo_template");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResource(), container, false);
        // Views are found before super.onCreateView, so listView and noResultView are set while
        // the base class's view setup runs.
        this.listView = (PullToRefreshListView) v.findViewById(R.id.list);
        this.noResultView = (TextView) v.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    /**
     * Deletion starts only when the user picks the dialog's single entry; which is not checked
     * because there is only one choice.
     */
    @Override
    public void onLongItemClick(int position, final CoPublishDraftInfo item) {
        new PapaDialogBuilder(this.getActivity())
                .setItems(new String[]{getString(R.string.delete)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // A new request and callback are made for each delete, using the activity,
                        // the loader manager and the id of the captured item.
                        CoPublishDeleteDraftRequest deleteRequest = new CoPublishDeleteDraftRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<Meta>() {
                            @Override
                            protected void onResponse(ApiResponse<Meta> response) {
                                // Unlike the list callbacks, this path shows a fixed delete-error
                                // toast instead of the response's own message.
                                Toaster.toastLong(R.string.delete_err);
                            }

                            @Override
                            protected void onSuccess2(Meta response) {
                                // List.remove takes the draft out by object equality; an empty
                                // list is skipped, and the server delete has already succeeded in
                                // either case.
                                if (getDraftAdapter() != null && !CollectionUtils.isEmpty(getDraftAdapter().getList())) {
                                    getDraftAdapter().getList().remove(item);
                                }
                                // The adapter and empty view are refreshed only while a view
                                // exists, since a delete can finish after the view is gone.
                                if (getView() != null) {
                                    getDraftAdapter().notifyDataSetChanged();
                                    updateEmptyView();
                                }
                            }
                        });
                        deleteRequest.perform(item.getId());
                    }
                }).create().show();
    }

    /**
     * Receives draft pages; clearOnAdd is set before each perform and reset on the first success.
     */
    private class DraftCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<CoPublishDraftInfo>> {

        private boolean clearOnAdd;

        @Override
        protected void onResponse(ApiResponse<BaseListResponse<CoPublishDraftInfo>> response) {
            ResponseMessage.show(response);
            getDraftAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onSuccess2(BaseListResponse<CoPublishDraftInfo> response) {
            // Clearing comes before the item check, so a refresh that returns no drafts leaves the
            // list empty, and updateEmptyView then shows that.
            if (this.clearOnAdd) {
                getDraftAdapter().clearItem();
            }
            // Reset right after clearing so that a later success without a new setClearOnAdd
            // appends rows.
            this.clearOnAdd = false;

            // With no items, load-more is turned off and the cursor follows the response when given.
            if (hasItems(response)) {
                LooseListResponse<CoPublishDraftInfo> listResponse = response.getLooseListResponse();
                List<CoPublishDraftInfo> items = listResponse.getList();
                getDraftAdapter().addItem(items);
                setNeedLoadMore(listResponse.getHasMore());
                setNextCursorId(listResponse.getNextCursorId());
            } else {
                setNeedLoadMore(false);
                if (response != null && response.getLooseListResponse() != null) {
                    setNextCursorId(response.getLooseListResponse().getNextCursorId());
                }
            }

            getDraftAdapter().notifyDataSetChanged();
            updateEmptyView();

            // The footer shows only when more pages exist; after an empty page it stays hidden
            // because load-more was switched off above.
            if (listView != null) {
                listView.showLoadMoreView(isNeedLoadMore());
            }
        }

        protected void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }

        /**
         * Flips the inherited loading state back and ends the pull-to-refresh spinner if the list
         * view still exists.
         */
        @Override
        public void onRequestFinished() {
            toggleLoading();
            if (listView != null) {
                listView.onRefreshComplete();
            }
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }
    }
}
