package me.papa.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import me.papa.AppContext;
import me.papa.adapter.FilterFollowListAdapter;
import me.papa.adapter.FilterTagListAdapter;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.BlackListRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.FollowInfo;
import me.papa.model.Meta;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Utils;
import me.papa.widget.CustomAutoCompleteTextView;

/**
 * Search screen that switches between person and topic search. The search type decides the hint,
 * the input's adapter and whether the suggestion panel is shown.
 */
public class GlobalSearchFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Set while the hide animation runs so a second hideSuggestions call does not restart it. The
	 * animation listener clears it.
	 */
	boolean hidingSuggestions;
	/**
	 * Keyed by tag. Picking a topic whose tag is in this map opens the daily detail screen instead
	 * of the topic screen.
	 */
	HashMap dailySpankByTag;
	ScrollView suggestionScroll;
	CustomAutoCompleteTextView searchInput;
	private ImageView backButton;
	FollowInfo selectedFollow;
	SearchType searchType;
	TextView searchTypeView;
	private FilterFollowListAdapter followAdapter;
	private FilterTagListAdapter tagAdapter;
	private FrameLayout footerLayout;
	ImageView clearIcon;
	private TextView secondTab;
	private TextView firstTab;
	private TextView thirdTab;
	private TextView fourthTab;

	public GlobalSearchFragment() {
		this.dailySpankByTag = new HashMap();
		// Person search is the default. onCreate switches to topic search only when the
		// "topic_mode" argument is true.
		this.searchType = SearchType.SEARCH_PERSON;
	}

	/**
	 * A null userId decrements the current user's following count and any other value increments
	 * it. Nothing changes when no user is signed in.
	 */
	public static void adjustFollowingCount(String userId) {
		if (AuthHelper.getInstance().getCurrentUser() == null)
			return;
		if (userId == null) {
			AuthHelper.getInstance().getCurrentUser().setFollowingCount(
					AuthHelper.getInstance().getCurrentUser()
							.getFollowingCount() - 1);
			return;
		}
		AuthHelper.getInstance().getCurrentUser().setFollowingCount(
				1 + AuthHelper.getInstance().getCurrentUser()
						.getFollowingCount());
	}

	final void clearSearchText() {
		this.searchInput.setText("");
	}

	/**
	 * Relation and blacklist requests are sent only when this returns true, so entries without a
	 * user or with an empty id are ignored.
	 */
	private static boolean hasUserId(FollowInfo info) {
		return (info != null) && (info.getUser() != null)
				&& (!TextUtils.isEmpty(info.getUser().getId()));
	}

	/**
	 * Posted rather than run directly, so focus and the keyboard are requested on a later turn of
	 * the handler's queue instead of inside the current callback.
	 */
	final void requestSearchFocus() {
		handler.post(new GlobalSearchFragment$7(this));
	}

	/**
	 * Created lazily so the fetcher callbacks, the item click handler and the view setup all share
	 * one instance.
	 */
	final FilterFollowListAdapter getFollowAdapter() {
		if (followAdapter == null)
			followAdapter = new FilterFollowListAdapter(getActivity(), this);
		return followAdapter;
	}

	final FilterTagListAdapter getTagAdapter() {
		if (this.tagAdapter == null)
			this.tagAdapter = new FilterTagListAdapter(this.getActivity(), this);
		return this.tagAdapter;
	}

	/**
	 * Animates in only when the panel is GONE (8). An already visible panel is left alone, so
	 * repeated calls do not replay the animation.
	 */
	final void showSuggestions() {
		Animation localAnimation = AnimationUtils.loadAnimation(AppContext.getContext(),
				2130968589);
		if (suggestionScroll.getVisibility() == 8) {
			suggestionScroll.setVisibility(0);
			suggestionScroll.startAnimation(localAnimation);
		}
	}

	final void hideSuggestions() {
		Animation localAnimation = AnimationUtils.loadAnimation(AppContext.getContext(),
				2130968606);
		localAnimation.setAnimationListener(new GlobalSearchFragment$8(this));
		// Skipped when the panel is not VISIBLE (0) or a hide is already running. The panel
		// becomes GONE only when the animation ends.
		if ((suggestionScroll.getVisibility() != 0) || (hidingSuggestions))
			return;
		hidingSuggestions = true;
		suggestionScroll.startAnimation(localAnimation);
	}

	/**
	 * Kept in a field because getRelationPath reads it while the request builds its path.
	 */
	public final void followUser(FollowInfo paramFollowInfo) {
		selectedFollow = paramFollowInfo;
		if (hasUserId(selectedFollow))
			new GlobalSearchFragment$2(this, getActivity(),
					getLoaderManager(), new FollowCallbacks(this, (byte) 0)).perform(selectedFollow.getUser().getId());
	}

	/**
	 * If the selected user is already followed, the request removes the relation. Otherwise it
	 * adds one.
	 */
	protected final String getRelationPath() {
		if ((selectedFollow != null) && (selectedFollow.getUser().getFollowed()))
			return "relation/delete";
		return "relation";
	}

	public final void blockUser(FollowInfo info) {
		selectedFollow = info;
		if (hasUserId(selectedFollow)) {
			new BlackListRequest(getActivity(), getLoaderManager(), new BlackListCallbacks(this, (byte) 0)).perform(selectedFollow.getUser().getId(), false);
		}
	}

	public ActionBarConfigurer getActionBarConfigurer() {
		return null;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The four tab ids open the invite screen at pager positions 2, 1, 0 and 3. The back button
	 * and the footer both close the activity.
	 */
	public void onClick(View view) {
		Bundle localBundle = new Bundle();
		switch(view.getId()) {
		default: return;

		case 2131230940:
			clearSearchText();
			return;

		case 2131231218:
			localBundle
			.putInt(
					"me.papa.fragment.AddFriendsFragment.ARGUMENTS_KEY_EXTRA_PAGER_POSITION",
					2);
			FragmentUtils.showFragment(getActivity(), new InviteHolderFragment(),
					localBundle);
			return;

		case 2131231324:
			localBundle
			.putInt(
					"me.papa.fragment.AddFriendsFragment.ARGUMENTS_KEY_EXTRA_PAGER_POSITION",
					1);
			FragmentUtils.showFragment(getActivity(), new InviteHolderFragment(),
					localBundle);
			return;

		case 2131231219:
			localBundle
			.putInt(
					"me.papa.fragment.AddFriendsFragment.ARGUMENTS_KEY_EXTRA_PAGER_POSITION",
					0);
			FragmentUtils.showFragment(getActivity(), new InviteHolderFragment(),
					localBundle);
			return;

		case 2131231542:
			localBundle
			.putInt(
					"me.papa.fragment.AddFriendsFragment.ARGUMENTS_KEY_EXTRA_PAGER_POSITION",
					3);
			FragmentUtils.showFragment(getActivity(), new InviteHolderFragment(),
					localBundle);
			return;

		case 2131231412:
		case 2131231433:
			hideKeyboard();
			getActivity().finish();
			return;

		// Popup that offers person or topic search. A focusable window with a background drawable
		// closes when the user touches outside it.
		case 2131231410:
			hideSuggestions();
			View localView1 = View.inflate(getActivity(), 2130903198, null);
			localView1.setFocusableInTouchMode(true);
			PopupWindow localPopupWindow = new PopupWindow(localView1, -2, -2);
			TextView localTextView1 = (TextView)localView1.findViewById(2131231413);
			TextView localTextView2 = (TextView)localView1.findViewById(2131231414);
			localTextView1.setOnClickListener(new GlobalSearchFragment$9(this, localPopupWindow, localTextView1));
			localTextView2.setOnClickListener(new GlobalSearchFragment$10(this, localPopupWindow, localTextView2));
			localPopupWindow.setFocusable(true);
			localPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			// Anchored below the search type label and shifted left by a dimension resource.
			localPopupWindow.showAsDropDown(searchTypeView, -AppContext.getContext()
					.getResources().getDimensionPixelSize(2131361852), 0);
			return;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
        // Arguments are optional. Without them, person search stays in effect.
        if(bundle != null){
        	if(bundle.getBoolean("topic_mode"))
        		searchType = SearchType.SEARCH_TOPIC;
        }
        // Both lists load asynchronously. Their listeners drop results that arrive while the
        // fragment is not resumed.
        new FollowingFetcher().fetch(new GlobalSearchFragment$1(this));
		getActivity();
		new HotTopicFetcher().fetch(new GlobalSearchFragment$3(this));
	}

	public View onCreateView(LayoutInflater paramLayoutInflater,
			ViewGroup paramViewGroup, Bundle paramBundle) {
		super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
		View localView = paramLayoutInflater.inflate(2130903083,
				paramViewGroup, false);
		suggestionScroll = ((ScrollView) localView
				.findViewById(2131231453));
		searchInput = ((CustomAutoCompleteTextView) localView
				.findViewById(2131231084));
		searchTypeView = ((TextView) localView
				.findViewById(2131231410));
		backButton = ((ImageView) localView
				.findViewById(2131231412));
		footerLayout = ((FrameLayout) localView
				.findViewById(2131231433));
		clearIcon = ((ImageView) localView
				.findViewById(2131230940));
		secondTab = ((TextView) localView
				.findViewById(2131231324));
		firstTab = ((TextView) localView
				.findViewById(2131231219));
		thirdTab = ((TextView) localView
				.findViewById(2131231218));
		fourthTab = ((TextView) localView
				.findViewById(2131231542));
		backButton.setOnClickListener(this);
		searchTypeView.setOnClickListener(this);
		footerLayout.setOnClickListener(this);
		secondTab.setOnClickListener(this);
		firstTab.setOnClickListener(this);
		thirdTab.setOnClickListener(this);
		fourthTab.setOnClickListener(this);
		clearIcon.setOnClickListener(this);
		// Person search shows the suggestion panel at once. Topic search keeps it GONE (8).
		if (searchType == SearchType.SEARCH_PERSON) {
			searchInput.setHint(Utils.getString(2131558595));
			suggestionScroll.setVisibility(0);
		} else {
			searchInput.setHint(Utils.getString(2131558594));
			suggestionScroll.setVisibility(8);
		}
		searchTypeView.setText(AppContext
				.getContext().getString(
						searchType == SearchType.SEARCH_TOPIC ? 2131558895
								: 2131558894));
		if (searchType == SearchType.SEARCH_TOPIC)
			searchInput.setAdapter(getTagAdapter());
		else
			searchInput.setAdapter(getFollowAdapter());
		// Places the cursor after any text already present.
		if (!TextUtils.isEmpty(searchInput.getText().toString()))
			searchInput.setSelection(searchInput.getText().toString().length());
		searchInput
				.setOnItemClickListener(new GlobalSearchFragment$4(this));
		searchInput
				.setOnEditorActionListener(new GlobalSearchFragment$5(this));
		searchInput.addTextChangedListener(new GlobalSearchFragment$6(this));
		// Empty or whitespace-only input sets the clear icon to INVISIBLE (4), which keeps its
		// layout space.
		if (searchInput.getText().toString().trim().length() == 0) {
			clearIcon.setVisibility(4);
			switch (searchType) {
			case SEARCH_PERSON:
				showSuggestions();
				break;
			default:
				break;
			}
		}
		requestSearchFocus();

		return localView;

	}

	public void onDestroyView() {
		super.onDestroyView();
		hideKeyboard();
	}

	/**
	 * Finishes the activity before delegating, so back always leaves the whole search screen.
	 */
	@Override
	public boolean onBackPressed() {
		getActivity().finish();
		return super.onBackPressed();
	}

	/**
	 * Result of following or unfollowing the user selected when the request was sent: the user
	 * shows the new relation and the signed-in user's following count follows it; a failure shows
	 * the server's message.
	 */
	private static class FollowCallbacks extends AbstractApiCallbacks<String> {
		private final GlobalSearchFragment fragment;
		private final FollowInfo follow;

		FollowCallbacks(GlobalSearchFragment fragment, byte unused) {
			this.fragment = fragment;
			this.follow = fragment.selectedFollow;
		}

		@Override
		protected void onSuccess(String response) {
			if (hasUserId(follow)) {
				UserInfo user = follow.getUser();
				user.setFollowed(!user.getFollowed());
				adjustFollowingCount(user.getFollowed() ? user.getId() : null);
				UserStore.getInstance().put(user.getId(), user);
			}
			fragment.getFollowAdapter().notifyDataSetChanged();
		}

		@Override
		protected void onError(ApiResponse<String> response) {
			ResponseMessage.show(response);
		}
	}

	/**
	 * Result of blocking selectedFollow: the user is blocked and no longer followed; a failure
	 * shows the server's message.
	 */
	private static class BlackListCallbacks extends AbstractApiCallbacks<Meta> {
		private final GlobalSearchFragment fragment;

		BlackListCallbacks(GlobalSearchFragment fragment, byte unused) {
			this.fragment = fragment;
		}

		@Override
		protected void onSuccess(Meta meta) {
			if (hasUserId(fragment.selectedFollow)) {
				UserInfo user = fragment.selectedFollow.getUser();
				if (user.getFollowed()) {
					adjustFollowingCount(null);
				}
				user.setBlocking(true);
				user.setFollowed(false);
				UserStore.getInstance().put(user.getId(), user);
			}
			fragment.getFollowAdapter().notifyDataSetChanged();
		}

		@Override
		protected void onError(ApiResponse<Meta> response) {
			ResponseMessage.show(response);
		}
	}

}
