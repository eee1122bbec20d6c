package me.papa.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.SessionsAdapter;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.DeleteInboxSessionsRequest;
import me.papa.api.request.FetchSessionsRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.response.BaseListResponse;
import me.papa.model.DiskCacheResult;
import me.papa.model.response.LooseListResponse;
import me.papa.model.SessionsInfo;
import me.papa.push.PushType;
import me.papa.service.MessageStore;
import me.papa.service.PushService;
import me.papa.utils.DialogUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.LoaderUtil;
import me.papa.utils.Log;
import me.papa.utils.Toaster;
import me.papa.widget.PapaDialogBuilder;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class SessionsListFragment extends BaseListFragment
{
    /**
     * Static, so it is shared by every instance. onResume reads it, clears it, and then removes
     * the row at pendingRemovePosition.
     */
    private static boolean clickedSessionNeedsRemove = false;
    /**
     * Set by the private-message screen when it sent, received or deleted messages; the list then
     * reloads its first page on the next resume, so each session shows its latest message.
     */
    private static boolean needUpdateLatest = false;
    public TextView emptyTextView;
    private SessionsAdapter adapter;
    /**
     * Adapter index of the session last tapped, with header rows already subtracted. -1 means no
     * tap has been recorded yet.
     */
    int pendingRemovePosition = -1;
    protected FetchSessionsRequest fetchRequest;
    private StreamingRequestCallbacks streamingCallbacks;

    public static SessionsListFragment newInstance()
    {
        return new SessionsListFragment();
    }

    public static boolean getClickedSesstionNeedsRemove()
    {
        return clickedSessionNeedsRemove;
    }

    public static void setClickedSesstionNeedsRemove(boolean value)
    {
        clickedSessionNeedsRemove = value;
    }

    public static void setNeedUpdateLatest(boolean value)
    {
        needUpdateLatest = value;
    }

    @Override
    protected void setupItemClickListener()
    {
        if (listView != null)
        {
            listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public final void onItemClick(final AdapterView parent, final View view, final int index, final long id) {
                    // Header rows shift list positions. With one header, a tap at index 3 maps to
                    // adapter item 2.
                    final int headerCount = getListHeaderViewsCount();
                    if ((index >= 0) && (index < (getAdapter().getCount() + headerCount)))
                    {
                        int realIndex = index - headerCount;
                        SessionsInfo session = (SessionsInfo) getAdapter().getItem(realIndex);
                        pendingRemovePosition = realIndex;
                        if (session.getUnreadCount() > 0)
                        {
                            // 更新未读计数器
                            MessageStore messageStore = MessageStore.fromContext(getActivity());
                            // The session's unread count is taken off the private-message total.
                            // Example: pm 5, unread 2, messages 3 gives pm 3 and left 6.
                            int pmNumber = messageStore.getPmNum() - session.getUnreadCount();
                            int messageNumber = messageStore.getMessageNum();
                            // If the result would go negative (pm 1, unread 2), the stored
                            // counters stay as they are, but the session's own count is still
                            // zeroed.
                            if (pmNumber >= 0)
                            {
                                messageStore.setPmNum(pmNumber);
                                messageStore.setLeftNum(pmNumber + messageNumber);
                            }
                            session.setUnreadCount(0);
                            getAdapter().notifyDataSetChanged();
                        }

                        // 跳转到对应的私信对话
                        GatherUtil.saveStatisticLog(session.getStatistics());
                        Bundle args = new Bundle();
                        args.putString("me.papa.fragment.InboxFragment.EXTRA_USER_ID", session.getUser().getId());
                        args.putString("me.papa.fragment.InboxFragment.EXTRA_USER_NAME", session.getUser().getName());
                        FragmentUtils.showFragment(getActivity().getSupportFragmentManager(), new me.papa.fragment.InboxFragment(), args);
                    }
                }
            });
        }
    }

    @Override
    protected void setupItemLongClickListener()
    {
        if (listView != null)
        {
            listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public final boolean onItemLongClick(final AdapterView parent, final View view, final int index, final long id) {
                    boolean result = false;
                    final int headerCount = getListHeaderViewsCount();
                    if ((index >= 0) && (index < (getAdapter().getCount() + headerCount)))
                    {
                        // Both nested dialogs look up the session by this index only when a button
                        // is clicked.
                        final int realIndex = index - headerCount;
                        new PapaDialogBuilder(getActivity())
                                .setItems(new String[] { SessionsListFragment.this.getString(R.string.delete_session) }, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        if (which == 0)
                                        {
                                            final String message = String.format(getResources().getString(R.string.delete_session_confirm), ((SessionsInfo)getAdapter().getList().get(realIndex)).getUser().getName());
                                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialogSub, int whichSub)
                                                {
                                                    // 删除指定的私信会话
                                                    new DeleteInboxSessionsRequest(getActivity(), getLoaderManager(), new DeleteSessionCallbacks(SessionsListFragment.this, realIndex, (byte) 0)).deleteSession(((SessionsInfo)getAdapter().getList().get(realIndex)).getUser().getId());
                                                }

                                            };
                                            DialogUtils.showConfirmDialog(getActivity(), getResources().getString(R.string.delete_session), message, listener);
                                        }
                                    }

                                }).getDialog().show();
                        // Returning true consumes the long press. Taps outside the item range
                        // return false.
                        result = true;
                    }

                    return result;
                }

            });
        }
    }

    @Override
    protected int getLoaderId() {
        return LoaderUtil.getUniqueId();
    }

    @Override
    protected AbstractAdapter getAdapter() {
        // Created on first use, then reused for the fragment's lifetime.
        if (adapter == null)
        {
            adapter = new SessionsAdapter(getActivity(), this);
        }

        return adapter;
    }

    @Override
    protected void onCacheLoaded(DiskCacheResult cacheResponse) {
        if (isValidCache(cacheResponse))
        {
            List list = cacheResponse.getLooseListResponse().getList();
            getAdapter().addItem(list);
            setNextCursorId(cacheResponse.getLooseListResponse().getNextCursorId());
            setNeedLoadMore(cacheResponse.getLooseListResponse().getHasMore());
            getAdapter().notifyDataSetChanged();
            listView.showLoadMoreView(isNeedLoadMore());
        }

        // This always runs, even if the cache was invalid. As a first-page load it resets the
        // cursor, and on success the cached rows are cleared before fresh rows are added.
        loadData(true);
    }

    @Override
    protected void loadData(boolean isCache) {
        if (getActivity() == null)
        {
            Log.d("SessionsListFragment", "Fragment not attached to Activity");
        }
        else
        {
            if (isLoading)
            {
                Log.d("SessionsListFragment", "Is loading already set, not performing request");
                return;
            }

            if (streamingCallbacks == null)
            {
                streamingCallbacks = new StreamingRequestCallbacks(this);
            }

            // The request is built once and reused for every later page. Its cache file name comes
            // from getCacheFileName.
            if (fetchRequest == null)
            {
                final StreamingRequestCallbacks streamingCallbacksInternal = streamingCallbacks;
                fetchRequest = new FetchSessionsRequest(this, streamingCallbacksInternal)
                {
                    private File cacheFile;
                    @Override
                    public File getCacheFile()
                    {
                        if (cacheFile == null)
                        {
                            cacheFile = new File(getContext().getCacheDir(), SessionsListFragment.this.getCacheFileName());
                        }

                        return cacheFile;
                    }
                };
            }

            // A first-page load starts again from the top, so the paging cursor is dropped.
            if (isCache)
            {
                setNextCursorId(null);
            }

            fetchRequest.setNeedCache(isCache);
            // Tells the success handler whether to clear the list and notifications or append the
            // next page.
            streamingCallbacks.isFirstLoad = isCache;
            fetchRequest.performRequest();
        }
    }

    @Override
    protected String getCacheFileName() {
        return "sessions_v2.json";
    }

    @Override
    protected LooseListResponse loadCachedResponse() {
        if (getActivity() != null)
        {
            // This file name must stay the same as getCacheFileName. Returns null when the
            // fragment is detached or no cache file exists.
            File cacheFile = new File(AppContext.getContext().getCacheDir(), "sessions_v2.json");
            if (cacheFile.exists())
            {
                return SessionsInfo.readFromFile(cacheFile);
            }
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // listView and emptyTextView are set before super.onCreateView runs, so the base class
        // sees them.
        View result = inflater.inflate(R.layout.fragment_sessions_list, container, false);
        listView = (PullToRefreshListView)result.findViewById(R.id.list);
        emptyTextView = (TextView)result.findViewById(R.id.empty_text_view);
        super.onCreateView(inflater, container, savedInstanceState);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getClickedSesstionNeedsRemove()) {
            setClickedSesstionNeedsRemove(false);
            // Skipped when the list is empty or no tap was recorded.
            if (!getAdapter().isEmpty() && pendingRemovePosition >= 0)
            {
                getAdapter().removeItem(pendingRemovePosition);
                getAdapter().notifyDataSetChanged();
                if (getAdapter().getCount() == 0)
                {
                    emptyTextView.setText(R.string.sessions_empty);
                    emptyTextView.setVisibility(View.VISIBLE);
                }
            }
        }
        if (needUpdateLatest) {
            needUpdateLatest = false;
            loadData(true);
        }
    }

    // 收件箱列表
    protected class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks
    {
        /**
         * True only for a first-page load. It is cleared after the first success, so later pages
         * append.
         */
        boolean isFirstLoad;
        final SessionsListFragment fragment;

        protected StreamingRequestCallbacks(SessionsListFragment theFragment)
        {
            super();
            fragment = theFragment;
        }

        @Override
        public void onRequestStart()
        {
            fragment.toggleLoading();
        }

        @Override
        protected void onSuccess(Object response)
        {
            BaseListResponse listResponse = (BaseListResponse)response;
            if (isFirstLoad)
            {
                // On the first page, any pending private-message notification and push state are
                // cleared, because the list now shows them.
                NotificationManager notificationManager = (NotificationManager)fragment.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

                PushService.getInstance(fragment.getActivity());
                notificationManager.cancel(PushService.getNotificationId(PushType.PrivateMessage.getValue()));

                PushService.getInstance(fragment.getActivity()).clearPush(PushType.PrivateMessage.getValue());

                // The list is cleared only when the new data arrives, so cached rows stay visible
                // until then.
                fragment.getAdapter().clearItem();
                // Sent synchronously, so receivers finish before the new items are added.
                LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcastSync(new Intent("me.papa.new_message"));
            }

            isFirstLoad = false;
            // A null response adds nothing. After a first load the list is then empty and the
            // empty text is shown.
            if (listResponse != null)
            {
                LooseListResponse looseListResponse = listResponse.getLooseListResponse();
                if (looseListResponse != null)
                {
                    fragment.getAdapter().addItem(looseListResponse.getList());
                    fragment.setNextCursorId(looseListResponse.getNextCursorId());
                    fragment.setNeedLoadMore(looseListResponse.getHasMore());
                }
            }

            if (fragment.getAdapter().getCount() == 0)
            {
                fragment.emptyTextView.setText(fragment.getResources().getString(R.string.sessions_empty));
                fragment.emptyTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                fragment.emptyTextView.setVisibility(View.GONE);
            }

            fragment.getAdapter().notifyDataSetChanged();
            fragment.listView.showLoadMoreView(fragment.isNeedLoadMore());
        }

        @Override
        protected void onError(ApiResponse errorResponse)
        {
            // On error the rows already shown are kept.
            Toaster.show(fragment.getActivity(), R.string.error_network_unkown);
            fragment.getAdapter().notifyDataSetChanged();
            super.onError(errorResponse);
        }

        @Override
        public void onRequestFinished()
        {
            fragment.toggleLoading();
            // Runs after both success and error, so the pull-to-refresh indicator always stops.
            fragment.listView.onRefreshComplete();
        }
    }

    /**
     * A deleted session leaves the list; the empty text shows when it was the last one.
     */
    private static class DeleteSessionCallbacks extends AbstractApiCallbacks<String>
    {
        private final SessionsListFragment fragment;
        private final int index;

        DeleteSessionCallbacks(SessionsListFragment fragment, int index, byte unused)
        {
            this.fragment = fragment;
            this.index = index;
        }

        @Override
        protected void onSuccess(String result)
        {
            if (fragment.getActivity() == null || index >= fragment.getAdapter().getCount())
                return;
            fragment.getAdapter().removeItem(index);
            fragment.getAdapter().notifyDataSetChanged();
            if (fragment.getAdapter().getCount() == 0)
            {
                fragment.emptyTextView.setText(R.string.sessions_empty);
                fragment.emptyTextView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onError(ApiResponse<String> response)
        {
            ResponseMessage.show(fragment.getActivity(), response);
        }
    }

}
