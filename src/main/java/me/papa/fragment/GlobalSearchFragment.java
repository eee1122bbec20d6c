/*
 * Provides a search screen that works in one of two modes, people or topics, chosen by the
 * "topic_mode" argument or from a popup, and the mode decides the input's adapter, hint,
 * suggestion panel and where a result leads. On creation two fetchers load the user's followings
 * and the hot topics into lazily created adapters, but only while the fragment is resumed. Typing
 * toggles the clear icon and, in person mode, animates the suggestion panel in or out, guarded by
 * hidingSuggestions. Picking a result or pressing the editor action opens another fragment with
 * the query or item as arguments. Follow and block actions from the follow adapter pass the row
 * through selectedFollow to a request whose callbacks update the user, the following count,
 * UserStore and the list.
 */
package me.papa.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.FilterFollowListAdapter;
import me.papa.adapter.FilterTagListAdapter;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.BlackListRequest;
import me.papa.api.request.FollowRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.DailySpankInfo;
import me.papa.model.FollowInfo;
import me.papa.model.Meta;
import me.papa.model.TagInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.Utils;
import me.papa.widget.CustomAutoCompleteTextView;

public class GlobalSearchFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * True only while the shrink animation runs: set in hideSuggestions and cleared in
	 * HideSuggestionsListener, so a second hide during the animation does not restart it.
	 */
	boolean hidingSuggestions;
	/**
	 * Maps tag text to DailySpankInfo. It starts empty, so topic clicks before the hot topics load
	 * find nothing; HotTopicsListener replaces the whole map.
	 */
	HashMap dailySpankByTag;
	ScrollView suggestionScroll;
	CustomAutoCompleteTextView searchInput;
	private ImageView backButton;
	/**
	 * The row acted on by the latest followUser or blockUser call; getRelationPath and
	 * BlackListCallbacks read it when they run, so a newer action replaces it for them.
	 */
	FollowInfo selectedFollow;
	/**
	 * Defaults to person mode; onCreate may switch it to topic, and the popup option listeners
	 * change it later.
	 */
	SearchType searchType;
	TextView searchTypeView;
	private FilterFollowListAdapter followAdapter;
	private FilterTagListAdapter tagAdapter;
	private FrameLayout footerLayout;
	ImageView clearIcon;
	/**
	 * Tab fields and view ids are offset: secondTab holds search_invite_tab1, firstTab tab0,
	 * thirdTab tab2, fourthTab tab3.
	 */
	private TextView secondTab;
	private TextView firstTab;
	private TextView thirdTab;
	private TextView fourthTab;

	public GlobalSearchFragment() {
		this.dailySpankByTag = new HashMap();
		this.searchType = SearchType.SEARCH_PERSON;
	}

	/**
	 * A null userId lowers the signed-in user's following count by one, and any non-null id raises
	 * it by one; the id's value is not otherwise used. Example: count 5 with "abc" gives 6, with
	 * null gives 4. Nothing happens when no user is signed in.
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

	/**
	 * Setting the text notifies SearchTextWatcher, so the clear icon and suggestion panel follow
	 * from this call.
	 */
	final void clearSearchText() {
		this.searchInput.setText("");
	}

	/**
	 * False for a null row, a null user, or a null or empty id; every request and callback update
	 * is gated on it.
	 */
	private static boolean hasUserId(FollowInfo info) {
		return (info != null) && (info.getUser() != null)
				&& (!TextUtils.isEmpty(info.getUser().getId()));
	}

	/**
	 * Posts a FocusRequest to the handler so focus and the keyboard come after the current call
	 * returns, not inside it.
	 */
	final void requestSearchFocus() {
		handler.post(new FocusRequest(this));
	}

	/**
	 * Created on first use and kept across mode switches, so loaded followings survive switching
	 * modes; the first call needs an attached activity.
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
	 * Animates only from GONE; a panel already VISIBLE or INVISIBLE is left as is.
	 */
	final void showSuggestions() {
		Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(),
				R.anim.grow_from_top);
		if (suggestionScroll.getVisibility() == View.GONE) {
			suggestionScroll.setVisibility(View.VISIBLE);
			suggestionScroll.startAnimation(animation);
		}
	}

	/**
	 * The listener is attached before the checks, but the animation only starts when the panel is
	 * visible and not already hiding. The panel stays visible until the animation ends and
	 * HideSuggestionsListener sets it GONE.
	 */
	final void hideSuggestions() {
		Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(),
				R.anim.shrink_from_top);
		animation.setAnimationListener(new HideSuggestionsListener(this));
		if ((suggestionScroll.getVisibility() != View.VISIBLE) || (hidingSuggestions))
			return;
		hidingSuggestions = true;
		suggestionScroll.startAnimation(animation);
	}

	/**
	 * selectedFollow is assigned before FollowCallbacks is built, so the callbacks capture this
	 * row and getRelationPath sees it. A row without a user id sends nothing but still replaces
	 * selectedFollow.
	 */
	public final void followUser(FollowInfo info) {
		selectedFollow = info;
		if (hasUserId(selectedFollow))
			new RelationRequest(this, getActivity(),
					getLoaderManager(), new FollowCallbacks(this, (byte) 0)).perform(selectedFollow.getUser().getId());
	}

	/**
	 * Read when the request builds its path: a user already followed gets "relation/delete",
	 * anyone else "relation". Example: getFollowed() false gives "relation".
	 */
	protected final String getRelationPath() {
		if ((selectedFollow != null) && (selectedFollow.getUser().getFollowed()))
			return "relation/delete";
		return "relation";
	}

	/**
	 * BlackListCallbacks reads selectedFollow when the result arrives, not when the request is
	 * sent.
	 */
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
	 * The four invite tabs each open InviteHolderFragment with a pager position equal to their id
	 * suffix, 0 to 3. Back and footer hide the keyboard and finish the activity; search_type opens
	 * the mode popup.
	 */
	public void onClick(View view) {
		Bundle bundle = new Bundle();
		switch(view.getId()) {
		default: return;

		case R.id.search_clear:
			clearSearchText();
			return;

		case R.id.search_invite_tab2:
			bundle
			.putInt(
					"me.papa.fragment.AddFriendsFragment.ARGUMENTS_KEY_EXTRA_PAGER_POSITION",
					2);
			FragmentUtils.showFragment(getActivity(), new InviteHolderFragment(),
					bundle);
			return;

		case R.id.search_invite_tab1:
			bundle
			.putInt(
					"me.papa.fragment.AddFriendsFragment.ARGUMENTS_KEY_EXTRA_PAGER_POSITION",
					1);
			FragmentUtils.showFragment(getActivity(), new InviteHolderFragment(),
					bundle);
			return;

		case R.id.search_invite_tab0:
			bundle
			.putInt(
					"me.papa.fragment.AddFriendsFragment.ARGUMENTS_KEY_EXTRA_PAGER_POSITION",
					0);
			FragmentUtils.showFragment(getActivity(), new InviteHolderFragment(),
					bundle);
			return;

		case R.id.search_invite_tab3:
			bundle
			.putInt(
					"me.papa.fragment.AddFriendsFragment.ARGUMENTS_KEY_EXTRA_PAGER_POSITION",
					3);
			FragmentUtils.showFragment(getActivity(), new InviteHolderFragment(),
					bundle);
			return;

		case R.id.search_back:
		case R.id.search_footer:
			hideKeyboard();
			getActivity().finish();
			return;

		case R.id.search_type:
			// The suggestion panel collapses before the popup opens; the topic option relies on
			// this, since it never hides the panel itself.
			hideSuggestions();
			View popupView = View.inflate(getActivity(), R.layout.popup_search_type, null);
			popupView.setFocusableInTouchMode(true);
			// -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height.
			PopupWindow popup = new PopupWindow(popupView, -2, -2);
			TextView personOption = (TextView)popupView.findViewById(R.id.search_type_person_option);
			TextView topicOption = (TextView)popupView.findViewById(R.id.search_type_topic_option);
			personOption.setOnClickListener(new PersonOptionListener(this, popup, personOption));
			topicOption.setOnClickListener(new TopicOptionListener(this, popup, topicOption));
			// A focusable popup with a non-null background can be dismissed by touching outside it
			// or pressing back.
			popup.setFocusable(true);
			popup.setBackgroundDrawable(new BitmapDrawable());
			// The negative x offset shifts the popup left of searchTypeView's edge by the
			// search_type_popup_offset dimension.
			popup.showAsDropDown(searchTypeView, -AppContext.getContext()
					.getResources().getDimensionPixelSize(R.dimen.search_type_popup_offset), 0);
			return;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
        // Without arguments, or without a true "topic_mode", the default person mode stays.
        if(bundle != null){
        	if(bundle.getBoolean("topic_mode"))
        		searchType = SearchType.SEARCH_TOPIC;
        }
        // Both fetches start before the view exists; their listeners drop results that arrive
        // while the fragment is not resumed.
        new FollowingFetcher().fetch(new FollowingLoadedListener(this));
		getActivity();
		new HotTopicFetcher().fetch(new HotTopicsListener(this));
	}

	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_global_search,
				container, false);
		suggestionScroll = ((ScrollView) view
				.findViewById(R.id.search_suggestions));
		searchInput = ((CustomAutoCompleteTextView) view
				.findViewById(R.id.search_input));
		searchTypeView = ((TextView) view
				.findViewById(R.id.search_type));
		backButton = ((ImageView) view
				.findViewById(R.id.search_back));
		footerLayout = ((FrameLayout) view
				.findViewById(R.id.search_footer));
		clearIcon = ((ImageView) view
				.findViewById(R.id.search_clear));
		secondTab = ((TextView) view
				.findViewById(R.id.search_invite_tab1));
		firstTab = ((TextView) view
				.findViewById(R.id.search_invite_tab0));
		thirdTab = ((TextView) view
				.findViewById(R.id.search_invite_tab2));
		fourthTab = ((TextView) view
				.findViewById(R.id.search_invite_tab3));
		backButton.setOnClickListener(this);
		searchTypeView.setOnClickListener(this);
		footerLayout.setOnClickListener(this);
		secondTab.setOnClickListener(this);
		firstTab.setOnClickListener(this);
		thirdTab.setOnClickListener(this);
		fourthTab.setOnClickListener(this);
		clearIcon.setOnClickListener(this);
		// Person mode starts with the panel VISIBLE, so the later showSuggestions call finds it
		// not GONE and skips the animation.
		if (searchType == SearchType.SEARCH_PERSON) {
			searchInput.setHint(Utils.getString(R.string.hint_search_friend));
			suggestionScroll.setVisibility(View.VISIBLE);
		} else {
			searchInput.setHint(Utils.getString(R.string.search_topic_hint));
			suggestionScroll.setVisibility(View.GONE);
		}
		searchTypeView.setText(AppContext
				.getContext().getString(
						searchType == SearchType.SEARCH_TOPIC ? R.string.search_type_topic
								: R.string.search_type_person));
		// The adapter is chosen from the same searchType that set the hint, so the input and its
		// dropdown agree.
		if (searchType == SearchType.SEARCH_TOPIC)
			searchInput.setAdapter(getTagAdapter());
		else
			searchInput.setAdapter(getFollowAdapter());
		// Places the cursor after any text already in the field.
		if (!TextUtils.isEmpty(searchInput.getText().toString()))
			searchInput.setSelection(searchInput.getText().toString().length());
		searchInput
				.setOnItemClickListener(new ResultClickListener(this));
		searchInput
				.setOnEditorActionListener(new SearchActionListener(this));
		// The watcher is added after the initial setup, so the startup state is set directly below
		// rather than through it.
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		// Trimmed here, so text of only spaces counts as empty at startup, while SearchTextWatcher
		// treats spaces as text.
		if (searchInput.getText().toString().trim().length() == 0) {
			clearIcon.setVisibility(View.INVISIBLE);
			switch (searchType) {
			case SEARCH_PERSON:
				showSuggestions();
				break;
			default:
				break;
			}
		}
		requestSearchFocus();

		return view;

	}

	public void onDestroyView() {
		super.onDestroyView();
		hideKeyboard();
	}

	/**
	 * Finishes the activity first, then returns whatever the base class returns.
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
			// Captures selectedFollow at construction, so a later selection does not change which
			// user this result updates.
			this.follow = fragment.selectedFollow;
		}

		@Override
		protected void onSuccess(String response) {
			if (hasUserId(follow)) {
				UserInfo user = follow.getUser();
				// The path was chosen from the old followed flag, so flipping it mirrors the
				// request. Example: false sends "relation", success sets true and the count rises
				// by one.
				user.setFollowed(!user.getFollowed());
				adjustFollowingCount(user.getFollowed() ? user.getId() : null);
				UserStore.getInstance().put(user.getId(), user);
			}
			// The list is refreshed even when no user was updated.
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
				// The count drops only if the user was followed, and this check runs before the
				// flag is cleared below.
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

	static final class FollowingLoadedListener implements FollowingFetcher.FollowingFetcherListener
	{

		FollowingLoadedListener(GlobalSearchFragment fragment)
		{
			this.fragment = fragment;
		}

		@Override
		public final void onResult(List followings)
		{
			// A result arriving while not resumed, or an empty list, is dropped and not retried
			// here.
			if ((!fragment.isResumed()) || (CollectionUtils.isEmpty(followings)))
			{
				return;
			} else
			{
				fragment.getFollowAdapter().setTotalList(followings);
				return;
			}
		}

		final GlobalSearchFragment fragment;
	}

	static final class RelationRequest extends FollowRequest
	{

	    /**
	     * The path is taken from the fragment's state each time it is asked for, not fixed at
	     * construction.
	     */
	    @Override
	    protected final String getPath()
	    {
	        return fragment.getRelationPath();
	    }

		RelationRequest(GlobalSearchFragment fragment, Context context, LoaderManager loader, AbstractApiCallbacks listener)
		{
			super(context, loader, listener);
			this.fragment = fragment;
		}

		final GlobalSearchFragment fragment;

	}

	static final class HotTopicsListener implements HotTopicFetcher.HotTopicFetcherListener
	{

		HotTopicsListener(GlobalSearchFragment fragment)
		{
			this.fragment = fragment;
		}

		@Override
		public final void onTagsLoaded(List tags, HashMap dailySpankByTag)
		{
			// The map is stored even when the tags are then dropped for being empty or arriving
			// while not resumed.
			fragment.dailySpankByTag = dailySpankByTag;
			if ((!fragment.isResumed()) || (CollectionUtils.isEmpty(tags)))
			{
				return;
			} else
			{
				// Clearing before adding replaces the previous tag list instead of appending to
				// it.
				fragment.getTagAdapter().clearItem();
				fragment.getTagAdapter().addItem(tags);
				fragment.getTagAdapter().notifyDataSetChanged();
				// The adapter is rebound and the text cleared only in topic mode with an empty
				// input, so a typed query is left untouched.
				if (fragment.searchType == SearchType.SEARCH_TOPIC && fragment.searchInput != null && TextUtils.isEmpty(fragment.searchInput.getText().toString()))
				{
					fragment.searchInput.setAdapter(fragment.getTagAdapter());
					fragment.clearSearchText();
				}
			}
		}

		final GlobalSearchFragment fragment;
	}

	static final class ResultClickListener
	    implements android.widget.AdapterView.OnItemClickListener
	{

	    public final void onItemClick(AdapterView parent, View view, int position, long id)
	    {
	        switch(fragment.searchType)
	        {
	        // Row 0 with a non-empty key is the keyword row and opens FriendSearchFragment with
	        // that key; any other row with a user stores the user, logs its statistics and opens
	        // that user's profile.
	        case SEARCH_PERSON:
	        {
	            FollowInfo follow = (FollowInfo)fragment.getFollowAdapter().getItem(position);
	            if(position == 0 && follow != null && !TextUtils.isEmpty(follow.getKey()))
	            {
	                fragment.searchInput.setText(follow.getKey());
	                Bundle args = new Bundle();
	                // The argument is read back from the input after setText, so it equals
	                // follow.getKey().
	                args.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_KEY_WORD", fragment.searchInput.getText().toString());
	                args.putBoolean("noAnimation", true);
	                FragmentUtils.showFragment(fragment.getActivity(), new FriendSearchFragment(), args);
	            } else
	            if(follow != null && follow.getUser() != null)
	            {
	                fragment.searchInput.setText(follow.getUser().getName());
	                GatherUtil.saveStatisticLog(follow.getUser().getStatistics());
	                UserStore.getInstance(fragment.getActivity()).put(follow.getUser().getId(), follow.getUser());
	                Bundle bundle = new Bundle();
	                bundle.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", follow.getUser().getId());
	                FragmentUtils.showFragment(fragment.getActivity(), new ProfileFragment(), bundle);
	            }
	            break;
	        }

	        case SEARCH_TOPIC:
	        {
	            TagInfo tagInfo = (TagInfo)fragment.getTagAdapter().getItem(position);
	            // Every row except row 0 with a non-empty key opens a tag; row 0 with a key opens
	            // TopicSearchFragnment with that key.
	            if(position != 0 || tagInfo == null || TextUtils.isEmpty(tagInfo.getKey()))
	            {
	                fragment.searchInput.setText(tagInfo.getTag());
	                if(tagInfo != null && tagInfo.getTag() != null)
	                {
	                    GatherUtil.saveStatisticLog(tagInfo.getStatistics());
	                    // A tag found in dailySpankByTag opens DailySpankDetailFragment with its
	                    // image url and tag; any other tag opens TopicFragment. Example: a tag
	                    // absent from the map goes to TopicFragment.
	                    DailySpankInfo daily = (DailySpankInfo)fragment.dailySpankByTag.get(tagInfo.getTag());
	                    if(daily != null)
	                    {
	                        Bundle args = new Bundle();
	                        args.putString("big_image_url", daily.getBigImageUrl());
	                        args.putString("tag", daily.getTag());
	                        FragmentUtils.showFragment(fragment.getActivity(), new DailySpankDetailFragment(), args);
	                    } else
	                    {
	                        Bundle args = new Bundle();
	                        args.putString("me.papa.activity.ARGUMENTS_KEY_TOPIC_TAG", tagInfo.getTag());
	                        FragmentUtils.showFragment(fragment.getActivity(), new TopicFragment(), args);
	                    }
	                }
	            } else
	            {
	                fragment.searchInput.setText(tagInfo.getKey());
	                Bundle bundle = new Bundle();
	                bundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TYPE", fragment.searchInput.getText().toString());
	                FragmentUtils.showFragment(fragment.getActivity(), new TopicSearchFragnment(), bundle);
	            }
	            break;
	        }

	        default:
	            break;
	        }
	    }

	    final GlobalSearchFragment fragment;

	    ResultClickListener(GlobalSearchFragment fragment)
	    {
	        this.fragment = fragment;
	    }
	}

	static final class SearchActionListener
	    implements android.widget.TextView.OnEditorActionListener
	{

	    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
	    {
	        // Actions that arrive with a key event or an editor action id are handled. Calls with
	        // neither return false at once.
	        if(event == null && actionId == EditorInfo.IME_NULL)
	            return false;
	        // Empty text opens nothing; spaces count as text here.
	        if(fragment.searchInput.getText().toString().length() > 0)
	            switch(fragment.searchType)
	            {
	            default:
	                break;

	            case SEARCH_PERSON:
	                Bundle bundle = new Bundle();
	                bundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_KEY_WORD", fragment.searchInput.getText().toString());
	                bundle.putBoolean("noAnimation", true);
	                FragmentUtils.showFragment(fragment.getActivity(), new FriendSearchFragment(), bundle);
	                break;

	            case SEARCH_TOPIC:
	                Bundle topicArgs = new Bundle();
	                topicArgs.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TYPE", fragment.searchInput.getText().toString());
	                FragmentUtils.showFragment(fragment.getActivity(), new TopicSearchFragnment(), topicArgs);
	                break;
	            }
	        // Always false, so the action is never marked consumed and the editor still performs
	        // its default handling.
	        return false;
	    }

	    final GlobalSearchFragment fragment;

	    SearchActionListener(GlobalSearchFragment fragment)
	    {
	        this.fragment = fragment;
	    }
	}

	static final class SearchTextWatcher
	    implements android.text.TextWatcher
	{

	    public final void afterTextChanged(Editable editable)
	    {
	        // No trim here, so a lone space counts as text, shows the clear icon and hides the
	        // person suggestions.
	        if(TextUtils.isEmpty(editable.toString()))
	        {
	            fragment.clearIcon.setVisibility(View.INVISIBLE);
	            switch(fragment.searchType)
	            {
	            default:
	                break;

	            case SEARCH_PERSON:
	                fragment.showSuggestions();
	                break;
	            }
	            // Focus and the keyboard are requested again after the text becomes empty, as
	            // after the clear icon is tapped.
	            fragment.requestSearchFocus();
	        } else
	        {
	            fragment.clearIcon.setVisibility(View.VISIBLE);
	            switch(fragment.searchType)
	            {
	            default:
	                break;

	            case SEARCH_PERSON:
	                fragment.hideSuggestions();
	                break;
	            }
	        }
	    }

	    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	    {
	    }

	    public final void onTextChanged(CharSequence s, int start, int before, int count)
	    {
	    }

	    final GlobalSearchFragment fragment;

	    SearchTextWatcher(GlobalSearchFragment fragment)
	    {
	        this.fragment = fragment;
	    }
	}

	static final class FocusRequest
	    implements Runnable
	{

	    /**
	     * Makes the input focusable in both modes before requesting focus, then shows the
	     * keyboard.
	     */
	    public final void run()
	    {
	        fragment.searchInput.setFocusable(true);
	        fragment.searchInput.setFocusableInTouchMode(true);
	        fragment.searchInput.requestFocus();
	        fragment.showKeyboard();
	    }

	    final GlobalSearchFragment fragment;

	    FocusRequest(GlobalSearchFragment fragment)
	    {
	        this.fragment = fragment;
	    }
	}

	static final class HideSuggestionsListener
	    implements android.view.animation.Animation.AnimationListener
	{

	    public final void onAnimationEnd(Animation animation)
	    {
	        // The flag is cleared even when not resumed so a later hide can run; the panel becomes
	        // GONE only while resumed.
	        fragment.hidingSuggestions = false;
	        if(fragment.isResumed())
	            fragment.suggestionScroll.setVisibility(View.GONE);
	    }

	    public final void onAnimationRepeat(Animation animation)
	    {
	    }

	    public final void onAnimationStart(Animation animation)
	    {
	    }

	    final GlobalSearchFragment fragment;

	    HideSuggestionsListener(GlobalSearchFragment fragment)
	    {
	        this.fragment = fragment;
	    }
	}

	static final class PersonOptionListener
	    implements android.view.View.OnClickListener
	{

	    /**
	     * The popup is dismissed first; the mode label copies the chosen option's text, and the
	     * panel animates in only if it was GONE.
	     */
	    public final void onClick(View view)
	    {
	        window.dismiss();
	        fragment.searchTypeView.setText(optionView.getText());
	        fragment.searchType = SearchType.SEARCH_PERSON;
	        fragment.searchInput.setAdapter(fragment.getFollowAdapter());
	        fragment.searchInput.setHint(Utils.getString(R.string.hint_search_friend));
	        fragment.showSuggestions();
	        fragment.requestSearchFocus();
	    }

	    private final TextView optionView;
	    private final PopupWindow window;
	    final GlobalSearchFragment fragment;

	    PersonOptionListener(GlobalSearchFragment fragment, PopupWindow window, TextView optionView)
	    {
	        this.fragment = fragment;
	        this.window = window;
	        this.optionView = optionView;
	    }
	}

	static final class TopicOptionListener
	    implements android.view.View.OnClickListener
	{

	    public final void onClick(View view)
	    {
	        window.dismiss();
	        fragment.searchTypeView.setText(optionView.getText());
	        fragment.searchType = SearchType.SEARCH_TOPIC;
	        fragment.searchInput.setAdapter(fragment.getTagAdapter());
	        fragment.searchInput.setHint(Utils.getString(R.string.search_topic_hint));
	        fragment.requestSearchFocus();
	        // The text is cleared only when the input is already empty; typed text is kept when
	        // switching to topics.
	        if(fragment.searchInput.getText().length() == 0)
	            fragment.clearSearchText();
	    }

	    private final TextView optionView;
	    private final PopupWindow window;
	    final GlobalSearchFragment fragment;

	    TopicOptionListener(GlobalSearchFragment fragment, PopupWindow window, TextView optionView)
	    {
	        this.fragment = fragment;
	        this.window = window;
	        this.optionView = optionView;
	    }
	}
}
