/*
 * Shows a one-to-one conversation with a single user and lets the current user send text and image
 * messages to that user. Messages arrive through a reused FetchInboxRequest. Its
 * StreamingRequestCallbacks either prepend a page of older messages (the first load and
 * pull-to-refresh) or merge newer ones into the list (a 6-second polling chain and new-message
 * notices). Outgoing messages go to the shared SendMessageController and show in the adapter at
 * once. pendingMessageIds keeps ids already seen, so later fetches and send results are not added
 * twice. Root layout size changes drive switching between the soft keyboard and the emoji panel,
 * and sendCallback is attached only from onResume to onPause.
 */
package me.papa.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.MovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.InboxAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.DeleteInboxRequest;
import me.papa.api.request.FetchInboxRequest;
import me.papa.http.ResponseMessage;
import me.papa.listener.OnImageSelectedCallback;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.listener.OnSizeChangedListener;
import me.papa.model.ImageSize;
import me.papa.model.InboxInfo;
import me.papa.model.MultiImageInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.service.AuthHelper;
import me.papa.service.SendMessageController;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.CustomLinkMovementMethod;
import me.papa.widget.EmojiconLayout;
import me.papa.widget.SizeObservingRelativeLayout;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.photo.GestureImageActivity;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * A list fragment that also listens for root size changes, image picker results, emoji panel
 * events and raw key events. Its click, scroll and long-click hooks all route into the input and
 * menu helpers below.
 */
public class InboxFragment extends BaseListFragment implements OnSizeChangedListener,
        OnImageSelectedCallback, EmojiconLayout.EmojiCallback, OnInterceptKeyListener {
    private static final String TAG = "InboxFragment";

    /**
     * Argument keys read in onCreate: the other user's id, their display name used as the title,
     * and a session id.
     */
    public static final String ARGUMENTS_KEY_EXTRA_USER_ID = "me.papa.fragment.InboxFragment.EXTRA_USER_ID";
    public static final String ARGUMENTS_KEY_EXTRA_SESSION_ID = "me.papa.fragment.InboxFragment.ARGUMENTS_KEY_EXTRA_SESSION_ID";
    public static final String ARGUMENTS_KEY_EXTRA_USER_NAME = "me.papa.fragment.InboxFragment.EXTRA_USER_NAME";

    /**
     * Callbacks for a server delete, tied to the adapter row that was long-pressed. On success
     * they remove that row locally.
     */
    private class DeleteInboxCallbacks extends AbstractApiCallbacks<String> {
        /**
         * A value of -1 means no row; onRequestSuccess does nothing for negative indexes.
         */
        private int index = -1;

        private DeleteInboxCallbacks(int inboxIndex) {
            this.index = inboxIndex;
        }
        @Override
        protected void onRequestSuccess(String data) {
            if (index >= 0) {
                // If the deleted row is the newest one and others remain, latestMessageId moves
                // back to the previous row's id. For example, with 5 rows and index 4 it becomes
                // the id of row 3, which keeps mergeNewMessages comparing against a message still
                // shown.
                if (index == getInboxAdapter().getCount() - 1 && index != 0) {
                    latestMessageId = ((InboxInfo) getInboxAdapter().getList().get(index - 1)).getId();
                }
                getInboxAdapter().removeItem(index);
                getInboxAdapter().notifyDataSetChanged();

                // When the last message is deleted, a paging fetch (not an update) is started so
                // handleListResponse refills the list from scratch.
                if (getInboxAdapter().isEmpty()) {
                    pullToRefreshListView.showLoadMoreView(true);
                    constructAndPerformRequest(false, false);
                }

                // The sessions list is flagged so it reloads its latest message for this
                // conversation.
                SessionsListFragment.setNeedUpdateLatest(true);
            }
        }

        @Override
        protected void onRequestFail(ApiResponse<String> respone) {
            super.onRequestFail(respone);
            Toaster.toastLong(R.string.delete_err);
        }
    }

    /**
     * Shared by every fetch. clearOnAdd selects between merging newer messages at the bottom
     * (true) and prepending a page (false).
     */
    protected class StreamingRequestCallbacks extends
            AbstractStreamingApiCallbacks<BaseListResponse<InboxInfo>> {
        private boolean clearOnAdd = false;

        private void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }

        @Override
        protected void onRequestSuccess(BaseListResponse<InboxInfo> response) {
            boolean needUpdateList = false;
            // Merging happens only after a first page has been handled (pageCount != 0). Before
            // that, even an update fetch goes through handleListResponse, so latestMessageId and
            // the paging cursor get set.
            if (clearOnAdd && pageCount != 0) {
                needUpdateList = mergeNewMessages(response);
            } else {
                InboxFragment.this.handleListResponse(response);
            }

            if (clearOnAdd) {
                // newly added pending message not contained in response data
                List<InboxInfo> xSendMessages = SendMessageController.getInstance()
                        .getPendSendMessages(toUserId);
                // needUpdateList turns true whenever the controller holds any pending message,
                // even if all of them are already shown.
                if (!CollectionUtils.isEmpty(xSendMessages)) {
                    for (InboxInfo pendingInbox : xSendMessages) {
                        if (!pendingMessageIds.contains(pendingInbox.getId())) {
                            // Recording the id stops the next poll from appending the same pending
                            // message again.
                            pendingMessageIds.add(pendingInbox.getId());
                            getInboxAdapter().addItem(pendingInbox);
                        }
                    }
                    needUpdateList = true;
                }

                // The list is redrawn and scrolled to the bottom only when something changed, so a
                // quiet poll does not move the user away from older messages.
                if (needUpdateList) {
                    getInboxAdapter().notifyDataSetChanged();
                    scrollToBottom();
                }
            } else {
                getInboxAdapter().notifyDataSetChanged();
            }

            // Reset here so the next response is treated as a page unless
            // constructAndPerformRequest sets the flag again.
            clearOnAdd = false;
            updateEmptyView();
            pullToRefreshListView.showLoadMoreView(false);
        }

        @Override
        protected void onRequestFail(ApiResponse<BaseListResponse<InboxInfo>> response) {
            // On failure, only a message is shown and the list redrawn; the existing rows stay.
            ResponseMessage.show(response);
            getInboxAdapter().notifyDataSetChanged();
        }

        @Override
        public void onRequestStart() {
            // toggleLoading is called once when a request starts and once when it finishes, so the
            // calls stay paired.
            toggleLoading();
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
            pullToRefreshListView.onRefreshComplete();

            // Every finished request, whether it succeeded or failed, restarts the 6-second timer,
            // which makes polling a chain of single delayed requests.
            scheduleAutoRefresh();
        }
    }

    /**
     * Title shown in the action bar, taken from the arguments.
     */
    String userName;

    /**
     * The other participant; used by the fetch request, by new outgoing messages and to look up
     * pending messages in the controller.
     */
    private String toUserId;

    private String sessionId;

    private ViewGroup footerView;

    private Handler handler = new Handler();

    private View rootView;

    private MovementMethod movementMethod;

    private InboxAdapter adapter;

    public TextView noResultView;

    private EditText editText;

    private View capturePhotoView;

    private ImageView emojiSwitch;

    private EmojiconLayout emojiLayout;

    private StreamingRequestCallbacks streamingRequestCallbacks;

    /**
     * Height first reported by onSizeChanged, treated as the height with no keyboard; 0 until the
     * first size change.
     */
    private int fullHeight;

    private Runnable refreshRunnable;

    /**
     * Created once and reused; its clearOnAdd is set again before each perform.
     */
    private FetchInboxRequest fetchInbox;

    /**
     * Id of the newest message already merged; mergeNewMessages skips items with this id.
     */
    private String latestMessageId;

    /**
     * Number of handleListResponse calls; 0 means the first page has not been handled yet.
     */
    private int pageCount = 0;

    /**
     * Set when switching from keyboard to emoji panel. The panel is then shown on the next size
     * change, after the keyboard has gone.
     */
    private boolean pendingShowInput = false;

    /**
     * Ids of messages sent from here or passed through filterNewMessage, used to drop duplicates.
     */
    private HashSet<String> pendingMessageIds = new HashSet<String>();

    /**
     * Posted with a delay so the scroll happens after the list has laid out its new height or
     * rows.
     */
    private Runnable scrollToBottomRunnable = new Runnable() {

        @Override
        public void run() {
            refreshScrollPosition();
            pullToRefreshListView.setNeedFixSizeChanged(false);
        }
    };

    /**
     * Attached to the controller in onResume and detached in onPause.
     */
    private SendMessageController.SendMessagCallBack sendCallback = new SendMessageController.SendMessagCallBack() {

        @Override
        public void onSuccess(InboxInfo xInbox, InboxInfo inboxInfo) {
            // If this id is already known, the local copy xInbox is removed to avoid showing the
            // message twice. Otherwise the id is recorded so a later fetch filters it out.
            if (pendingMessageIds.contains(inboxInfo.getId())) {
                getInboxAdapter().remove(xInbox);
            } else {
                filterNewMessage(inboxInfo);
            }
            SessionsListFragment.setNeedUpdateLatest(true);
            getInboxAdapter().notifyDataSetChanged();
        }

        @Override
        public void onFailure(InboxInfo inboxInfo) {
            getInboxAdapter().notifyDataSetChanged();
        }

        @Override
        public void onNotifyNewMessage() {
            // A notice of a new message triggers an update fetch and pushes the next poll 6
            // seconds out.
            constructAndPerformRequest(true, false);
            scheduleAutoRefresh();
            SessionsListFragment.setNeedUpdateLatest(true);
        }
    };

    /**
     * Created lazily, so callbacks and getAdapter all get the same instance, even when called
     * before the views exist.
     */
    protected InboxAdapter getInboxAdapter() {
        if (adapter == null) {
            adapter = new InboxAdapter(getActivity(), this);
        }
        return adapter;
    }

    public void initEdit() {
        // Any editor action (for example the keyboard's send key) sends the text and is consumed.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                sendTextMessage();
                return true;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = StringUtils.trim(s.toString());
                // Only warns, with a toast on every change while the trimmed text is 1000
                // characters or longer; the text is not shortened.
                if (getActivity() != null && content.length() >= 1000) {
                    Toaster.toastShort(R.string.more_content);
                }
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch-down the emoji panel closes so the keyboard can take its place. The
                // size-fix flag covers the layout change while the panel closes and is cleared 50
                // ms later.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isEmojiLayoutVisible()) {
                        pullToRefreshListView.setNeedFixSizeChanged(true);
                    }
                    showEmojiButton();
                    hideInputLayout();
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pullToRefreshListView != null) {
                                pullToRefreshListView.setNeedFixSizeChanged(false);
                            }
                        }
                    }, 50);
                }
                // Returning false lets the EditText still handle the touch, so focus and cursor
                // placement work normally.
                return false;

            }
        });
    }

    private void initViews(View view) {
        // rootView is assigned in onCreateView before this runs; only a
        // SizeObservingRelativeLayout can report size changes back.
        if (rootView instanceof SizeObservingRelativeLayout) {
            ((SizeObservingRelativeLayout) rootView).setOnSizeChangedListener(this);
        }

        editText = (EditText) view.findViewById(R.id.publish_edit);

        emojiLayout = (EmojiconLayout) view.findViewById(R.id.emoji_input_layout);
        emojiLayout.setEditText(editText);
        emojiLayout.setEmojiCallback(this);

        emojiSwitch = (ImageView) view.findViewById(R.id.emoji_input_switch);
        // Clicks on the emoji switch and the camera view go to this fragment's onClick.
        emojiSwitch.setOnClickListener(this);

        noResultView = (TextView) view.findViewById(R.id.no_result);
        capturePhotoView = view.findViewById(R.id.capture_photo);
        capturePhotoView.setOnClickListener(this);

        initEdit();
    }

    @Override
    public void onPause() {
        // Leaving the page clears the inbox-page flag, closes all input, cancels the pending poll
        // and detaches sendCallback from the controller.
        super.onPause();
        PapaApplication.setInboxPage(false);
        hideKeyboard();
        hideInputLayout();
        showEmojiButton();
        handler.removeCallbacks(refreshRunnable);
        SendMessageController.getInstance().setSendMessagCallBack(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning restarts polling and reattaches sendCallback, pairing with onPause.
        PapaApplication.setInboxPage(true);

        scheduleAutoRefresh();
        SendMessageController.getInstance().setSendMessagCallBack(sendCallback);
    }

    @Override
    protected boolean isPreloadEnabled() {
        return false;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    private boolean isKeyboardVisible() {
        // The keyboard counts as open when the root is shorter than its first recorded height. For
        // example, 1100 < 1800 gives true; before any size change fullHeight is 0, so this is
        // false.
        return rootView.getHeight() < fullHeight;
    }

    private boolean isEmojiLayoutVisible() {
        return emojiLayout != null && emojiLayout.getVisibility() == View.VISIBLE;
    }

    private void showKeyboardButton() {
        if (emojiSwitch != null) {
            emojiSwitch.setImageResource(R.drawable.keyboard_button);
        }
    }

    private void showEmojiButton() {
        if (emojiSwitch != null) {
            emojiSwitch.setImageResource(R.drawable.emoji_button);
        }
    }

    private void showInputLayout() {
        if (emojiLayout != null) {
            emojiLayout.showInput();
        }
    }

    private void hideInputLayout() {
        if (emojiLayout != null) {
            emojiLayout.hideInput();
        }
    }

    /**
     * Has three cases. An open panel switches back to the keyboard. An open keyboard is hidden and
     * the panel is deferred to onSizeChanged through pendingShowInput. Otherwise the panel is
     * shown at once and the list scrolled after 100 ms.
     */
    private void onEmojiSwitchClick() {
        // The size-fix flag is raised only when a height change is coming; the first two cases
        // clear it again after 50 ms.
        if (isKeyboardVisible() || emojiLayout.getVisibility() == View.VISIBLE) {
            pullToRefreshListView.setNeedFixSizeChanged(true);
        }
        if (isEmojiLayoutVisible()) {
            showEmojiButton();
            showKeyboard();
            hideInputLayout();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pullToRefreshListView.setNeedFixSizeChanged(false);
                }
            }, 50);
        } else if (isKeyboardVisible()) {
            showKeyboardButton();
            hideKeyboard();
            pendingShowInput = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pullToRefreshListView.setNeedFixSizeChanged(false);
                }
            }, 50);
        } else {
            showKeyboardButton();
            showInputLayout();
            handler.postDelayed(scrollToBottomRunnable, 100);
        }
    }

    private void hideAllInput() {
        // Acts only while resumed; the keyboard is hidden in both branches, and the panel too when
        // it is open.
        if (isResumed()) {
            showEmojiButton();
            if (isEmojiLayoutVisible()) {
                hideInputLayout();
                hideKeyboard();
            } else {
                hideKeyboard();
            }
        }
    }

    private void capturePhoto() {
        getImagePicker().showCaptureDialog(getActivity(), this);
    }

    /**
     * Anonymous request that supplies the conversation user id and runs each fetched item through
     * filterNewMessage.
     */
    private FetchInboxRequest createFetchRequest(AbstractStreamingApiCallbacks<BaseListResponse<InboxInfo>> callbacks) {
        return new FetchInboxRequest(this, 0, callbacks) {
            @Override
            protected String getUserId() {
                return toUserId;
            }

            @Override
            protected InboxInfo filterItem(InboxInfo inbox) {
                return filterNewMessage(inbox);
            }
        };
    }

    private InboxInfo filterNewMessage(InboxInfo xInbox) {
        // Returns null for an id already seen, and otherwise records the id and returns the item.
        // For example, the same id passed twice gives the item and then null.
        if (pendingMessageIds.contains(xInbox.getId())) {
            xInbox = null;
        } else {
            pendingMessageIds.add(xInbox.getId());
        }
        return xInbox;
    }

    private void deleteInboxItem(int index) {
        // The message id is read from the adapter now, while DeleteInboxCallbacks keeps the index
        // to remove that row when the server confirms.
        new DeleteInboxRequest(getActivity(), getLoaderManager(), new DeleteInboxCallbacks(index))
                .perform(((InboxInfo) getInboxAdapter().getList().get(index)).getId());
    }

    @Override
    protected void constructAndPerformRequest(boolean isUpdats, boolean isPullRefresh) {
        if (getActivity() == null) {
            Log.d(TAG, "Fragment not attached to Activity");
            return;
        }

        // A call while a request is running is dropped, not queued, so an overlapping poll or pull
        // does nothing.
        if (isLoading) {
            Log.d(TAG, "Is loading already set, not performing request");
            return;
        }

        // Callbacks and request are built on first use and then reused; both receive the same
        // clearOnAdd value before perform.
        if (streamingRequestCallbacks == null) {
            streamingRequestCallbacks = createStreamingCallbacks();
        }

        if (fetchInbox == null) {
            fetchInbox = createFetchRequest(streamingRequestCallbacks);
        }
        fetchInbox.setClearOnAdd(isUpdats);
        streamingRequestCallbacks.setClearOnAdd(isUpdats);

        fetchInbox.setClearOnAdd(isUpdats);
        fetchInbox.perform();
    }

    private StreamingRequestCallbacks createStreamingCallbacks() {
        return new StreamingRequestCallbacks();
    }

    private void scheduleAutoRefresh() {
        if (refreshRunnable == null) {
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    constructAndPerformRequest(true, false);
                }
            };
        }
        // Removing first keeps at most one poll pending; each call pushes the next update fetch
        // 6000 ms from now.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 6000);
    }

    private boolean hasValidList(BaseListResponse<InboxInfo> listResponse) {
        // True only for a non-null response holding a non-empty list.
        return listResponse != null && listResponse.getLooseListResponse() != null
                && !CollectionUtils.isEmpty(listResponse.getLooseListResponse().getList());
    }

    /**
     * Sorts newly fetched messages by comparing their createTime with the first adapter row. Older
     * ones go to the top and the rest to the bottom. For example, with the first row at time 100,
     * items at 90 and 200 go to the top and to the bottom. Returns whether anything was added.
     */
    private boolean mergeNewMessages(BaseListResponse<InboxInfo> newResponse) {
        boolean added = false;

        List<InboxInfo> newInboxList = new ArrayList<InboxInfo>();
        if (hasValidList(newResponse)) {
            newInboxList = newResponse.getLooseListResponse().getList();
        }

        if (!CollectionUtils.isEmpty(newInboxList)) {
            InboxInfo latestExistItem = null;
            // With an empty adapter there is no reference row, so every new item goes to the
            // bottom.
            boolean needReversalTop = !getInboxAdapter().isEmpty();

            if (needReversalTop) {
                latestExistItem = (InboxInfo) getInboxAdapter().getList().get(0);
            }

            List<InboxInfo> newToTopList = new ArrayList<InboxInfo>();
            List<InboxInfo> newToLastList = new ArrayList<InboxInfo>();
            for (InboxInfo item : newInboxList) {
                // Only the one id in latestMessageId is skipped here; other repeats are expected
                // to be removed by filterNewMessage during the fetch.
                if (!StringUtils.equals(item.getId(), latestMessageId)) {
                    if ((latestExistItem != null) && latestExistItem.getCreateTime() > item.getCreateTime()) {
                        newToTopList.add(item);
                    } else {
                        newToLastList.add(item);
                    }
                }
            }

            if (!CollectionUtils.isEmpty(newToLastList)) {
                // The first bottom item, in response order, becomes the new reference id for the
                // next merge.
                latestMessageId = newToLastList.get(0).getId();
            }

            if (!CollectionUtils.isEmpty(newToTopList) || !CollectionUtils.isEmpty(newToLastList)) {
                if (!CollectionUtils.isEmpty(newToTopList)) {
                    getInboxAdapter().addReversalTopItem(newToTopList);
                }
                if (!CollectionUtils.isEmpty(newToLastList)) {
                    getInboxAdapter().addItem(newToLastList);
                }

                SessionsListFragment.setNeedUpdateLatest(true);
                added = true;
            }
        }

        return added;
    }

    private void refreshScrollPosition() {
        scrollToBottom();
    }

    private void scrollToBottom() {
        ListView list = (ListView)pullToRefreshListView.getRefreshableView();
        // ListView positions include header views, so the last message sits at count - 1 +
        // headers. For example, 10 messages with 1 header gives position 10.
        list.setSelection(getInboxAdapter().getCount() - 1 + getListHeaderViewsCount());
        pullToRefreshListView.setNeedFixSizeChanged(false);
    }

    private void copyToClipboard(String content) {
        final ClipboardManager clipboard = (ClipboardManager) AppContext
                .getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // CRLF pairs become <br> before Html.fromHtml so line breaks survive. Other markup in the
        // message is interpreted and dropped from the copied text.
        clipboard.setText(Html.fromHtml(content.replaceAll("\r\n", "<br>")).toString());
        Toaster.toastShort(R.string.copy_success);
    }

    private void sendTextMessage() {
        String content = StringUtils.trim(editText.getText().toString());
        // The empty check uses the raw text. Whitespace-only input passes it, but its trimmed
        // content is empty, so none of the branches runs.
        if (TextUtils.isEmpty(editText.getText().toString())) {
            // The marker message posted on each send suppresses this toast for 300 ms. This covers
            // an editor action that fires again right after the field was cleared.
            if (!handler.hasMessages(1003)) {
                Toaster.toastShort(R.string.inbox_empty_text);
            }
        } else if (content.contains("papamarryme://")) {
            // Text containing this prefix is refused with a toast and left in the field.
            Toaster.toastShort(R.string.invalid_toast);
        } else if (getActivity() != null && !TextUtils.isEmpty(content)) {
            handler.sendEmptyMessageDelayed(1003, 300);
            editText.setText("");
            // A local copy is built with the current user as sender and Sending status. The
            // controller sends it while the adapter shows it at once.
            InboxInfo xInbox = new InboxInfo();
            xInbox.setSender(AuthHelper.getInstance().getCurrentUser());
            xInbox.setMsg(content);
            xInbox.setToUserId(toUserId);
            xInbox.setType(InboxInfo.InboxInfoType.TEXT.getValue());
            xInbox.setCreateTime(System.currentTimeMillis());
            xInbox.setSendMessageStatus(InboxInfo.SendMessageStatus.Sending);
            SendMessageController.getInstance().add(xInbox);
            // Recording the id keeps an update fetch or a send result for this message from adding
            // a second row.
            pendingMessageIds.add(xInbox.getId());

            pullToRefreshListView.setNeedFixSizeChanged(false);

            getInboxAdapter().addItem(xInbox);
            getInboxAdapter().notifyDataSetChanged();
            updateEmptyView();
            // Scrolling waits 200 ms so the new row is laid out first.
            handler.postDelayed(scrollToBottomRunnable, 200);
        }
    }

    protected boolean isTitleVisible() {
        return true;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new BaseFragment.StandardActionBar() {

            @Override
            public String getTitle() {
                return userName;
            }
        };
    }

    @Override
    protected boolean hasFooter() {
        return true;
    }

    @Override
    protected void updateEmptyView() {
        if (getInboxAdapter().isEmpty()) {
            noResultView.setText(getResources().getString(R.string.no_inbox_result));
            noResultView.setVisibility(View.VISIBLE);
        } else {
            noResultView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void addFooter(LayoutInflater layoutInflater) {
        super.addFooter(layoutInflater);
        if (pullToRefreshListView != null) {
            footerView = (ViewGroup) layoutInflater
                    .inflate(R.layout.layout_inbox_footer, null, false);
            ListView list = (ListView)pullToRefreshListView.getRefreshableView();
            // The footer is added as a non-selectable row below the messages.
            list.addFooterView(footerView, null, false);
        }
    }

    /**
     * Handles the first page and each older page by prepending them through addReversalTopItem.
     * The first page also sets latestMessageId from item 0 and scrolls to the bottom. A null or
     * empty response stops further paging.
     */
    private void handleListResponse(BaseListResponse<InboxInfo> listResponse) {
        if (hasValidList(listResponse)) {
            List<InboxInfo> newInboxList = listResponse.getLooseListResponse().getList();
            if (pageCount == 0) {
                latestMessageId = newInboxList.get(0).getId();
            }
            getInboxAdapter().addReversalTopItem(newInboxList);

            setNeedLoadMore(listResponse.getLooseListResponse().getHasMore());
            setNextCursorId(listResponse.getLooseListResponse().getNextCursorId());
        } else {
            setNextCursorId(null);
            setNeedLoadMore(false);
        }

        if (pageCount == 0) {
            scrollToBottom();
        }
        // Counts empty responses too, so after a failed first load any later update fetch is
        // merged instead.
        pageCount++;
    }

    @Override
    protected void initRefreshListener() {
        if (pullToRefreshListView != null) {
            // A pull loads an older page when one exists. Otherwise the indicator is closed after
            // 500 ms, but only if the fragment is still resumed.
            pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    AnalyticsManager.getAnalyticsLogger().logOnClick(InboxFragment.this, "refresh");
                    hideAllInput();
                    if (isNeedLoadMore()) {
                        constructAndPerformRequest(false, true);
                    } else {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (isResumed()) {
                                    pullToRefreshListView.onRefreshComplete();
                                }
                            }
                        }, 500);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value is read only when its key is present; missing keys leave the field null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(ARGUMENTS_KEY_EXTRA_USER_ID)) {
                toUserId = getArguments().getString(ARGUMENTS_KEY_EXTRA_USER_ID);
            }
            if (arguments.containsKey(ARGUMENTS_KEY_EXTRA_USER_NAME)) {
                userName = getArguments().getString(ARGUMENTS_KEY_EXTRA_USER_NAME);
            }
            if (arguments.containsKey(ARGUMENTS_KEY_EXTRA_SESSION_ID)) {
                sessionId = getArguments().getString(ARGUMENTS_KEY_EXTRA_SESSION_ID);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept for size observation and keyboard detection, and the list is looked up
        // in it.
        rootView = inflater.inflate(getLayoutResource(), container, false);
        pullToRefreshListView = (PullToRefreshListView)rootView.findViewById(R.id.list);
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_inbox;
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getInboxAdapter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.emoji_input_switch:
                onEmojiSwitchClick();
                break;
            case R.id.capture_photo:
                hideKeyboard();
                hideInputLayout();
                capturePhoto();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldW, int oldH) {
        emojiLayout.calculationSystemInputHeight(rootView);
        if (fullHeight == 0) {
            fullHeight = height;
        }
        if (pendingShowInput) {
            showInputLayout();
            handler.postDelayed(scrollToBottomRunnable, 100);
            pendingShowInput = false;
        }
        if (height < oldH && emojiLayout.getVisibility() == View.GONE) {
            showEmojiButton();
            handler.postDelayed(scrollToBottomRunnable, 100);
        } else if (emojiLayout.getVisibility() == View.VISIBLE) {
            handler.postDelayed(scrollToBottomRunnable, 100);
        } else if (oldH == 0) {
            showEmojiButton();// 软键盘第一次显示
        }
    }

    @Override
    public void onEmojiSendClick() {
        sendTextMessage();
    }

    @Override
    public void onBigEmojiClick(MultiImageInfo emojiInfo, String emojiCode) {
    }

    @Override
    public void beforeScroll(int scrollState) {
        hideAllInput();
    }

    public void onImageClick(int index, InboxInfo xInbox) {
        // Only image messages that finished sending have a server image, opened here at the 640
        // size.
        if (StringUtils.equals(xInbox.getType(), InboxInfo.InboxInfoType.IMAGE.getValue())
                && xInbox.getSendMessageStatus() == InboxInfo.SendMessageStatus.Success) {
            GestureImageActivity.show(getActivity(),
                    xInbox.getImage().createImageUrlSize(ImageSize.Image_640));
        }
    }

    /**
     * position includes header rows. For example, with 2 headers, position 5 becomes index 3,
     * while position 1 gives -1 and is not handled.
     */
    public boolean onItemLongClick(View view, InboxInfo xInbox, int position) {
        boolean handled = false;
        int headerCount = getListHeaderViewsCount();
        if (position >= 0 && position < getInboxAdapter().getCount() + headerCount) {
            int index = position - headerCount;
            if (index >= 0) {
                if (StringUtils.equals(xInbox.getType(), InboxInfo.InboxInfoType.IMAGE.getValue())) {
                    showImageItemMenu(view, xInbox, index);
                } else {
                    showTextItemMenu(view, xInbox, index);
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Offers Delete and Cancel. Sent messages are deleted on the server, and unsent ones are
     * dropped from the controller and the adapter.
     */
    private void showImageItemMenu(View view, final InboxInfo xInbox, final int index) {
        new PapaDialogBuilder(getActivity()).setItems(
                new String[] {
                        getString(R.string.delete), getString(R.string.cancel)
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                if (xInbox.getSendMessageStatus() == InboxInfo.SendMessageStatus.Success) {
                                    deleteInboxItem(index);
                                } else {
                                    SendMessageController.getInstance().remove(xInbox);
                                    getInboxAdapter().remove(xInbox);
                                    getInboxAdapter().notifyDataSetChanged();
                                }
                                break;
                            case 1:
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                }).create().show();
    }

    private void showTextItemMenu(View view, final InboxInfo xInbox, final int index) {
        final String content = xInbox.getMsg();

        // Offers Copy, Delete and Cancel; Delete follows the same sent and unsent split as the
        // image menu.
        Dialog dialog = new PapaDialogBuilder(getActivity()).setItems(
                new String[] {
                        getString(R.string.copy), getString(R.string.delete), getString(R.string.cancel)
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                copyToClipboard(content);
                                break;
                            case 1:
                                if (xInbox.getSendMessageStatus() == InboxInfo.SendMessageStatus.Success) {
                                    deleteInboxItem(index);
                                } else {
                                    SendMessageController.getInstance().remove(xInbox);
                                    getInboxAdapter().remove(xInbox);
                                    getInboxAdapter().notifyDataSetChanged();
                                }
                                break;
                            case 2:
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                }).create();

        // While the dialog is open, the bubble's link movement method is removed; it is restored
        // from getMovementMethod on dismiss.
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    textView.setMovementMethod(null);
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    textView.setMovementMethod(getMovementMethod());
                }
            });
        }

        dialog.show();
    }

    @Override
    public void onResult(Bitmap thumbnail, Uri originalImageUri) {
        if (originalImageUri != null && !TextUtils.isEmpty(originalImageUri.getPath())) {
            String path = originalImageUri.getPath();
            String type = AppContext.getContext().getContentResolver().getType(originalImageUri);
            InboxInfo xInbox = new InboxInfo();
            xInbox.setSender(AuthHelper.getInstance().getCurrentUser());
            if (type == null) {
                String pathLower = path.toLowerCase(Locale.ENGLISH);
                if (pathLower.endsWith(".jpg") || pathLower.endsWith(".jpeg")
                        || pathLower.endsWith(".png") || pathLower.endsWith(".bmp")
                        || pathLower.endsWith(".gif") || pathLower.endsWith(".webp")) {
                } else {
                    Toaster.toastShort(R.string.pic_no_support);
                    return;
                }
            } else {
                if (type.equals("image/jpg") || type.equals("image/jpeg")
                        || type.equals("image/png") || type.equals("image/bmp")
                        || type.equals("image/gif") || type.equals("image/webp")) {

                } else {
                    Toaster.toastShort(R.string.pic_no_support);
                    return;
                }
            }
            // An accepted image becomes a Sending message sent by the controller, recorded by id,
            // shown and scrolled into view after 50 ms.
            xInbox.setToUserId(toUserId);
            xInbox.setLocalImageUri(originalImageUri);
            xInbox.setType(InboxInfo.InboxInfoType.IMAGE.getValue());
            xInbox.setSendMessageStatus(InboxInfo.SendMessageStatus.Sending);
            SendMessageController.getInstance().add(xInbox);
            pendingMessageIds.add(xInbox.getId());

            getInboxAdapter().addItem(xInbox);
            getInboxAdapter().notifyDataSetChanged();
            updateEmptyView();
            handler.postDelayed(scrollToBottomRunnable, 50);
        }
    }

    /**
     * Resend sets the failed message back to Sending and hands it to the controller again. Delete
     * removes it from the controller and the list.
     */
    public void onClickRetry(final InboxInfo xInbox) {
        new PapaDialogBuilder(getActivity()).setItems(
                new String[] {
                AppContext.getContext().getString(R.string.resend),
                AppContext.getContext().getString(R.string.delete)
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                xInbox.setSendMessageStatus(InboxInfo.SendMessageStatus.Sending);
                                SendMessageController.getInstance().add(xInbox);
                                pendingMessageIds.add(xInbox.getId());
                                getInboxAdapter().notifyDataSetChanged();
                                break;
                            case 1:
                                SendMessageController.getInstance().remove(xInbox);
                                getInboxAdapter().remove(xInbox);
                                getInboxAdapter().notifyDataSetChanged();
                                break;
                            default:
                                break;
                        }
                    }
                }).create().show();
    }

    public int getListFooterViewsCount() {
        // Returns 0 when the list or its inner ListView is not created yet.
        return pullToRefreshListView != null && pullToRefreshListView.getRefreshableView() != null
                ? pullToRefreshListView.getRefreshableView().getFooterViewsCount() : 0;
    }

    public MovementMethod getMovementMethod() {
        // Created lazily and reused for every text bubble and for restoring it after the text menu
        // closes.
        if (movementMethod == null) {
            movementMethod = CustomLinkMovementMethod.getInstance();
        }
        return movementMethod;
    }

    @Override
    public boolean isInterceptKey(KeyEvent event) {
        // Consumes only a Back key-down, and only when onBackPressed actually closed the emoji
        // panel.
        return event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK && onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        boolean isProcessed = false;
        // Back is handled only to close an open emoji panel; otherwise it returns false so normal
        // back handling runs.
        if (isEmojiLayoutVisible()) {
            showEmojiButton();
            hideInputLayout();
            isProcessed = true;
        }
        return isProcessed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case 11:
            case 12:
                Uri imageUri = null;
                if (data == null) {
                    java.io.File tempFile = getImagePicker().getCurrentTempFile();
                    imageUri = Uri.parse("file://" + tempFile);
                } else {
                    imageUri = data.getData();
                }
                onResult(null, imageUri);
                break;

            default:
                break;
        }
    }

}
