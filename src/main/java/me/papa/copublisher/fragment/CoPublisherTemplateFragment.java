/*
 * Shows co-publish templates in a pull-to-refresh list. Pages are loaded through
 * FetchInviterTemplateRequest and fed to a CoPublisherTemplateAdapter, which reports row taps back
 * through CoPublisherTemplateListener. The adapter, the request and the load callbacks are each
 * created once and reused for every page. constructAndPerformRequest passes one clearOnAdd flag
 * both to the request, which then omits the cursor, and to the callbacks, which then empty the
 * adapter before adding the result. Taps open a preview dialog, the share screen or the draft
 * screen. A long press offers deletion, and the row is removed only after the server reports
 * success.
 */
package me.papa.copublisher.fragment;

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
import me.papa.adapter.CoPublisherTemplateAdapter;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.CoPublisherDeleteTempleteRequest;
import me.papa.copublisher.request.FetchInviterTemplateRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.response.BaseListResponse;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.model.Meta;
import me.papa.publisher.widget.PublishPreviewDialog;
import me.papa.share.fragment.CoPublisherShareFragment;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Toaster;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class CoPublisherTemplateFragment extends BaseListFragment implements CoPublisherTemplateListener {


    /**
     * Created on first use by getTemplateAdapter with this fragment as listener; all list changes
     * go through this one instance.
     */
    private CoPublisherTemplateAdapter templateAdapter;
    /**
     * Built once and reused for every refresh and load-more; only its clearOnAdd flag changes
     * between calls.
     */
    private FetchInviterTemplateRequest templateRequest;
    private TemplateLoadCallbacks loadCallbacks;

    /**
     * False if the response, its loose list or the list is null, or if the list is empty.
     */
    private boolean hasTemplates(BaseListResponse<CoPublishTemplateInfo> data) {
        return data != null && data.getLooseListResponse() != null && !CollectionUtils.isEmpty(data.getLooseListResponse().getList());
    }

    private TemplateLoadCallbacks createLoadCallbacks() {
        return new TemplateLoadCallbacks();
    }

    /**
     * Callers use this getter rather than the field, so the adapter exists whenever they touch it.
     */
    protected CoPublisherTemplateAdapter getTemplateAdapter() {
        if (templateAdapter == null) {
            templateAdapter = new CoPublisherTemplateAdapter(getActivity(), this);
        }
        return templateAdapter;
    }

    /**
     * Returns without a request when detached or already loading. Otherwise the same flag goes to
     * request and callbacks before perform. A refresh (true) sends no cursor and clears the old
     * rows when the result arrives; a load-more (false) sends the saved cursor and appends.
     */
    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd) {
        if (getActivity() == null) {
            Log.d("CoPublisherTemplateFragment", "Fragment not attached to Activity");
            return;
        }
        if (isLoading == true) {
            Log.d("CoPublisherTemplateFragment", "Is loading already set, not performing request");
            return;
        }
        if (loadCallbacks == null) {
            loadCallbacks = createLoadCallbacks();
        }
        if (templateRequest == null) {
            templateRequest = new FetchInviterTemplateRequest(this, loadCallbacks);
        }
        templateRequest.setClearOnAdd(clearOnAdd);
        loadCallbacks.setClearPending(clearOnAdd);
        templateRequest.perform();
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getTemplateAdapter();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getContext().getString(R.string.my_co_pubiisher_template);
            }
        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_normal_list;
    }

    @Override
    public void onClickAudioItem(View v, CoPublishTemplateInfo info) {
        new PublishPreviewDialog(this, v, info.getAudio(), info.getImage()).show();
    }

    /**
     * The template is serialized under its code first, and only that code and the no-animation
     * flag go in the bundle for the share screen.
     */
    @Override
    public void onClickShare(View v, CoPublishTemplateInfo info) {
        CoPublishTemplateInfo.serializeTemplate(info.getCode(), info);
        Bundle bundle = new Bundle();
        bundle.putBoolean("me.papa.activity.ARGUMENT_EXTRA_NO_ANIMATION", true);
        bundle.putString("EXTRA_PUBLISHER_CODE", info.getCode());
        FragmentUtils.navigateToInNewTranslucentActivity(getActivity(), new CoPublisherShareFragment(), bundle);
    }

    @Override
    public void onClickTemplateItem(View v, CoPublishTemplateInfo info) {
        CoPublisherDraftFragment.show(getActivity(), info.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The base-class list and empty-view fields are set from the inflated layout before
     * super.onCreateView runs; the inflated view is what gets returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
        noResultView = (TextView) view.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onLongClick(final CoPublishTemplateInfo info) {
        new PapaDialogBuilder(getActivity())
                .setItems(new String[]{getString(R.string.delete)}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new CoPublisherDeleteTempleteRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<Meta>() {

                            @Override
                            protected void onResponse(ApiResponse<Meta> apiResponse) {
                                Toaster.toastLong(me.papa.R.string.delete_err);
                            }

                            // The row is removed from the adapter list by equality with the
                            // long-pressed info. Redrawing happens only while the fragment still
                            // has a view, since the reply can come after the view is gone.
                            @Override
                            protected void onSuccess2(Meta result) {
                                if (getTemplateAdapter() != null && !CollectionUtils.isEmpty(getTemplateAdapter().getList())) {
                                    getTemplateAdapter().getList().remove(info);
                                }
                                if (CoPublisherTemplateFragment.this.getView() != null) {
                                    getTemplateAdapter().notifyDataSetChanged();
                                    updateEmptyView();
                                }
                            }
                        }).perform(info.getCode());
                    }
                }).create().show();
    }


    /**
     * Streaming callbacks for template pages: they merge each page into the adapter and update the
     * paging state and loading flag.
     */
    private class TemplateLoadCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<CoPublishTemplateInfo>> {

        // When set, the adapter is cleared before the next result is added
        private boolean clearPending;

        @Override
        protected void onResponse(ApiResponse<BaseListResponse<CoPublishTemplateInfo>> reponse) {
            ResponseMessage.show(AppContext.getContext(), reponse);
            getTemplateAdapter().notifyDataSetChanged();

            super.onResponse(reponse);
        }

        /**
         * The flag is cleared right after use, so only the first result after a refresh empties
         * the list. Example: a refresh sets it to true, so the old rows are cleared and the new
         * page added; the next load-more passes false and appends.
         */
        @Override
        protected void onSuccess2(BaseListResponse<CoPublishTemplateInfo> response) {
            if (clearPending) {
                getTemplateAdapter().clearItem();
            }
            clearPending = false;
            // The cursor and hasMore are only updated for a non-empty page. An empty page stops
            // further loading.
            if (hasTemplates(response)) {
                LooseListResponse<CoPublishTemplateInfo> looseResponse = response
                        .getLooseListResponse();
                List<CoPublishTemplateInfo> items = looseResponse.getList();
                getTemplateAdapter().addItem(items);
                setNeedLoadMore(looseResponse.getHasMore());
                setNextCursorId(looseResponse.getNextCursorId());
            } else {
                setNeedLoadMore(false);
            }
            // The empty view and the load-more footer follow the state just set; the footer shows
            // only while more pages are expected.
            getTemplateAdapter().notifyDataSetChanged();
            updateEmptyView();
            if (pullToRefreshListView != null) {
                pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
            }
        }

        protected void setClearPending(boolean clearPending) {
            this.clearPending = clearPending;
        }

        /**
         * onRequestStart also calls toggleLoading, so the flag checked before each request changes
         * at both ends of a request.
         */
        @Override
        public void onRequestFinished() {
            toggleLoading();
            if (pullToRefreshListView != null)
                pullToRefreshListView.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }
    }
}
