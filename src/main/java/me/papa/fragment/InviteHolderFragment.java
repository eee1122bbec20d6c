/*
 * Builds the invite screen: a pager with one contacts page, plus a hidden tab strip whose single
 * tab shows how many recommended users are in the phone book. About a second after the activity is
 * created, recommended users are fetched from the server, and the mobile-connected ones go into
 * recommendInfos and connectTypeInfos. The contacts loader is then restarted; in the background it
 * matches those users' mobile numbers against the device's phone contacts. When it finishes, the
 * tab count is set and the recommendations for the current page are marked read on the server.
 * While the fragment is resumed, an ACTION_UPDATE_COUNT broadcast repeats the whole cycle.
 */
package me.papa.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.papa.AppContext;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.BaseFragmentActivity;
import me.papa.adapter.HolderPagerAdapter;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchRecommendInternalRequest;
import me.papa.api.request.RecommandReadMarkRequest;
import me.papa.loader.ContactsLoader;
import me.papa.model.ContactInfo;
import me.papa.model.InternalInfo;
import me.papa.model.MobileInfo;
import me.papa.model.RecommendInternalInfo;
import me.papa.model.SelfInfo;
import me.papa.model.UserInfo;
import me.papa.model.response.RecommendInternalResponse;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.LoaderUtil;
import me.papa.utils.NumberUtils;
import me.papa.utils.UnreadUtils;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.PagerSlidingTabStrip;
import me.papa.widget.pager.BaseViewPager;

public class InviteHolderFragment extends BaseFragment {

	private PagerSlidingTabStrip tabStrip;

	private InviteFriendsPagerAdapter pagerAdapter;

	private BaseViewPager viewPager;

	private ViewPager.OnPageChangeListener pageChangeListener;

	public final static String ARGUMENTS_KEY_EXTRA_PAGER_POSITION = "InviteHolderFragment.ARGUMENTS_KEY_EXTRA_PAGER_POSITION";

	private int pagerPosition;

	/**
	 * Column order matters: loadMatchedContacts reads the number at index 0 and the display name
	 * at index 1.
	 */
	@SuppressLint("InlinedApi")
	protected String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.SORT_KEY_PRIMARY};

	private List<RecommendInternalInfo> recommendInfos;

	private InviteContactsFragment contactsFragment;

	protected String sortOrder = ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc, " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " COLLATE LOCALIZED";

	private TextView contactsTab;

	/**
	 * Each load runs loadMatchedContacts on a background thread, so it reads whatever
	 * recommendInfos held when the load started.
	 */
	private class ContactsLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<ContactInfo>> {
		@Override
		public Loader<List<ContactInfo>> onCreateLoader(int id, final Bundle data) {

			ContactsLoader contactLoader = new ContactsLoader(getActivity()) {
				@Override
				public List<ContactInfo> loadInBackground() {
					return loadMatchedContacts();
				}
			};
			// initLoader passes no bundle, so this branch is skipped; only the restart from
			// fetchRecommendInternal, which puts "deliverOnly" false, reaches
			// setDeliverOnly(false).
			if (data != null && !data.getBoolean("deliverOnly")){
				contactLoader.setDeliverOnly(false);
			}
			return contactLoader;
		}

		@Override
		public void onLoadFinished(final Loader<List<ContactInfo>> listLoader, List<ContactInfo> contactInfos) {
			// The loader is destroyed after each delivery, so the next restartLoader builds a new
			// one. The count and read marks use the connectTypeInfos and pagerPosition current at
			// delivery time.
			if (getActivity() != null){
				getActivity().getSupportLoaderManager().destroyLoader(listLoader.getId());
				updateUnreadCount(connectTypeInfos, contactInfos);
				markRecommendRead(pagerPosition, connectTypeInfos);
			}
		}

		@Override
		public void onLoaderReset(Loader<List<ContactInfo>> listLoader) {

		}
	}

	/**
	 * Returns null if the user, its extra or its mobile entry is missing; loadMatchedContacts then
	 * skips that user.
	 */
	private MobileInfo extractMobileInfo(UserInfo info){
		if (info != null && info.getExtra() != null && info.getExtra().getMobile() != null){
			return info.getExtra().getMobile();
		}
		return null;
	}

	/**
	 * The contacts tab is cleared first, so any position but 0 leaves it unselected.
	 */
	private void updateTabSelection(int position){
		contactsTab.setSelected(false);
		switch (position){
			case 0:
				contactsTab.setSelected(true);
				break;
		}
	}

	/**
	 * Filled only by fetchRecommendInternal, and only under the Mobile key, when the response has
	 * a non-empty mobile list. An empty response keeps the earlier list.
	 */
	private Map<InternalInfo.ConnectType, List<RecommendInternalInfo>> connectTypeInfos = new HashMap<InternalInfo.ConnectType, List<RecommendInternalInfo>>();

	/**
	 * One flag per page position 0 to 3, set once a read-mark request for that page succeeds. A
	 * set flag stops later calls for that page.
	 */
	private boolean[] readMarkedFlags = new boolean[4];

	private void markRecommendRead(final int position, final Map<InternalInfo.ConnectType, List<RecommendInternalInfo>> connectTypes){
		// The flag is set only after a request succeeds, so each call made before then posts its
		// own requests.
		if (position >= 4 || CollectionUtils.isEmpty(connectTypes) || readMarkedFlags[position]){
			return;
		}
		// The work runs 500 ms later and only if the fragment is still resumed by then.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isResumed()){
					List<RecommendInternalInfo> infos = null;
					// Positions 0, 1 and 2 pick the Weibo, Mobile and QqConnect lists; any other
					// position leaves infos null, so no request is sent.
					switch (position){
						case 0:
							infos = connectTypes.get(InternalInfo.ConnectType.Weibo);
							break;
						case 1:
							infos = connectTypes.get(InternalInfo.ConnectType.Mobile);
							break;
						case 2:
							infos = connectTypes.get(InternalInfo.ConnectType.QqConnect);
							break;
					}
					// Group message ids by message type, one read-mark request per type
					Map<String, List<String>> messageIds = new HashMap<String, List<String>>();
					// keySet is a live view of the map, so the contains check sees types added
					// earlier in the loop, and the loop below iterates every type that was filled.
					Set<String> messageTypes = messageIds.keySet();
					if (!CollectionUtils.isEmpty(infos)){
						for (int i = 0; i < infos.size(); i++){
							String type = infos.get(i).getMessageIndex().getMessageType();
							long msgId = infos.get(i).getMessageIndex().getId();
							if (!messageTypes.contains(type)){
								messageIds.put(type, new ArrayList<String>());
							}
							messageIds.get(type).add(String.valueOf(msgId));
						}
					}
					for (String type : messageTypes){
						final List<String> typeMessageIds = messageIds.get(type);
						new RecommandReadMarkRequest(getActivity(), getLoaderManager(), LoaderUtil.getUniqueId(), new AbstractApiCallbacks<String>() {
							@Override
							protected void onRequestSuccess(String object) {
								readMarkedFlags[position] = true;
								SelfInfo selfInfo = AuthHelper.getInstance().getSelf();
								if (selfInfo != null){
									// The self suggest count drops by this type's id count,
									// floored at zero: count 5 with 3 ids becomes 2, and count 2
									// with 3 ids becomes 0.
									int count = Math.max(0, selfInfo.getSuggestMessageCount() - typeMessageIds.size());
									selfInfo.setSuggestMessageCount(count);
									Variables.setMsgCountSuggest(count);
								}
							}
						}){}.perform(type, Utils.stringArray2StringWithComma(typeMessageIds));
					}
				}
			}
		}, 500);
	}

	private TextView unreadCountView;

	/**
	 * The strip is hidden but still bound to the pager, so its page change listener still fires.
	 * viewPager must already be assigned, which onCreateView ensures.
	 */
	private void setupTabs(LayoutInflater inflater){
		View[] tabViews = new View[1];
		View contactTabView = inflater.inflate(R.layout.layout_invite_tab, null);
		contactsTab = (TextView) contactTabView.findViewById(R.id.invite_tab);
		contactsTab.setText(R.string.contacts);
		contactsTab.setCompoundDrawablePadding(ViewUtils.getDimenPx(R.dimen.normal_small_margin));
		contactsTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.invite_mobile_icon, 0, 0);
		unreadCountView = (TextView) contactTabView.findViewById(R.id.unread_count);
		updateTabSelection(pagerPosition);
		tabViews[0] = contactTabView;
		tabStrip.setVisibility(View.GONE);
		tabStrip.bindViewPager(viewPager, tabViews);
		tabStrip.setOnPageChangeListener(getPageChangeListener());
	}

	/**
	 * Only the matched contacts are counted: 3 matches show "+3", and null or empty input clears
	 * the text.
	 */
	private void updateUnreadCount(Map<InternalInfo.ConnectType, List<RecommendInternalInfo>> recommendInfos, List<ContactInfo> contactInfos){
		if (unreadCountView != null){
			if (!CollectionUtils.isEmpty(contactInfos)){
				unreadCountView.setText("+" + contactInfos.size());
			} else {
				unreadCountView.setText("");
			}
		}
	}

	private void initContactLoader(){
		if (getActivity() != null){
			// On a fresh instance recommendInfos is still null at this point, so this first load
			// delivers null and the count stays empty.
			getActivity().getSupportLoaderManager().initLoader(R.id.contact_filter, null, new ContactsLoaderCallbacks());
		}
	}

	private void fetchRecommendInternal(){
		if (getActivity() != null){

			// The request uses the fragment's loader manager with a fixed id, while the contacts
			// loader lives in the activity's manager.
			new FetchRecommendInternalRequest(getActivity(), getLoaderManager(), R.id.request_id_recommend_internal, new AbstractStreamingApiCallbacks<RecommendInternalResponse>() {
				@Override
				protected void onRequestSuccess(RecommendInternalResponse object) {
					// The loader is restarted after every resumed success, even when no mobile
					// list came back; in that case it matches against the previous recommendInfos.
					if (object != null && isResumed()){
						if (object.getMobile() != null && !CollectionUtils.isEmpty(object.getMobile().getList())){
							recommendInfos = object.getMobile().getList();
							connectTypeInfos.put(InternalInfo.ConnectType.Mobile, object.getMobile().getList());
						}
						Bundle dataBundle = new Bundle();
						dataBundle.putBoolean("deliverOnly", false);
						getActivity().getSupportLoaderManager().restartLoader(R.id.contact_filter, dataBundle, new ContactsLoaderCallbacks());
					}
				}
			}).perform();
		}
	}

	/**
	 * Returns null when there are no recommendations. Otherwise it returns one entry per
	 * recommended user whose mobile number is in the phone book, in the order of recommendInfos.
	 */
	private List<ContactInfo> loadMatchedContacts(){
		List<ContactInfo> infos = null;
		if (!CollectionUtils.isEmpty(recommendInfos)){
			infos = new ArrayList<ContactInfo>();
			Map<String, ContactInfo> cacheContactsMap = new LinkedHashMap<String, ContactInfo>();
			try {
				ContentResolver cr = AppContext.getContext().getContentResolver();
				Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,projection, null, null, sortOrder);
				if (pCur != null) {
					while (pCur.moveToNext()) {
						// Numbers are normalised by NumberUtils first; rows that yield an empty
						// string are skipped.
						String phone = NumberUtils.getPhoneNumbers(pCur.getString(0));
						if (!TextUtils.isEmpty(phone)){
							// Strip the leading country code
							if (phone.startsWith("86")){
								// For example, "86123" becomes "123". Server mobiles are compared
								// with this stripped form as exact strings.
								phone = phone.substring(2);
							}
							ContactInfo contactInfo = new ContactInfo();
							contactInfo.setPhoneNumber(phone);
							String displayName = pCur.getString(1);
							contactInfo.setDisplayName(displayName);
							contactInfo.setId(phone);
							// Keyed by number, so a number listed twice keeps the display name of
							// the later row in sort order.
							cacheContactsMap.put(phone, contactInfo);
						}
					}
					pCur.close();
				}

			} catch (Exception e){
				e.printStackTrace();
			}
			for(RecommendInternalInfo recommendInfo : recommendInfos){
				if (recommendInfo != null && recommendInfo.getUser() != null){
					MobileInfo mobileInfo = extractMobileInfo(recommendInfo.getUser());
					if (mobileInfo != null && !TextUtils.isEmpty(mobileInfo.getMobile())){
						if (cacheContactsMap.containsKey(mobileInfo.getMobile())){
							ContactInfo contactInfo = new ContactInfo();
							contactInfo.setPhoneNumber(mobileInfo.getMobile());
							contactInfo.setUser(recommendInfo.getUser());
							// The display name comes from the server user, and the phone-book name
							// is kept separately as the phone name.
							contactInfo.setDisplayName(recommendInfo.getUser().getName());
							contactInfo.setPhoneName(cacheContactsMap.get(mobileInfo.getMobile()).getDisplayName());
							UserInfo oldCache = UserStore.getInstance().get(contactInfo.getUser().getId());
							// The store is refreshed only for users it already holds; unknown
							// users are not added.
							if (oldCache != null){
								UserStore.getInstance().put(contactInfo.getUser().getId(), contactInfo.getUser());
							}
							infos.add(contactInfo);
						}
					}
				}
			}
		}


		return infos;
	}

	@Override
	public boolean isEnableAnalytics() {
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The handler delays the first fetch by 1000 ms; the fetch checks getActivity first.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				fetchRecommendInternal();
			}
		}, 1000);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only while the contacts page (position 0) is current and has been
		// created.
		switch (pagerPosition){
			case 0:
				if (contactsFragment != null){
					contactsFragment.onActivityResult(requestCode, resultCode, data);
				}
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null){
			// Defaults to page 0 when the argument is absent. The value drives the first tab
			// selection and the first read mark.
			pagerPosition = getArguments().getInt(ARGUMENTS_KEY_EXTRA_PAGER_POSITION, 0);
		}
		initContactLoader();
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		// The bar is the shown page's (the contacts page's) once the pager has made it.
		return contactsFragment == null ? null : contactsFragment.getActionBarConfigurer();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_invite_holder;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The adapter must be set before setupTabs binds the strip to the pager.
		View view = inflater.inflate(getLayoutResource(), null);

		viewPager = (BaseViewPager) view.findViewById(R.id.pager);
		tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.indicator);
		viewPager.setAdapter(getPagerAdapter());
		setupTabs(inflater);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// This pairs with the registration in onResume, so broadcasts are handled only while
		// resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(unreadReceiver);
	}

	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() != null){
				// The returned counts are not used; a successful count fetch only triggers a fresh
				// recommendation fetch.
				new UnreadUtils().fetchCount(getActivity(), getLoaderManager(), new UnreadUtils.MessageCountListener() {
					@Override
					public void onSuccess(int count, int activityCount, int gcmChatCount, int likeCount, int replyAtCount, int relationCount, int mobileCount, int qqConnectCount) {
						fetchRecommendInternal();
					}
				});
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(unreadReceiver, new IntentFilter("ACTION_UPDATE_COUNT"));
	}

	private ViewPager.OnPageChangeListener getPageChangeListener() {
		if (pageChangeListener == null) {
			// Created once and reused, so the strip always holds the same listener.
			pageChangeListener = new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {

				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					// pagerPosition is updated here, so later loader deliveries and activity
					// results target the selected page.
					updateTabSelection(position);
					pagerPosition = position;
					markRecommendRead(position, connectTypeInfos);
				}
			};
		}
		return pageChangeListener;
	}

	protected InviteFriendsPagerAdapter getPagerAdapter() {
		// One adapter per fragment instance, built on the child fragment manager so the page is
		// nested in this fragment.
		if (pagerAdapter == null) {
			pagerAdapter = new InviteFriendsPagerAdapter(getChildFragmentManager());
		}
		return pagerAdapter;
	}

	public class InviteFriendsPagerAdapter extends HolderPagerAdapter {

		public InviteFriendsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// A single page, the contacts page at position 0.
			return 1;
		}

		@Override
		public Fragment getItem(int position) {
			// The created page is kept so that onActivityResult can forward results to it, and the
			// action bar is set again to take the page's configurer.
			contactsFragment = InviteContactsFragment.newInstance(null);
			((BaseFragmentActivity) getActivity()).configureActionBar();
			return contactsFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Records whatever super returns, so contactsFragment is set even if getItem was not
			// called for this page.
			Object item = super.instantiateItem(container, position);
			contactsFragment = (InviteContactsFragment) item;
			return item;
		}
	}

}
