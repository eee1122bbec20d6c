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
	 * Replaced by the argument value when arguments exist, and by the trimmed input on each
	 * search.
	 */
	String keyword = "";
	
	private FollowListAdapter adapter;
	ViewGroup popupContainer;
	PopupWindow popupWindow;
	ImageView clearButton;
	
	protected FetchFollowListRequest currentRequest;

	protected String currentUserId;
	private UserInfo currentUser;

	private FriendSearchFragment$StreamingRequestCallbacks streamingCallbacks;

	FollowInfo selectedFollow;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentUser = AuthHelper.getInstance().getCurrentUser();
		// Expects a signed-in user when the fragment is created.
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
		// Search results cannot be refreshed by pulling. The header layout is hidden only when it
		// exists.
		listView.setPullToRefreshEnabled(false);
		if (listView.getHeaderLayout() != null) {
			listView.getHeaderLayout().hide();
		}
    	emptyView = (TextView) content.findViewById(R.id.empty_text);
		
		popupContainer = (ViewGroup) content.findViewById(R.id.rl_popup_window);
		// Starts hidden; the action bar search button shows it and the close button or Back hides
		// it.
		popupContainer.setVisibility(View.GONE);
		clearButton = (ImageView) content.findViewById(R.id.btn_action_bar_clear);
		searchInput = (EditText) content.findViewById(R.id.et_search_hint);
		closeButton = (ImageView) content.findViewById(R.id.btn_close_pop_up_window);
		searchInput.setText(keyword);
		closeButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		searchInput.setHint(Utils.getString(R.string.hint_search_friend));
		
		// INVISIBLE keeps the clear button's space, so the input does not shift as the text
		// changes.
		if (TextUtils.isEmpty(keyword)) {
			clearButton.setVisibility(View.INVISIBLE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
		
		searchInput.setOnEditorActionListener(new FriendSearchFragment$1(this));
		searchInput.addTextChangedListener(new FriendSearchFragment$2(this));
		
		searchInput.setOnKeyListener(new FriendSearchFragment$3(this));

		// Called after listView and the listeners are set; its returned view is ignored and
		// content is used.
		super.onCreateView(inflater, container, savedInstanceState);
		
		return content;
	}

	/**
	 * Dismisses any open popup first. Input of only spaces passes the empty check and searches
	 * with an empty keyword after trimming.
	 */
	final void performSearch() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		
		if (!TextUtils.isEmpty(searchInput.getText().toString())) {
			keyword = searchInput.getText().toString().trim();
			ActionBarService.getInstance().updateTitle(AppContext.getContext().getString(R.string.friend_search) + ":" + keyword);
			loadData(true);
			hideKeyboard();
		}
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		ActionBarConfigurer configurer = new FriendSearchFragment$6(this, this);
		return configurer;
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
		
		if (getActivity() == null) {
			Log.d(FriendSearchFragment.class.getSimpleName(), "Fragment not attached to Activity");
			return;
		}
		
		if (loading && !isRefresh) {
			Log.d(FriendSearchFragment.class.getSimpleName(), "Is loading already set, not performing request");
			return;
		}
		
	  	streamingCallbacks = new FriendSearchFragment$StreamingRequestCallbacks(this);

		// Copied so the request keeps the keyword it was sent with, even if a later search changes
		// the field.
		final String keyword = this.keyword;
		
		currentRequest = new FriendSearchFragment$7(this, this, streamingCallbacks, keyword);
		
		// A refresh clears the cursor so the first page is fetched; refreshPending tells the
		// callbacks to drop the old rows on success.
		if (isRefresh) {
		    setNextCursorId(null);
		}
		streamingCallbacks.refreshPending = isRefresh;
		currentRequest.perform();
	
	}
	
	protected final void updateEmptyState() {
		// Shows the empty text only when the adapter has no rows.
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
		// Set before the request, because the follow request reads it to choose between follow and
		// unfollow.
		selectedFollow = follow;
		if (hasValidUser(selectedFollow)){
			new FriendSearchFragment$5(this, getActivity(), getLoaderManager(), new SearchFollowCallbacks(this)).perform(selectedFollow.getUser().getId());
		}
	}
	
    /**
     * 拉黑
     * @param follow FollowInfo.
     *
     */
	public final void blockUser(FollowInfo follow) {
		// Stored like followUser does, so the callbacks can see which entry was blocked.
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
		// An entry with no user, or with a null or empty id, is rejected and no request is sent.
		if (follow == null || follow.getUser() == null || TextUtils.isEmpty(follow.getUser().getId())) {
			return false;
		}
		return true;
	}

	@Override
	protected final void bindItemClickListener() {
		if (listView != null) {
		((PullToRefreshListView.InternalListView) listView.getRefreshableView())
				.setOnItemClickListener(new FriendSearchFragment$4(this));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_action_bar_clear:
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
			searchInput.setText(keyword);
			popupContainer.setVisibility(View.VISIBLE);
			// Focus and the keyboard are requested in a later message, after the container has
			// been made visible. The caret is placed at the end of the keyword.
			handler.post(new FriendSearchFragment$8(this));
			searchInput.setSelection(keyword.length());
			showKeyboard();
			break;

		case R.id.btn_close_pop_up_window:
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			// Closes the popup and its container together and hides the keyboard.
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
		
		// Hides the keyboard when leaving, so it does not stay open over the next screen.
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
            if (fragment.selectedFollow != null && fragment.selectedFollow.getUser() != null) {
                UserInfo user = fragment.selectedFollow.getUser();
                user.setBlocking(true);
                user.setFollowed(false);
                UserStore.getInstance().put(user.getId(), user);
                fragment.getAdapter().getList().remove(fragment.selectedFollow);
            }
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFail(ApiResponse<Meta> response) {
            ResponseMessage.show(response);
        }
    }
}
