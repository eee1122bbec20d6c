/*
 * Routes a tapped push notification or a "smart jump" intent to the matching screen, either by
 * hosting a fragment through the inherited showFragment or by starting another activity and
 * finishing. onCreate and onNewIntent both feed handleIntent, which picks dispatchPush or
 * openGotoPage by the intent's action. dispatchPush handles a few push types itself and hands page
 * jumps to openGotoPage, which looks the page code up in GotoPageName and switches on it. Two
 * flags shared across these calls decide in finish whether HomeActivity is started after this
 * screen closes: backHomeExtra, taken from the intent, and returnHomeOnExit, set only on first
 * creation.
 */
package me.papa.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.album.fragment.AlbumDetailFragment;
import me.papa.analytics.AnalyticsManager;
import me.papa.channel.fragment.ChannelDetailFragment;
import me.papa.copublish.fragment.CoPublishCodeFragment;
import me.papa.copublisher.fragment.CoPublisherTemplateFragment;
import me.papa.fragment.ChannelSubscribedFragment;
import me.papa.fragment.CommonWebViewFragment;
import me.papa.fragment.FinderStarFragment;
import me.papa.fragment.FinderTopFragment;
import me.papa.fragment.FollowFragment;
import me.papa.fragment.FollowerFragment;
import me.papa.fragment.GiftHolderFragment;
import me.papa.fragment.GiftRankHolderFragment;
import me.papa.fragment.InviteHolderFragment;
import me.papa.fragment.MessageHolderFragment;
import me.papa.fragment.NearbyFragment;
import me.papa.fragment.PaBiShopFragment;
import me.papa.fragment.PlayHistoryFragment;
import me.papa.fragment.PlayListFragment;
import me.papa.home.activity.HomeActivity;
import me.papa.model.PushInfo;
import me.papa.profile.fragment.ProfileFragment;
import me.papa.push.GotoPageName;
import me.papa.push.PushType;
import me.papa.service.AuthHelper;
import me.papa.service.PushService;
import me.papa.setting.fragment.SettingFragment;
import me.papa.utils.GatherUtil;
import me.papa.utils.NumberUtils;
import me.papa.utils.StringUtils;

/**所有Push的消息跳转都被路由到这，由这里分发到其它的FragmentActivity
 *
 */
public class GotoPageFragmentActivity extends ArbitraryFragmentActivity {

    /**
     * Set by markReturnHome only when the intent arrived through onCreate; nothing in this class
     * clears it afterwards, so once set it stays true for later intents as well.
     */
    private boolean returnHomeOnExit = false;
    /**
     * Copied from the intent's extra_key_push_back_home on every delivery, forced to false for
     * smart jumps, and forwarded to target fragments in openGotoPage's bundle.
     */
    private boolean backHomeExtra = false;


    /**
     * newInstance is false when called from onCreate and true when called from onNewIntent.
     * Intents with any other action change nothing except backHomeExtra. Any exception from
     * dispatching, or from the click logging that follows it, is printed and ends the activity
     * through finish.
     */
    private void handleIntent(Intent intent, boolean newInstance) {
    	backHomeExtra = intent.getBooleanExtra("extra_key_push_back_home", false);
    	try {
    		if (StringUtils.equals("action_receive_push", intent.getAction())) {
                PushInfo pi = (PushInfo) intent.getSerializableExtra("push_info");
    			// Dispatch runs before logging, so the target screen has already been shown even
    			// if logging then throws.
    			dispatchPush(pi, newInstance);
    			logPushClick(pi);
    		} else if (StringUtils.equals("action_smart_jump", intent.getAction())) {
                PushInfo pi = (PushInfo) intent.getSerializableExtra("push_info");
                // Smart jumps never return home on exit, because clearing this flag makes the
                // first condition in finish false.
                backHomeExtra = false;
    			openGotoPage(pi, newInstance);
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		finish();
    	}
    }

    /**
     * Records a generic click count, then a channel-specific click log carrying the raw payload,
     * then an analytics event whose name ends with the push type. The push_channel value is
     * unboxed from an Integer; tags 1 and 2 select the two channel loggers, and any other tag
     * skips that step.
     */
    private void logPushClick(PushInfo pi) {
        GatherUtil.saveCountLog(302);
        int pushTag = (Integer) pi.getCustomData("push_channel");
        if (pushTag == 1) {
            GatherUtil.savePushClickLogBaidu((String) pi.getCustomData("Raw"));
        } else if (pushTag == 2) {
            GatherUtil.savePushClickLogGetui((String) pi.getCustomData("Raw"));
        }
        //统计点击Push事件
        AnalyticsManager.getAnalyticsLogger().logEvent("c_push_consume_"+ pi.getType());
    }

    /**
     * appmsg is split on '|'. The first part, compared case-insensitively with "u" or "p", selects
     * extra type 1 or 0, and the second part becomes the id. For example, "u|123" gives type 1 and
     * id "123", while a single part such as "42" sets no type and a null id. mode becomes the
     * holder's position: 0 from SendGift, 1 from GiftInbox and 2 from GiftRank.
     */
    private void openGiftPage(PushInfo pi,int mode) {
        String[] scheme = pi.getParam().getAppmsg().split("\\|");
        String filter = null;
        String userId;
        if (scheme.length == 1) { // User
            userId = scheme[0];
        } else { // [u/p]|userId
            userId = scheme[0];
            filter = scheme[1];
        }
        Bundle bundle = new Bundle();
        if ("u".equalsIgnoreCase(userId)) {
            bundle.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_TYPE", 1);
        } else if ("p".equalsIgnoreCase(userId)) {
            bundle.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_TYPE", 0);
        }

        bundle.putString("GiftFragment.ARGUMENTS_KEY_EXTRA_ID", filter);
        bundle.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_POSITION",mode);

        showFragment(new GiftHolderFragment(), bundle);
    }

    /**
     * An empty type returns without showing anything and without finishing. Following opens the
     * current user's follower list and FollowSuggest the invite screen, and both mark return-home.
     * GotoPage resets that push type's counter before delegating to openGotoPage. Any other type
     * shows nothing.
     */
    private void dispatchPush(PushInfo pi, boolean newInstance) {
    	String type = pi.getType();
    	if (TextUtils.isEmpty(type)) {
    		return;
    	}

    	if (StringUtils.equals(type, PushType.Following.getValue())) {
    		markReturnHome(newInstance);
    		Bundle bundle = new Bundle();
    		bundle.putString("me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID",
                AuthHelper.getInstance().getUserId());

    		showFragment(new FollowerFragment(), bundle);
    	} else if (StringUtils.equals(type, PushType.FollowSuggest.getValue())) {
    		markReturnHome(newInstance);
    		showFragment(new InviteHolderFragment(), null);
    	} else if (StringUtils.equals(type, PushType.GotoPage.getValue())) {
    		PushService.getInstance().clearPushCount(PushType.GotoPage.getValue());
        	openGotoPage(pi, newInstance);
    	}

    }

    /**
     * Only the first delivery, from onCreate, can arm return-home; a later intent reaching an
     * existing instance leaves the flag as it was.
     */
    private void markReturnHome(boolean newInstance) {
    	if (!newInstance) {
    		returnHomeOnExit = true;
    	}
    }

	/**
	 * apptitle is parsed to an int and matched against each GotoPageName value by a linear scan;
	 * an unknown code finishes immediately. Every matched case arms return-home first. Most cases
	 * follow three patterns. Pages that need login open LoginRegisterActivity and finish when the
	 * user is signed out. Pages that may already be hosted compare the inherited fragmentClassName
	 * with the target class and finish instead of showing a second copy. Cases that hand off to
	 * another activity finish right after starting it.
	 */
	private void openGotoPage(PushInfo pi, boolean newInstance) {

		int appTitle = NumberUtils.toInt(pi.getParam().getApptitle());
		GotoPageName foundItem = null;
		for(GotoPageName item : GotoPageName.values()) {
			if (item.getValue() == appTitle) {
				foundItem = item;
				break;
			}
		}
		if (foundItem == null) {
			finish();
		} else {
            Bundle bundle = new Bundle();
            // Every fragment that receives this bundle can see whether the launch came with the
            // back-home extra.
            bundle.putBoolean("extra_key_push_back_home", backHomeExtra);
			markReturnHome(newInstance);
			switch (foundItem) {
				case Nearby:
					if (AuthHelper.getInstance().isLogined()) {
						showFragment(new NearbyFragment(), bundle);
					} else {
						LoginRegisterActivity.showUp(GotoPageFragmentActivity.this);
						finish();
					}
					break;
				case TagTimeline:
					bundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TAG", pi.getParam().getAppmsg());
					showFragment(new ChannelDetailFragment(), bundle);
					break;
				case InviteFriends:
					if (AuthHelper.getInstance().isLogined()) {
						if (!StringUtils.equals(fragmentClassName, InviteHolderFragment.class.getName())) {
							showFragment(new InviteHolderFragment(), bundle);
						} else {
							finish();
						}
					} else {
						LoginRegisterActivity.showUp(GotoPageFragmentActivity.this);
						finish();
					}
					break;
				case UserRecommend:
					if (!StringUtils.equals(fragmentClassName, FinderStarFragment.class.getName())) {
                        bundle.putString("title", (String) pi.getCustomData("Title"));
						showFragment(new FinderStarFragment(), bundle);
					} else {
						finish();
					}
					break;
				case UserRank:
					if (!StringUtils.equals(fragmentClassName, FinderTopFragment.class.getName())) {
                        bundle.putString("title", (String) pi.getCustomData("Title"));
						showFragment(new FinderTopFragment(), bundle);
					} else {
						finish();
					}
					break;
                case Setting:
                    if (AuthHelper.getInstance().isLogined()) {
                        if (!StringUtils.equals(fragmentClassName, SettingFragment.class.getName())) {
                            showFragment(new SettingFragment(), null);
                        } else {
                            finish();
                        }
                    } else {
                        LoginRegisterActivity.showUp(GotoPageFragmentActivity.this);
                        finish();
                    }
                    break;
				case Following:
					if (AuthHelper.getInstance().isLogined()) {
						bundle.putString("me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID",
                            AuthHelper.getInstance().getUserId());
						showFragment(new FollowFragment(), bundle);
					} else {
						LoginRegisterActivity.showUp(GotoPageFragmentActivity.this);
						finish();
					}
					break;
				case Follower:
					if (AuthHelper.getInstance().isLogined()) {
						bundle.putString("me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID",
                            AuthHelper.getInstance().getUserId());
						showFragment(new FollowerFragment(), bundle);
					} else {
						LoginRegisterActivity.showUp(GotoPageFragmentActivity.this);
						finish();
					}
					break;
				case EmbedUrl:
					bundle.putString("web_url", pi.getParam().getAppmsg());
					bundle.putBoolean("show_share_button",true);
                    bundle.putBoolean("resume_reload",true);
					showFragment(new CommonWebViewFragment(), bundle);
					break;
				case HotFeed:
					bundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TAG", AppContext.getContext().getString(R.string.hot_recommend_tag));
					showFragment(new ChannelDetailFragment(), bundle);
					break;
                // appmsg is expected as "uri|title": "users/top|Best" gives title "Best" and URI
                // "users/top", and with no '|' the title is a single space. A null parameter or
                // message, or an empty message, finishes.
                case GeneralUserList:
                    if (pi != null && pi.getParam() != null && pi.getParam().getAppmsg() != null) {
                        String param = pi.getParam().getAppmsg();
                        if (TextUtils.isEmpty(param)) {
                            finish();
                            return;
                        }
                        //格式: uri|标题
                        String[] args = param.split("\\|");
                        String title;
                        if (args.length == 1) {
                            title = " ";
                        } else {
                            title = args[1];
                        }
                        bundle.putString("title", title);
                        bundle.putString("me.papa.FinderTopFragment.URI", args[0]);
                        showFragment(new FinderStarFragment(), bundle);
                    } else {
                        finish();
                    }
                    break;
                case SpecialTag:
                    bundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TAG", (String) pi.getCustomData("Tag"));
                    showFragment(new ChannelDetailFragment(), bundle);
                    break;
                case History:
                    if (AuthHelper.getInstance().isLogined()) {
                        showFragment(new PlayHistoryFragment(), null);
                    } else {
                        LoginRegisterActivity.showUp(GotoPageFragmentActivity.this);
                        finish();
                    }
                    break;
				case Playlist:
					showFragment(new PlayListFragment(), null);
					break;
                case TagSubscribe:
                    if (AuthHelper.getInstance().isLogined()) {
                        showFragment(new ChannelSubscribedFragment(), null);
                    } else {
                        LoginRegisterActivity.showUp(GotoPageFragmentActivity.this);
                        finish();
                    }
                    break;
                case MyFavorPosts:
                    if (AuthHelper.getInstance().isLogined()) {
                        bundle.putString("me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID",
                            AuthHelper.getInstance().getUserId());
                        bundle.putInt("me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_CURRENT_PAGE", 1);
                        showFragment(new ProfileFragment(), bundle);
                    } else {
                        LoginRegisterActivity.showUp(GotoPageFragmentActivity.this);
                        finish();
                    }
                    break;
                case ChargeItems:
                    if (AuthHelper.getInstance().isLogined()) {
                        showFragment(new PaBiShopFragment(), null);
                    } else {
                        LoginRegisterActivity.showUp(GotoPageFragmentActivity.this);
                        finish();
                    }
                    break;
                case SendGift:
                    // The gift cases need a non-null appmsg because openGiftPage splits it;
                    // without one the activity finishes.
                    if (pi != null && pi.getParam() != null && pi.getParam().getAppmsg() != null) {
                        openGiftPage(pi, 0);
                    } else {
                        finish();
                    }
                    break;

                case GiftInbox:
                    if (pi != null && pi.getParam() != null && pi.getParam().getAppmsg() != null) {
                        openGiftPage(pi, 1);
                    } else {
                        finish();
                    }
                    break;
                case GiftRank:
                    if (pi != null && pi.getParam() != null && pi.getParam().getAppmsg() != null) {
                        openGiftPage(pi, 2);
                    } else {
                        finish();
                    }
                    break;
                case GiftTotalReceiveRank:
                    // Both rank cases pass appmsg as the rank type and differ only in the pager
                    // position: 0 for received and 1 for sent.
                    bundle.putString("GiftRankHolderFragment.ARGUMENTS_KEY_EXTRA_RANK_TYPE",pi.getParam().getAppmsg());
                    bundle.putInt("pager_pager_position",0);
                    showFragment(new GiftRankHolderFragment(),bundle);
                    break;
                case GiftTotalSendRank:
                    bundle.putString("GiftRankHolderFragment.ARGUMENTS_KEY_EXTRA_RANK_TYPE",pi.getParam().getAppmsg());
                    bundle.putInt("pager_pager_position",1);
                    showFragment(new GiftRankHolderFragment(),bundle);
                    break;

                case CoPublisherTemplates:
                    showFragment(new CoPublisherTemplateFragment(),bundle);
                    break;
                case CoPublisherUserA:
                    //需要做登录操作
                    if (AuthHelper.getInstance().isLogined()) {
                        // Forwards the current intent unchanged; because onNewIntent calls
                        // setIntent, this is the latest delivery rather than the intent that
                        // created the activity. The activity finishes whether or not the user is
                        // signed in.
                        CoPublishActivity.show(this, getIntent());
                    } else {
                        LoginRegisterActivity.showUp(this);
                    }
                    finish();
                    break;
                case CoPublisherUserB:
                    // With a code in appmsg, the invitee flow opens in CoPublishActivity with that
                    // code and the invitee flag; without one, the code-entry fragment is hosted
                    // here instead.
                    if (pi.getParam() != null && !TextUtils.isEmpty(pi.getParam().getAppmsg())) {
                        Intent inviteeIntent = new Intent();
                        inviteeIntent.putExtra("me.papa.CoPublishCodeFragment.ARGUMENTS_KEY_EXTRA_CODE",pi.getParam().getAppmsg());
                        inviteeIntent.putExtra("CoPublishActivity.INTENT_EXTRA_INVITEE",true);
                        CoPublishActivity.show(this,inviteeIntent);
                        finish();
                    } else {
                        showFragment(new CoPublishCodeFragment(),bundle);
                    }


                    break;
                case CoPublisherDiscovery:
                    CopublishDiscoveryActivity.show(this);
                    finish();
                    break;
                // Message has no statements of its own and falls through to GiftMessage, so both
                // save message pager position 0, open NotificationActivity, and then finish in
                // every case.
                case Message:
                    //消息界面
                case GiftMessage:
                    if (AuthHelper.getInstance().isLogined()) {
                        Preferences.getInstance().saveMessagePagerPosition(0);
                        NotificationActivity.show(this, bundle);
                    } else {
                        LoginRegisterActivity.showUp(GotoPageFragmentActivity.this);
                    }
                    finish();
                    break;
                case PrivateMessage:
                    //私信界面
                    if (AuthHelper.getInstance().isLogined()) {
                        // Saves pager position 1, where the GiftMessage path saves 0, before
                        // hosting the message holder.
                        Preferences.getInstance().saveMessagePagerPosition(1);
                        showFragment(new MessageHolderFragment(), bundle);
                    } else {
                        LoginRegisterActivity.showUp(this);
                        finish();
                    }
                    break;
                case Profile:
                    bundle.putString("me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID", pi.getParam().getAppmsg());
                    showFragment(new ProfileFragment(), bundle);
                    break;
                //专辑
                case Album:
                    bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_ALBUM_ID",pi.getParam().getAppmsg());
                    showFragment(new AlbumDetailFragment(),bundle);
                    break;
				// A matched value with no case above also finishes.
				default:
					finish();
			}
		}

	}

	@Override
    public void finish() {
		super.finish();
		if (backHomeExtra && returnHomeOnExit && !Variables.getNeedLogOut()) {
			HomeActivity.show(this);
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        handleIntent(getIntent(),false);
        
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that getIntent, used by the CoPublisherUserA case, sees
		// this delivery.
		setIntent(intent);

		handleIntent(intent,true);
	}
      
}
