/*
 * Runs the find-people screen: a header with entry points for binding Sina Weibo and QQ accounts,
 * phone contacts, a WeChat invite and star and hot lists, a search box, and a list of friends to
 * invite and users to follow. onCreate reads the stored binding states into sinaBound and qqBound,
 * clears the follow-suggest notification and builds the loader; onActivityCreated starts that
 * loader, and RecommendLoaderCallbacks fills the adapter. Tapping a row opens a profile, and a
 * long press offers to ignore the recommendation. followUser and blockUser store the row in
 * selectedInfo, which their callbacks read when the answer arrives. Account binding goes from a
 * confirm dialog, through handleActivityResult with request code 101 for QQ or 102 for Sina, to a
 * bind request whose callback sets the bound flag and saves "Binded".
 */
package me.papa.fragment;

import me.papa.Constants;
import me.papa.Variables;
import me.papa.model.Meta;
import me.papa.http.ResponseMessage;
import me.papa.api.AbstractApiCallbacks;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weibo.sdk.android.b_2;

import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.activity.LoginSinaActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.InviteAndRecommendAdapter;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.request.BindQzoneRequest;
import me.papa.api.request.BindSinaRequest;
import me.papa.api.request.BlackListRequest;
import me.papa.api.request.FollowRequest;
import me.papa.api.request.RecommendIgnoreRequest;
import me.papa.loader.InviteAndRecommendLoader;
import me.papa.model.InviteAndRecommendInfo;
import me.papa.model.UserInfo;
import me.papa.push.PushType;
import me.papa.qzone.QzoneAccount;
import me.papa.service.AuthHelper;
import me.papa.service.MessageStore;
import me.papa.service.PushService;
import me.papa.store.UserStore;
import me.papa.login.utils.SinaWeiboAccount;
import me.papa.task.QzoneAuthorizationTask;
import me.papa.utils.DialogUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.InviteAndInternalUtil;
import me.papa.utils.LoadingDialog;
import me.papa.utils.QzoneApiUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.WeiboApiUtils;
import me.papa.widget.PullToRefreshListView;

/**
 * Keeps its own PullToRefreshListView field, so each list-setup override here returns early while
 * that field is still null.
 */
public class FinderFragment extends BaseListFragment implements View.OnClickListener {
	/**
	 * This screen's list, of the older pull-to-refresh widget (the one the base class names
	 * listView is of the newer one).
	 */
	protected PullToRefreshListView listView;

	/**
	 * Created when the Sina bind dialog is confirmed before any SDK sign-in. handleActivityResult
	 * hands results for the Sina auth request code to it, or opens the Sina login screen when it
	 * is null.
	 */
	public com.weibo.sdk.android.a.a sinaAuth;
	protected ViewGroup headerView;
	protected UserInfo currentUser;
	/**
	 * Set in onCreate from the signed-in user and read by the loader. It stays null when no user
	 * is signed in.
	 */
	String userId;
	/**
	 * Built in onCreate and returned by RecommendLoaderCallbacks.onCreateLoader, so it must exist
	 * before onActivityCreated calls initLoader.
	 */
	InviteAndRecommendLoader loader;
	/**
	 * Created lazily by createAdapter. The list listeners, the loader callbacks and the request
	 * callbacks all reach the list through that one instance.
	 */
	InviteAndRecommendAdapter adapter;
	private TextView sinaBindView;
	private TextView qqBindView;
	private TextView contactsView;
	private TextView weixinInviteView;
	private TextView starView;
	private LinearLayout hotView;
	Handler handler = new Handler();
	boolean unusedFlag;
	/**
	 * Decides whether the Sina entry opens the invite screen or the bind dialog. onCreate sets it
	 * from preferences, and BindSinaCallbacks sets it to true.
	 */
	boolean sinaBound = false;
	/**
	 * Plays the same role as sinaBound, for the QQ entry and BindQzoneCallbacks.
	 */
	boolean qqBound = false;
	private boolean pendingFlag = false;
	private EditText searchEdit;
	private TextView searchButton;
	private MessageStore messageStore;
	/**
	 * Rebuilt each time the unbound Sina entry is clicked, then handed to the SDK object when the
	 * dialog is confirmed.
	 */
	b_2 sinaAuthInfo;
	/**
	 * Kept between clicks so that a second confirm does not start a new authorization while this
	 * task is still RUNNING.
	 */
	AsyncTask qzoneAuthTask;
	String qzoneAccessToken;
	String qzoneOpenId;
	/**
	 * Set by SinaAuthListener.onComplete. Once it is true, later bind confirms skip the SDK and
	 * open the login screen directly.
	 */
	boolean sinaAuthorized = false; // whether authorized or not
	String sinaAccessToken;
	/**
	 * The row that the last follow or block call acted on. FollowCallbacks and BlackListCallbacks
	 * read it when the answer arrives, so a new call made before that answer changes which row
	 * they update.
	 */
	InviteAndRecommendInfo selectedInfo;

	/**
	 * Uses the server's message when there is one. A null response or an empty message falls back
	 * to the default error string.
	 */
	private void showErrorToast(ApiResponse response) {
		if (response != null && !TextUtils.isEmpty(response.getErrorMessage())) {
			Toaster.showMessage(getActivity(), response.getErrorMessage());
		} else {
			Toaster.showMessage(getActivity(),
					getResources().getString(R.string.error_default));
		}
	}

	/**
	 * Posting puts off starting the login activity until the current dialog or SDK callback has
	 * returned.
	 */
	final void launchSinaLogin() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				LoginSinaActivity.start(getActivity());
			}

		});

	}

	/**
	 * Does nothing when the box is empty. Otherwise it hides the keyboard and opens
	 * SearchHeliosFragment with the typed keyword.
	 */
	final void performSearch() {
		if (searchEdit.getText().length() > 0) {
			hideKeyboard();
			Bundle args = new Bundle();
			args.putString(
					"me.papa.fragment.ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD",
					searchEdit.getText().toString());
			FragmentUtils.showFragment(getFragmentManager(), new SearchHeliosFragment(),
					args);
		}
	}

	@Override
	protected final void setupItemLongClickListener() {
		if (listView == null)
			return;

		((PullToRefreshListView.InternalListView) listView.getRefreshableView()).setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView parent,
							View view, int position, long id) {
						// List positions count the header views. With one header, position 3 is
						// adapter item 2, and the upper bound count + offset keeps out the
						// footers.
						int offset = getListHeaderViewsCount();
						if (position >= 0
								&& position < (createAdapter().getCount() + offset)) {
							// Captured by both dialogs and by RecommendIgnoreCallbacks, which
							// later removes this same adapter index.
							final int fixed = position - offset;
							new AlertDialog.Builder(getActivity())
									.setItems(
											new String[] { getString(R.string.dialog_title_ignore_follow_user_list) },
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The menu has a single entry, so only which == 0 is
													// handled.
													switch (which) {
													case 0:
														String message = String
																.format(getResources()
																		.getString(
																				R.string.dialog_message_ignore_follow_user_list),
																		((InviteAndRecommendInfo) createAdapter()
																				.getList()
																				.get(fixed))
																				.getUser()
																				.getName());
														DialogUtils
																.showConfirmDialog(getActivity(),
																		getResources()
																				.getString(
																						R.string.dialog_title_ignore_follow_user_list),
																		message,
																		new DialogInterface.OnClickListener() {

																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				// The ignore request is sent only after a second
																				// confirm dialog. On success
																				// RecommendIgnoreCallbacks drops row fixed.
																				new RecommendIgnoreRequest(
																						getActivity(),
																						getLoaderManager(),
																						new RecommendIgnoreCallbacks(
																								FinderFragment.this,
																								fixed))
																						.perform(((InviteAndRecommendInfo) createAdapter()
																								.getList()
																								.get(fixed))
																								.getUser()
																								.getId());

																			}
																		});
														break;
													}
												}
											}).create().show();
							// Returning true consumes the long press, so the item click listener
							// does not also open the profile.
							return true;
						}
						return false;
					}

				});
	}

	public final void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Checked before the request code, so this result code shows the Weibo account alert and
		// stops for any request.
		if (resultCode == 11003) {
			Toaster.show(getActivity(), R.string.alert_weibo_account);
			return;
		}
		switch (requestCode) {
		// QQ authorization: the access token comes from the result extras, QzoneApiUtils fetches
		// with it, and on success the open id is read from the stored QzoneAccount, not from the
		// callback argument, before BindQzoneRequest is sent.
		case 101:
			if (data != null && resultCode == android.app.Activity.RESULT_OK) {
				LoadingDialog.showLoadingResId(getActivity(), R.string.bind_loading);
				qzoneAccessToken = data
						.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
				// A final copy for the anonymous listener. onSuccess reads the qzoneAccessToken
				// field instead.
				final String accessToken = qzoneAccessToken;
				new QzoneApiUtils(getActivity(),
						new QzoneApiUtils.FetchQzoneListener() {

							@Override
							public void onSuccess(String openId) {
								QzoneAccount qzoneAccount = QzoneAccount
										.load(getActivity());
								// If no account is stored, qzoneOpenId keeps whatever value it had
								// before.
								if (qzoneAccount != null) {
									qzoneOpenId = qzoneAccount.getOpenId();
								}
								new BindQzoneRequest(getActivity(),
										getLoaderManager(),
										new BindQzoneCallbacks(FinderFragment.this)).submitToken(
										qzoneAccessToken, qzoneOpenId);

							}

							@Override
							public void onError() {
							}

						}).fetch(accessToken);

			}
			break;
		// Sina login result: the token is read from SinaWeiboAccount, and an empty token ends the
		// flow. Otherwise the uid is fetched, and the bind sends the token plus the uid. If the
		// fetch fails, the account is reset and the bind sends the token alone.
		case 102:
			if (resultCode == android.app.Activity.RESULT_OK) {
				sinaAccessToken = SinaWeiboAccount.getInstance(getActivity())
						.getAccessToken();
				if (!TextUtils.isEmpty(sinaAccessToken)) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							LoadingDialog.showLoadingResId(getActivity(), R.string.bind_loading);
							new WeiboApiUtils(getActivity(),
									new WeiboApiUtils.FetchWeiboUidListener() {

										@Override
										public void onUidFetched(String sinaWeiboUid) {
											new BindSinaRequest(getActivity(),
													getLoaderManager(),
													new BindSinaCallbacks(FinderFragment.this))
													.submitUid(sinaAccessToken,
															sinaWeiboUid);
										}

										@Override
										public void onFetchFailed() {
											SinaWeiboAccount
													.reset(getActivity());
											new BindSinaRequest(getActivity(),
													getLoaderManager(),
													new BindSinaCallbacks(FinderFragment.this))
													.submitAccessToken(sinaAccessToken);
										}

									}).fetchUid(sinaAccessToken);

						}

					});

				}

			}
			break;
		// Results for the SDK's own request code go to sinaAuth. If it was never created here, the
		// Sina login screen is opened instead.
		case Constants.REQUEST_CODE_SINA_AUTH_ACTIVITY_CODE:
			if (sinaAuth != null) {
				sinaAuth.a(requestCode, resultCode, data);
			} else {
				launchSinaLogin();
			}
			break;
		}
	}

	@Override
	protected final void onInflateHeader(LayoutInflater inflater) {
		if (listView == null)
			return;

		// The header is added as non-selectable. All six of its views send their clicks to
		// onClick.
		headerView = (ViewGroup) inflater.inflate(
				R.layout.component_finder_header, null, false);
		((PullToRefreshListView.InternalListView) listView.getRefreshableView()).addHeaderView(headerView, null, false);
		{

			ViewGroup view = headerView;
			sinaBindView = (TextView) view.findViewById(R.id.sinabind);
			qqBindView = (TextView) view.findViewById(R.id.qqbind);
			contactsView = (TextView) view.findViewById(R.id.contactsbind);
			weixinInviteView = (TextView) view.findViewById(R.id.weixininvite);
			starView = (TextView) view.findViewById(R.id.finder_star);
			hotView = (LinearLayout) view.findViewById(R.id.finder_hot);

			contactsView.setOnClickListener(this);

			sinaBindView.setOnClickListener(this);
			qqBindView.setOnClickListener(this);
			weixinInviteView.setOnClickListener(this);
			starView.setOnClickListener(this);
			hotView.setOnClickListener(this);

		}

	}

	/**
	 * A null info or a null user is ignored. selectedInfo is set before the request so that
	 * getPath and FollowCallbacks see this row.
	 */
	public final void followUser(InviteAndRecommendInfo info) {
		if (info == null || info.getUser() == null) {
			return;
		}

		selectedInfo = info;

		FollowRequest request = new FollowRequest(getActivity(),
				getLoaderManager(), new FollowCallbacks(this)) {

			@Override
			protected final String getPath() {
				// The path comes from the current followed flag, so the same action follows or
				// unfollows. For example, followed=true sends "relation/delete". FollowCallbacks
				// flips the flag only after a success.
				if (selectedInfo != null && selectedInfo.getUser() != null
						&& selectedInfo.getUser().getFollowed()) {
					return "relation/delete";
				}
				return "relation";
			}

		};
		request.perform(selectedInfo.getUser().getId());

	}

	/**
	 * Left empty. Pull-to-refresh is switched off in onCreateView.
	 */
	protected final void onPullStateChanged(boolean loading) {

	}

	public final void blockUser(InviteAndRecommendInfo info) {
		// Stored for BlackListCallbacks, which marks this user as blocked and removes this exact
		// object from the adapter list.
		selectedInfo = info;
		BlackListRequest request = new BlackListRequest(getActivity(),
				getLoaderManager(), new BlackListCallbacks(this));
		request.perform(selectedInfo.getUser().getId(), false);
	}

	@Override
	protected final AbstractAdapter createAdapter() {
		// Lazy creation means every caller gets the same adapter, the one the loader fills.
		if (adapter == null) {
			adapter = new InviteAndRecommendAdapter(getActivity(), this);
		}

		return adapter;
	}

	@Override
	protected final void setupItemClickListener() {
		if (listView == null)
			return;

		((PullToRefreshListView.InternalListView) listView.getRefreshableView()).setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view,
							int position, long id) {
						int offset = getListHeaderViewsCount();
						if (position >= 0
								&& position < (createAdapter().getCount() + offset)) {
							// Same header offset as the long press: the list position minus the
							// header count gives the adapter index.
							InviteAndRecommendInfo model = (InviteAndRecommendInfo) createAdapter()
									.getItem(position - offset);
							if (null != model && null != model.getUser()) {
								// Logs the user's statistics and caches the user in UserStore
								// before ProfileFragment is opened with only the id.
								GatherUtil
										.saveStatisticLog(model.getUser().getStatistics());
								// Add the user to cache
								UserStore.getInstance(getActivity()).put(
										model.getUser().getId(),
										model.getUser());

								Bundle args = new Bundle();
								args.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID",
										model.getUser().getId());
								FragmentUtils.showFragment(getFragmentManager(),
										new ProfileFragment(), args);
							}
						}
					}
				});
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		// Shows a back button and the finder title, and hides the action button.
		return new StandardActionBar(this) {

			@Override
			public boolean isBackButtonVisible() {
				return true;
			}

			@Override
			public String getTitle() {
				return getActivity().getString(R.string.title_finder);
			}

			@Override
			public boolean isActionButtonVisible() {
				return false;
			}

		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/* Init InviteAndRecommendList */
		LoaderManager lm = getActivity().getSupportLoaderManager();
		// Uses the activity's LoaderManager with a fixed id. If a loader with that id already
		// exists there, initLoader keeps that loader, does not call onCreateLoader, and delivers
		// its data to the new callbacks.
		lm.initLoader(2131165695, null,
				new RecommendLoaderCallbacks(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_button:
			performSearch();
			break;
		case R.id.sinabind:
			// The network check runs only while the fragment is attached. With no network, a hint
			// is shown and nothing else happens.
			if (getActivity() != null) {
				if (!ApiHttpClient.getInstance(getActivity()).isNetworkAvailable()) {
					Toaster.showMessage(getActivity(), R.string.toast_connected_hint);
					return;
				}
			}
			if (sinaBound) {
				FragmentUtils.showFragment(getFragmentManager(),
						new InviteSinaWeiboFragment(), null);
			} else {
				sinaAuthInfo = b_2.a("YOUR_WEIBO_APP_KEY",
						"http://app.example/user/connect/sina/token");
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_title_sina_weibo_bind)
						.setMessage(R.string.dialog_message_alert_bind)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// After one SDK sign-in has completed, later confirms go
										// straight to the login screen.
										if (sinaAuthorized) {
											launchSinaLogin();
										} else {
											sinaAuth = new com.weibo.sdk.android.a.a(
													getActivity(),
													sinaAuthInfo);
											sinaAuth.a(new SinaAuthListener(
													FinderFragment.this));
										}
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
			break;
		case R.id.qqbind:
			if (getActivity() != null) {
				if (!ApiHttpClient.getInstance(getActivity()).isNetworkAvailable()) {
					Toaster.showMessage(getActivity(), R.string.toast_connected_hint);
					return;
				}
			}
			if (qqBound) {
				FragmentUtils.showFragment(getFragmentManager(),
						new InviteQQweiboFragment(), null);
			} else {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_title_qzone_bind)
						.setMessage(R.string.dialog_message_alert_bind)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Starts a new QzoneAuthorizationTask only if there is
										// none or the last one is not RUNNING.
										if (qzoneAuthTask == null
												|| qzoneAuthTask.getStatus() != AsyncTask.Status.RUNNING) {
											qzoneAuthTask = new QzoneAuthorizationTask(
													getActivity())
													.execute(new Void[0]);
										}

									}

								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
			break;
		case R.id.contactsbind:
			// With a bound phone, the contacts finder opens. Otherwise BindContactPhoneFragment
			// opens in a new activity, with bind_source set to 5.
			if (StringUtils.equals(Preferences.getInstance(getActivity())
					.getBindMobile(), "Binded")) {
				FragmentUtils.showFragment(getFragmentManager(),
						new FinderContactsFragment(), null);

			} else {
				Bundle args = new Bundle();
				args.putInt("bind_source", 5);
				FragmentUtils.navigateToInNewActivity(getActivity(), new BindContactPhoneFragment(),
						args);
			}
			break;
		case R.id.weixininvite:
			// Opens InviteMakeFragment in a new activity, with the invitee type set to "weixin".
			Bundle args = new Bundle();
			args.putString(
					"me.papa.fragment.ARGUMENTS_KEY_EXTRA_INVATEE_TYPE",
					"weixin");
			FragmentUtils.navigateToInNewActivity(getActivity(), new InviteMakeFragment(), args);
			break;
		case R.id.finder_star:
			FragmentUtils.showFragment(getFragmentManager(),
					new FinderStarfragment(), null);
			break;
		case R.id.finder_hot:
			FragmentUtils.showFragment(getFragmentManager(), new FinderHotFragment(),
					null);
			break;
		}
	}

	/* Standard Fragment LifeCycle Methods */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		messageStore = MessageStore.getInstance(getActivity());
		currentUser = AuthHelper.getInstance().getCurrentUser();
		if (currentUser != null) {
			userId = currentUser.getId();
		}
		String weibobindString = Preferences.getInstance(getActivity())
				.getBindWeibo();
		String qqbindString = Preferences.getInstance(getActivity())
				.getBindQQ();
		// "Binded" sets the flag to true, and "UnBind" or "Expired" set it to false. Any other
		// value, null included, leaves the field's initial false.
		if (StringUtils.equals(weibobindString, "Binded")) {
			sinaBound = true;
		} else if (StringUtils.equals(weibobindString, "UnBind")
				|| StringUtils.equals(weibobindString, "Expired")) {
			sinaBound = false;
		}
		if (StringUtils.equals(qqbindString, "Binded")) {
			qqBound = true;
		} else if (StringUtils.equals(qqbindString, "UnBind")
				|| StringUtils.equals(qqbindString, "Expired")) {
			qqBound = false;
		}

		// cancel the follow-suggest push notification
		NotificationManager mNotificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id for the follow-suggest push type comes from PushService. The
		// notification is cancelled and the stored push is cleared, so the suggestion stops
		// showing once this screen opens.
		int id = PushService.getInstance(getActivity()).getNotificationId(
				PushType.PushTypeFollowSuggest.getValue());
		mNotificationManager.cancel(id);
		PushService.getInstance(getActivity()).clearPush(
				PushType.PushTypeFollowSuggest.getValue());

		// loadInBackground runs loadItems off the main thread. The phone binding is read from
		// preferences at load time, so a change made after onCreate still counts.
		loader = new InviteAndRecommendLoader(getActivity()) {
			@Override
			public List loadItems() {
				boolean bindMobile = StringUtils.equals(Preferences
						.getInstance(AppContext.getContext()).getBindMobile(),
						"Binded");
				InviteAndInternalUtil iii = new InviteAndInternalUtil();
				List<InviteAndRecommendInfo> data = iii
						.getInviteAndRecommendList(userId, bindMobile);
				return data;

			}

			@Override
			public Object loadInBackground() {
				return loadItems();
			}

		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_follow_finder,
				container, false);

		{
			// Pull-to-refresh is disabled and the refresh header hidden, so the list behaves as a
			// plain list.
			listView = (PullToRefreshListView) view
					.findViewById(R.id.listView);
			listView.setPullToRefreshEnabled(false);
			if (listView.getHeaderLayout() != null) {
				listView.getHeaderLayout().hide();
			}

			searchEdit = (EditText) view
					.findViewById(R.id.search_edittext);
			searchEdit.setHint(getResources().getString(
					R.string.search_edittext_hint));
			searchButton = (TextView) view.findViewById(R.id.search_button);
			searchButton.setOnClickListener(this);
			searchEdit
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Only the keyboard's search action starts a search. Returning false
							// lets the default editor handling go on.
							if (actionId == EditorInfo.IME_ACTION_SEARCH) {
								performSearch();
							}
							return false;
						}
					});

		}
		super.onCreateView(inflater, container, savedInstanceState);

		return view;
	}

	@Override
	public void onPause() {
		// Hides the keyboard before the base class pauses.
		hideKeyboard();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// On each resume, the stored follower count is copied into the right-hand count and the
		// suggest count is reset to zero.
		int followerNum = messageStore.getFollowerNum();
		messageStore.setRightNum(followerNum);

		messageStore.setSuggestNum(0);

	}

    /**
     * Result of following or unfollowing the selectedInfo user: the row shows the new relation and the
     * follow count follows it; a failure shows the server's message.
     */
    static class FollowCallbacks extends AbstractApiCallbacks<String> {
        final FinderFragment fragment;

        FollowCallbacks(FinderFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(String response) {
            if (fragment.selectedInfo != null && fragment.selectedInfo.getUser() != null) {
                UserInfo user = fragment.selectedInfo.getUser();
                // Flips the flag instead of setting it, which matches the follow or unfollow
                // choice made in getPath.
                user.setFollowed(!user.getFollowed());
                UserStore.getInstance().put(user.getId(), user);
                fragment.updateRelationCount(response);
            }
            // Runs outside the null check, so the list redraws even when selectedInfo has no user.
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFail(ApiResponse<String> response) {
            ResponseMessage.show(response);
        }
    }

    /**
     * Result of blocking the selectedInfo user: the user is no longer followed and leaves the list; a
     * failure shows the server's message.
     */
    static class BlackListCallbacks extends AbstractApiCallbacks<Meta> {
        final FinderFragment fragment;

        BlackListCallbacks(FinderFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(Meta response) {
            if (fragment.selectedInfo != null && fragment.selectedInfo.getUser() != null) {
                UserInfo user = fragment.selectedInfo.getUser();
                user.setBlocking(true);
                user.setFollowed(false);
                UserStore.getInstance().put(user.getId(), user);
                // List.remove(Object) removes the first element equal to selectedInfo. If the row
                // is already gone, nothing changes.
                fragment.getAdapter().getList().remove(fragment.selectedInfo);
            }
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFail(ApiResponse<Meta> response) {
            ResponseMessage.show(response);
        }
    }

    /**
     * Delivers the loader's list of friends to invite and users to follow to the adapter.
     */
    static final class RecommendLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> {
        final FinderFragment fragment;

        RecommendLoaderCallbacks(FinderFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            return fragment.loader;
        }

        @Override
        public void onLoadFinished(Loader<Object> loader, Object data) {
            // A detached fragment has no activity, so the result is dropped.
            if (fragment.getActivity() == null) {
                return;
            }
            // createAdapter returns the shared adapter. Clearing it first makes the load replace
            // the list, and data that is not a List, null included, leaves it empty.
            fragment.adapter = (InviteAndRecommendAdapter) fragment.createAdapter();
            fragment.adapter.clearItem();
            if (data instanceof List) {
                fragment.adapter.addItem((List) data);
            }
            fragment.adapter.notifyDataSetChanged();
            if (fragment.listView != null) {
                // Resets the list widget's refresh state once the new data is shown.
                fragment.listView.onRefreshComplete();
            }
        }

        @Override
        public void onLoaderReset(Loader<Object> loader) {
        }
    }

    /**
     * The user at the long-pressed row is no longer recommended: the row goes away.
     */
    static final class RecommendIgnoreCallbacks extends AbstractApiCallbacks<String> {
        final FinderFragment fragment;
        final int position;

        RecommendIgnoreCallbacks(FinderFragment fragment, int position) {
            this.fragment = fragment;
            this.position = position;
        }

        @Override
        protected void onSuccess(String response) {
            AbstractAdapter adapter = fragment.createAdapter();
            // The index came from the long press and is checked against the adapter's current
            // count. For example, with 3 items left, position 5 removes nothing.
            if (position >= 0 && position < adapter.getCount()) {
                adapter.removeItem(position);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onFail(ApiResponse<String> response) {
            fragment.showErrorToast(response);
        }
    }

    /**
     * Result of binding the QQ account.
     */
    static final class BindQzoneCallbacks extends AbstractApiCallbacks<Object> {
        final FinderFragment fragment;

        BindQzoneCallbacks(FinderFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(Object response) {
            // Closes the loading dialog shown in handleActivityResult. The flag makes the next QQ
            // click open the invite screen, and the saved preference lets later onCreate calls
            // read "Binded".
            LoadingDialog.dismissLoading();
            fragment.qqBound = true;
            Variables.setBindQQStatus("Binded");
            Preferences.getInstance(AppContext.getContext()).saveBindQQ("Binded");
        }

        @Override
        protected void onFail(ApiResponse<Object> response) {
            LoadingDialog.dismissLoading();
            fragment.showErrorToast(response);
        }
    }

    /**
     * Result of binding the Sina Weibo account.
     */
    static final class BindSinaCallbacks extends AbstractApiCallbacks<Object> {
        final FinderFragment fragment;

        BindSinaCallbacks(FinderFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(Object response) {
            // Closes the loading dialog posted in handleActivityResult. The flag makes the next
            // Sina click open the invite screen, and the saved value is what onCreate reads later.
            LoadingDialog.dismissLoading();
            fragment.sinaBound = true;
            Variables.setBindSinaStatus("Binded");
            Preferences.getInstance(AppContext.getContext()).saveBindWeibo("Binded");
        }

        @Override
        protected void onFail(ApiResponse<Object> response) {
            LoadingDialog.dismissLoading();
            fragment.showErrorToast(response);
        }
    }

    /**
     * The Weibo SDK's sign-in: once authorised, the Sina login screen takes over.
     */
    static final class SinaAuthListener implements com.weibo.sdk.android.WeiboAuthListener {
        final FinderFragment fragment;

        SinaAuthListener(FinderFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onComplete(Bundle values) {
            // Set before launching login, so any later bind confirm skips the SDK step.
            fragment.sinaAuthorized = true;
            fragment.launchSinaLogin();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(com.weibo.sdk.android.WeiboException e) {
            // A Weibo SDK error shows the bind error toast. A cancel does nothing.
            Toaster.show(AppContext.getContext(), R.string.bind_err);
        }
    }
}
