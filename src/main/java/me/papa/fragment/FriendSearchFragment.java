/*
 * Friend search screen: a keyword from the arguments, a search box in a pop-up container, and a
 * result list. Typing in the box opens a drop-down offering to search the typed text. An editor
 * action or a tap on that drop-down runs performSearch, which stores the trimmed keyword, retitles
 * the screen and reloads. constructAndPerformRequest sends a SearchRequest for search/helios, and
 * StreamingRequestCallbacks clears the list on a refresh, appends the page, stores the more-flag
 * and cursor, and updates the empty text and footer. followUser and blockUser record
 * selectedFollow before sending relation or blacklist requests, whose callbacks update the cached
 * user and the list. popupWindow is shared by several listeners, and null means no drop-down is
 * showing.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import me.papa.store.UserStore;
import me.papa.model.Meta;
import me.papa.http.ResponseMessage;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FollowListAdapter;
import me.papa.api.request.BlackListRequest;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.model.FollowInfo;
import me.papa.model.UserInfo;
import me.papa.service.ActionBarService;
import me.papa.service.AuthHelper;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Log;
import me.papa.utils.Utils;
import me.papa.widget.PullToRefreshListView;
import android.view.KeyEvent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import me.papa.utils.GatherUtil;
import android.content.Context;
import android.support.v4.app.LoaderManager;
import me.papa.api.request.FollowRequest;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.Toaster;

/**
 * 查找好友
 * 
 *
 */
public class FriendSearchFragment extends BaseListFragment implements View.OnClickListener{
	/**
	 * This screen's list, of the older pull-to-refresh widget (the one the base class names
	 * listView is of the newer one).
	 */
	protected PullToRefreshListView listView;

	

	public TextView emptyView;
	EditText searchInput;
	private ImageView closeButton;
	TextView popupText;
	
	/**
	 * Replaced in onCreate by the argument value when arguments exist; performSearch later
	 * overwrites it with the typed text.
	 */
	String keyword = "";
	
	private FollowListAdapter adapter;
	ViewGroup popupContainer;
	/**
	 * Every path that dismisses the drop-down also sets this to null, so SearchTextWatcher can
	 * create a fresh one on the next keystroke.
	 */
	PopupWindow popupWindow;
	ImageView clearButton;
	
	protected FetchFollowListRequest currentRequest;

	protected String currentUserId;
	private UserInfo currentUser;

	/**
	 * A new instance is made for each request, and it carries that request's refresh flag.
	 */
	private StreamingRequestCallbacks streamingCallbacks;

	/**
	 * Set by followUser and blockUser. It is read by SearchFollowCallbacks at construction, and by
	 * SearchBlackListCallbacks and RelationFollowRequest when they run.
	 */
	FollowInfo selectedFollow;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A signed-in user is required here, because its id is read without a null check.
		currentUser = AuthHelper.getInstance().getCurrentUser();
		currentUserId = currentUser.getId();
		
		if (getArguments() != null) {
			keyword = getArguments().getString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_KEY_WORD");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.fragment_search_list, container, false);
		listView = (PullToRefreshListView) content.findViewById(R.id.list_view);
		// Search results are never pulled to refresh; new results come only from performSearch.
		listView.setPullToRefreshEnabled(false);
		if (listView.getHeaderLayout() != null) {
			listView.getHeaderLayout().hide();
		}
    	emptyView = (TextView) content.findViewById(R.id.empty_text);
		
		popupContainer = (ViewGroup) content.findViewById(R.id.rl_popup_window);
		popupContainer.setVisibility(View.GONE);
		clearButton = (ImageView) content.findViewById(R.id.btn_action_bar_clear);
		searchInput = (EditText) content.findViewById(R.id.et_search_hint);
		closeButton = (ImageView) content.findViewById(R.id.btn_close_pop_up_window);
		searchInput.setText(keyword);
		closeButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		searchInput.setHint(Utils.getString(R.string.hint_search_friend));
		
		// The initial setText runs before the text watcher is attached, so the clear button's
		// first state is set here by hand. After that the watcher keeps it in sync.
		if (TextUtils.isEmpty(keyword)) {
			clearButton.setVisibility(View.INVISIBLE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
		
		searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		
		searchInput.setOnKeyListener(new BackKeyListener(this));

		// The superclass view is created for its side effects only; the screen shows the inflated
		// content instead.
		super.onCreateView(inflater, container, savedInstanceState);
		
		return content;
	}

	/**
	 * The drop-down is closed on every call, even when nothing is searched.
	 */
	final void performSearch() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		
		// The emptiness check uses the untrimmed text, so input of spaces only passes and searches
		// with an empty keyword. For example, "  bob " gives the keyword "bob" and the title
		// suffix ":bob".
		if (!TextUtils.isEmpty(searchInput.getText().toString())) {
			keyword = searchInput.getText().toString().trim();
			ActionBarService.getInstance().updateTitle(AppContext.getContext().getString(R.string.friend_search) + ":" + keyword);
			loadData(true);
			hideKeyboard();
		}
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new SearchActionBar(this, this);
	}

	@Override
	protected final AbstractAdapter getAdapter() {
		if (adapter == null){
			adapter = new FollowListAdapter(getActivity(),this);
		}
		return adapter;
	}

	@Override
	protected final void constructAndPerformRequest(boolean isRefresh) {
		
		// A detached fragment has no context for the request, so it returns early.
		if (getActivity() == null) {
			Log.d(FriendSearchFragment.class.getSimpleName(), "Fragment not attached to Activity");
			return;
		}
		
		// A next-page request is dropped while another is loading, but a refresh always goes
		// ahead.
		if (loading && !isRefresh) {
			Log.d(FriendSearchFragment.class.getSimpleName(), "Is loading already set, not performing request");
			return;
		}
		
	  	streamingCallbacks = new StreamingRequestCallbacks(this);

		// Snapshots the keyword so the request keeps the value it started with, even if a new
		// search changes the field.
		final String keyword = this.keyword;
		
		currentRequest = new SearchRequest(this, this, streamingCallbacks, keyword);
		
		if (isRefresh) {
		    // A refresh clears the cursor so that results start again from the first page.
		    setNextCursorId(null);
		}
		// Must be set before perform(), so that onSuccess knows to clear the old rows.
		streamingCallbacks.refreshPending = isRefresh;
		currentRequest.perform();
	
	}
	
	/**
	 * The empty text is shown only when the adapter holds no rows; any row hides it.
	 */
	protected final void updateEmptyState() {
		if (getAdapter().getCount() == 0) {
			emptyView.setText(R.string.search_emplty);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}
	
	/**
     * 关注/取消关注
     * @param follow FollowInfo.
     *
     */
	public final void followUser(FollowInfo follow) {
		// Must be set before SearchFollowCallbacks is built, because its constructor captures this
		// row.
		selectedFollow = follow;
		if (hasValidUser(selectedFollow)){
			new RelationFollowRequest(this, getActivity(), getLoaderManager(), new SearchFollowCallbacks(this)).perform(selectedFollow.getUser().getId());
		}
	}
	
    /**
     * 拉黑
     * @param follow FollowInfo.
     *
     */
	public final void blockUser(FollowInfo follow) {
		selectedFollow = follow;
		if (hasValidUser(selectedFollow)) {
			new BlackListRequest(getActivity(), getLoaderManager(), new SearchBlackListCallbacks(this)).perform(selectedFollow.getUser().getId(), false);
		}
	}

	/**
	 * 判断FollowInfo是否包含用户数据
	 * @param follow FollowInfo
	 *
	 * @return 是否包含用户ID
	 */
	private static boolean hasValidUser(FollowInfo follow) {
		// True only when the row, its user and a non-empty user id are all present.
		if (follow == null || follow.getUser() == null || TextUtils.isEmpty(follow.getUser().getId())) {
			return false;
		}
		return true;
	}

	@Override
	protected final void bindItemClickListener() {
		if (listView != null) {
		((PullToRefreshListView.InternalListView) listView.getRefreshableView())
				.setOnItemClickListener(new ResultClickListener(this));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_action_bar_clear:
			// Clearing the text fires SearchTextWatcher, which hides this button and closes any
			// drop-down.
			searchInput.setText("");
			break;
			
		case R.id.btn_invite:
			InviteHolderFragment invite = new InviteHolderFragment();
	    	FragmentUtils.showFragment(getActivity(), invite, null);
			break;

		case R.id.tv_search:
			performSearch();
			break;

		case R.id.btn_search:
			// The text is refilled before the container becomes visible, so the watcher does not
			// open the drop-down for it. Focus is posted to run after this click. The selection
			// puts the cursor at the end, for example at 3 for "bob".
			searchInput.setText(keyword);
			popupContainer.setVisibility(View.VISIBLE);
			handler.post(new FocusInputTask(this));
			searchInput.setSelection(keyword.length());
			showKeyboard();
			break;

		case R.id.btn_close_pop_up_window:
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			popupContainer.setVisibility(View.GONE);
			hideKeyboard();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Hides the keyboard so it does not stay open after the screen leaves the foreground.
		hideKeyboard();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		getAdapter().notifyDataSetChanged();
	}

    /**
     * Result of following or unfollowing the selectedFollow user: the row shows the new relation and the
     * follow count follows it; a failure shows the server's message.
     */
    static final class SearchFollowCallbacks extends AbstractApiCallbacks<String> {
        final FriendSearchFragment fragment;
        final FollowInfo follow;

        SearchFollowCallbacks(FriendSearchFragment fragment) {
            this.fragment = fragment;
            // Captured now, so a later change of selectedFollow does not redirect this result.
            this.follow = fragment.selectedFollow;
        }

        @Override
        protected void onSuccess(String response) {
            if (follow != null && follow.getUser() != null) {
                UserInfo user = follow.getUser();
                user.setFollowed(!user.getFollowed());
                UserStore.getInstance().put(user.getId(), user);
                fragment.updateRelationCount(response);
            }
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFail(ApiResponse<String> response) {
            ResponseMessage.show(response);
        }
    }

    /**
     * Result of blocking the selectedFollow user: the user is no longer followed and leaves the list; a
     * failure shows the server's message.
     */
    static final class SearchBlackListCallbacks extends AbstractApiCallbacks<Meta> {
        final FriendSearchFragment fragment;

        SearchBlackListCallbacks(FriendSearchFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(Meta response) {
            // Reads selectedFollow when the result arrives, not when the request was made, so the
            // row removed is whichever one is selected at that moment.
            if (fragment.selectedFollow != null && fragment.selectedFollow.getUser() != null) {
                UserInfo user = fragment.selectedFollow.getUser();
                user.setBlocking(true);
                user.setFollowed(false);
                UserStore.getInstance().put(user.getId(), user);
                // Removes the row by object identity from the adapter's list.
                fragment.getAdapter().getList().remove(fragment.selectedFollow);
            }
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFail(ApiResponse<Meta> response) {
            ResponseMessage.show(response);
        }
    }

	static final class SearchEditorActionListener implements TextView.OnEditorActionListener {
		final FriendSearchFragment owner;

		SearchEditorActionListener(FriendSearchFragment owner) {
			this.owner = owner;
		}

		@Override
		public final boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			// A search runs when the action comes without a KeyEvent, or on its key-down. Returning false lets the
			// editor's default handling run as well.
			if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
				owner.performSearch();
			}
			return false;
		}
	}

	static final class SearchTextWatcher implements TextWatcher {
		final FriendSearchFragment owner;

		SearchTextWatcher(FriendSearchFragment owner) {
			this.owner = owner;
		}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public final void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}

		@Override
		public final void afterTextChanged(Editable s) {
			// Non-empty text shows the clear button. A drop-down is created only while the
			// container is visible and none exists yet. It is not focusable, so the input keeps
			// focus, and it is anchored below the container. Each change rewrites its label;
			// typing "al", for example, formats popup_search with "al". Empty text hides the
			// button and closes the drop-down.
			if (!TextUtils.isEmpty(s.toString())) {
				owner.clearButton.setVisibility(View.VISIBLE);
				if (owner.popupContainer.getVisibility() == View.VISIBLE && owner.popupWindow == null) {
					View v = View.inflate(owner.getActivity(), R.layout.pop_up_search, null);
					v.setFocusableInTouchMode(true);
					owner.popupWindow = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					owner.popupText = (TextView) v.findViewById(R.id.tv_search);
					owner.popupText.setOnClickListener(owner);
					owner.popupWindow.setFocusable(false);
					owner.popupWindow.setBackgroundDrawable(new BitmapDrawable());
					owner.popupWindow.showAsDropDown(owner.popupContainer, 0, 0);
				}
				if (owner.popupWindow != null) {
					owner.popupText.setText(String.format(AppContext.getContext().getString(R.string.popup_search), s.toString()));
				}
			} else {
				owner.clearButton.setVisibility(View.INVISIBLE);

				if (owner.popupWindow != null) {
					owner.popupWindow.dismiss();
					owner.popupWindow = null;
				}
			}
		}
	}

	static final class BackKeyListener implements View.OnKeyListener {
		final FriendSearchFragment owner;

		BackKeyListener(FriendSearchFragment owner) {
			this.owner = owner;
		}

		@Override
		public final boolean onKey(View v, int keyCode, KeyEvent event) {
			// Back is consumed only while the container is visible: it closes the drop-down and
			// container, and returns true so the key goes no further. Otherwise it returns false
			// and Back behaves as usual.
			if (keyCode == KeyEvent.KEYCODE_BACK && owner.popupContainer.getVisibility() == View.VISIBLE) {
				if (owner.popupWindow != null) {
					owner.popupWindow.dismiss();
					owner.popupWindow = null;
				}
				owner.popupContainer.setVisibility(View.GONE);
				return true;
			}

			return false;
		}
	}

	static final class ResultClickListener implements AdapterView.OnItemClickListener {

		final FriendSearchFragment owner;

		ResultClickListener(FriendSearchFragment owner) {
			this.owner = owner;
		}

		@Override
		public final void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {
			// As in the followed list, header views are subtracted from the position. For example,
			// with 2 headers, position 2 is item 0.
			int headersCount = owner.getListHeaderViewsCount();
			if (position >= 0 && position<owner.getAdapter().getCount() + headersCount) {
				FollowInfo follow = (FollowInfo) owner.getAdapter().getItem(position - headersCount);
				if (follow != null) {
				    UserInfo user = follow.getUser();
	                if (user != null){	   
	                       GatherUtil.saveStatisticLog(user.getStatistics());
	                       UserStore.getInstance(owner.getActivity()).put(user.getId(), user);
	                        Bundle bundle = new Bundle();
	                        bundle.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", user.getId());
	                        FragmentUtils.addFragment(owner.getFragmentManager(), new ProfileFragment(), bundle);
	                }
	            }
			}
		}
	}

	static final class RelationFollowRequest extends FollowRequest {
		final FriendSearchFragment owner;

		RelationFollowRequest(FriendSearchFragment owner, Context context, LoaderManager loaderManager, AbstractApiCallbacks requestCallbacks) {
			super(context, loaderManager, requestCallbacks);
			this.owner = owner;
		}

		@Override
		protected final String getRequestUrl() {
			// The URL follows the current relation: a followed user gets "relation/delete", and
			// anyone else gets "relation". followUser has already checked that the user is
			// present.
			return owner.selectedFollow != null && owner.selectedFollow.getUser().getFollowed()? "relation/delete" : "relation";
		}

	}

	static final class SearchActionBar extends BaseFragment.StandardActionBar {
		final FriendSearchFragment owner;

		SearchActionBar(FriendSearchFragment owner, BaseFragment fragment) {
			// StandardActionBar is an inner class of BaseFragment, so it needs an enclosing
			// instance, which is supplied through this qualified super call.
			fragment.super();
			this.owner = owner;
		}

		@Override
		public final boolean isSearchEnabled() {
			return true;
		}

		@Override
		public final String getTitle() {
			// This title uses " - " before the keyword, while performSearch sets one with ":".
			return AppContext.getContext().getString(R.string.friend_search) + " - " 
			+ owner.keyword;
		}

		@Override
		public final boolean isHomeEnabled() {
			return false;
		}

		@Override
		public final View createCustomView(LayoutInflater inflater,
				ViewGroup vg) {
			// The search and invite buttons send their clicks to the fragment's onClick, which
			// opens the search box or the invite screen.
			View ret = inflater.inflate(R.layout.action_bar_push, vg);

			ImageView search = (ImageView) ret
					.findViewById(R.id.btn_search);
			ImageView invite = (ImageView) ret
					.findViewById(R.id.btn_invite);
			search.setOnClickListener(owner);
			invite.setOnClickListener(owner);

			return ret;
		}
	}

	static final class SearchRequest extends FetchFollowListRequest {
		final FriendSearchFragment owner;
		private final String keyword;

		SearchRequest(FriendSearchFragment owner, BaseListFragment fragment, AbstractStreamingApiCallbacks requestResult, String currentKeyword) {
			super(fragment, requestResult);
			this.owner = owner;
			keyword = currentKeyword;
		}

		@Override
		protected final String getRequestUrl() {
			// The URL is the fixed search path, then the count, the encoded keyword and the
			// cursor, in that order.
			return String.format("%s%s%s%s",
			        "search/helios",
			        getCountString(),
	                buildKeyParam(),
	                getNextCursorIdString());
		}

		@Override
		protected final String getBaseUrl() {
			return "search/helios";
		}

		private String buildKeyParam() {
			String encodedKeyword = null;
			try {
				// UTF-8 is always supported, so the catch is not expected to run. The encoder
				// turns a space into '+', so "a b" becomes "&key=a+b".
				encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	       return "&key=" + encodedKeyword;
	    }
	}

	static final class FocusInputTask implements Runnable {
		final FriendSearchFragment owner;

		FocusInputTask(FriendSearchFragment owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Posted to the handler so that focus and the keyboard come after the click that
			// opened the box has been handled.
			owner.searchInput.setFocusable(true);
			owner.searchInput.setFocusableInTouchMode(true);
			owner.searchInput.requestFocus();
			owner.showKeyboard();
		}
	}

	public static class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks {

	    /**
	     * Set before each request starts; it tells onSuccess whether to replace the rows or append
	     * to them.
	     */
	    boolean refreshPending;

	    final FriendSearchFragment owner;

	    protected StreamingRequestCallbacks(FriendSearchFragment owner){
	        this.owner = owner;
	    }

	    @Override
	    protected final void onSuccess(Object data){
	        BaseListResponse listData = (BaseListResponse)data;
	        // Old rows are cleared only on the first response of a refresh, and the flag is reset
	        // so that later pages append.
	        if (refreshPending) {
	            owner.getAdapter().clearItem();
	        }
	        refreshPending = false;
	        LooseListResponse wrapper=listData.getLooseListResponse();
	        // With no wrapper, nothing is added and the paging state stays as it was, but the
	        // list, empty text and footer are still updated.
	        if (wrapper != null){
	            owner.getAdapter().addItem(wrapper.getList());
	            owner.setNeedLoadMore(wrapper.getHasMore());
	            owner.setNextCursorId(wrapper.getNextCursorId());
	        }

	        owner.getAdapter().notifyDataSetChanged();
	        owner.updateEmptyState();
	        // The footer is shown only while more pages are available.
	        owner.listView.setFooterVisible(owner.isNeedLoadMore());

	    }


	    @Override
	    public final void onRequestFinished(){
	        // toggleLoading is called once at the start and once at the finish, so the two calls
	        // pair up for each request.
	        owner.toggleLoading();
	        owner.listView.onRefreshComplete();
	    }

	    @Override
	    public final void onRequestStart(){
	        owner.toggleLoading();
	    }

	    @Override
	    protected final void onError(ApiResponse error){
	        // A failure shows a generic toast, redraws the current rows, and then passes the error
	        // on to the base handler.
	        Toaster.show(owner.getActivity(), R.string.notify_fail);
	        owner.getAdapter().notifyDataSetChanged();
	        super.onError(error);
	    }

	}
}
