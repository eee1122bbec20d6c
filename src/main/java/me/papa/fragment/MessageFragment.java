/*
 * Loads the notice list page by page. constructAndPerformRequest creates the callbacks first, then
 * one request that is kept and reused, sets the page size, the cursor and the clear flag, and
 * performs it. The request reads the list from the response and hands it to the callbacks. These
 * add the rows to the lazily built adapter, store the has-more flag and the next cursor in the
 * base fragment for the following call, and update the empty view and the load-more footer.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.MessageListAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.api.request.AbstractStreamingRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.MessageInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.LoaderUtil;
import me.papa.utils.Log;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * Page 0 of the message box: the user's notices (likes, comments, @, follows, gifts ...) from
 * "message", under "messages", newest first, paged by cursor.
 */
public class MessageFragment extends BaseListFragment {

    private MessageListAdapter adapter;
    private MessageCallbacks callbacks;
    private AbstractStreamingRequest<BaseListResponse<MessageInfo>> request;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    protected AbstractAdapter getAdapter() {
        // Built on first use and kept, so every caller works on the same adapter.
        if (adapter == null) {
            adapter = new MessageListAdapter(getActivity(), this);
        }
        return adapter;
    }

    private AbstractStreamingRequest<BaseListResponse<MessageInfo>> createRequest() {
        // The callbacks are handed over when the request is built, so they must exist first;
        // constructAndPerformRequest creates them before calling this.
        return new AbstractStreamingRequest<BaseListResponse<MessageInfo>>(getActivity(), getLoaderManager(),
                LoaderUtil.getUniqueId(), callbacks) {
            @Override
            protected String getPath() {
                return "message";
            }

            @Override
            public void processResponseField(String fieldName, JsonParser jp,
                    StreamingApiResponse<BaseListResponse<MessageInfo>> response) throws IOException {
                // The anonymous subclass supplies the parsing of each item; an item that cannot be
                // read becomes null.
                BaseListResponse<MessageInfo> messages = new BaseListResponse<MessageInfo>() {
                    @Override
                    public MessageInfo getModelInfo(JsonParser parser) {
                        try {
                            return MessageInfo.fromJsonParser(parser);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                };
                messages.parse(jp, "messages");
                response.setSuccessObject(messages);
            }
        };
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needCache) {
        // The request needs the activity and its loader manager, so nothing is sent while
        // detached.
        if (getActivity() == null) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
            return;
        }
        if (callbacks == null) {
            callbacks = new MessageCallbacks();
        }
        if (request == null) {
            request = createRequest();
        }
        // The first page starts again from the top; later pages go on from the last cursor.
        RequestParams params = request.getParams();
        // A page size of zero or below falls back to 20, e.g. 0 gives "20".
        params.put("count", String.valueOf(getItemCountPerPage() > 0 ? getItemCountPerPage() : 20));
        // A later page with no stored cursor (null or "") also sends none, so it fetches the first
        // page again.
        params.put("cursor", clearOnAdd || TextUtils.isEmpty(getNextCursorId()) ? null : getNextCursorId());
        request.setClearOnAdd(clearOnAdd);
        // The flag goes to the callbacks so the shown rows are cleared only when the new page
        // arrives; since the request and callbacks are reused, the latest call sets it.
        callbacks.clearOnAdd = clearOnAdd;
        request.perform();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        noResultView = (TextView) view.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    private class MessageCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<MessageInfo>> {
        /**
         * Reset to false by onResponse once the clear has happened.
         */
        boolean clearOnAdd;

        @Override
        public void onRequestStart() {
            // Paired with the toggleLoading call in onRequestFinished, which runs at the end of
            // the request.
            toggleLoading();
        }

        @Override
        protected void onResponse(BaseListResponse<MessageInfo> response) {
            // The shown rows are replaced only when the first page has arrived.
            if (clearOnAdd) {
                getAdapter().clearItem();
                clearOnAdd = false;
            }
            // With no response or no list in it, the cursor and has-more flag keep their old
            // values, yet the list and empty view are still refreshed.
            LooseListResponse<MessageInfo> looseResponse = response == null ? null : response.getLooseListResponse();
            if (looseResponse != null) {
                getAdapter().addItem(looseResponse.getList());
                setNeedLoadMore(looseResponse.getHasMore());
                setNextCursorId(looseResponse.getNextCursorId());
            }
            getAdapter().notifyDataSetChanged();
            updateEmptyView();
            // The load-more footer shows only while the server reports more pages.
            listView.showLoadMoreView(isNeedLoadMore());
        }

        @Override
        protected void onResponseError(ApiResponse<BaseListResponse<MessageInfo>> response) {
            // The error is shown to the user and the rows already loaded stay.
            ResponseMessage.show(response);
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
            // Ends the pull-to-refresh animation after both success and failure.
            listView.onRefreshComplete();
        }
    }
}
