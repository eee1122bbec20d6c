/*
 * Builds the settings screen: onCreateView finds each row, fills it from stored preferences and
 * the signed-in user, and registers this fragment as the click or checked-change listener for most
 * rows. Clicks are routed through onClick by view id. A click either opens another screen in a new
 * activity, shows a choice dialog, or starts a background task (cache clearing, logout, update
 * check). Switch changes go through onCheckedChanged, which writes a preference or sends a server
 * request. The private-message flag and the play mode live both in Preferences and in on-screen
 * text, so each change updates both, and onResume refreshes the invite badge and bound-account
 * indicators on every return.
 */
package me.papa.setting.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.SettingSyncRequest;
import me.papa.cache.PaImageCache;
import me.papa.controller.PlayListController;
import me.papa.copublisher.fragment.CoPublisherTemplateFragment;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.BindFragment;
import me.papa.fragment.CommonWebViewFragment;
import me.papa.fragment.InviteHolderFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.fragment.NearbyFragment;
import me.papa.fragment.PaBiShopFragment;
import me.papa.listener.PhotoPagerListener;
import me.papa.model.Meta;
import me.papa.model.PlayListMode;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.api.request.SettingPrivateMsgRequest;
import me.papa.task.BaseAsyncTask;
import me.papa.task.InitConstAndTemplateTask;
import me.papa.task.LogoutTask;
import me.papa.utils.DialogUtils;
import me.papa.utils.FileUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Updater;
import me.papa.utils.Utils;
import me.papa.widget.BindStateView;
import me.papa.widget.ClickableTextView;
import me.papa.widget.PaSwitchButton;
import me.papa.widget.dialog.PapaDialogBuilder;

/**
 * Implements both listener interfaces so one instance handles all row clicks and switch toggles,
 * telling them apart by view id.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static final String PAPA_SERVICE_RULES = "http://app.example/html/service.html"; // 服务条款
    public static final String PAPA_VERIFY_URL = "http://app.example/user/verify2/apply"; // 认证申请
	private BindStateView bindStateView;
	private ViewGroup inviteTipLayout;
	private TextView updateTipText, inviteTipText;
	private PaSwitchButton effectModeSwitch, messageSoundSwitch, likeSyncSwitch, handsetModeSwitch, highSpeedModeSwitch;
	private ViewGroup coPublishLayout, pabiLayout, certificationLayout, bindLayout, inviteLayout, nearbyLayout;
	private LinearLayout pushLayout, clearCacheLayout, blackListLayout, inboxMessageLayout, versionLayout, recommendAppLayout, feedbackLayout, rateAppLayout;
	private ViewGroup clearTemplateLayout;
	private TextView pabiCountText, privateMsgText, playModeText, versionLatestText, versionText, serviceRulesText;
	/**
	 * Kept as fields so a second tap while a task is still busy does not start another one; see
	 * the status checks in onClick.
	 */
	private LogoutTask logoutTask;
	private ClearCacheTask clearCacheTask;
	// 1: everyone may send private messages, 2: only followed users, 0: not set
	private int privateMsgFlag;
	private ClickableTextView currentVersionText;
	private PaSwitchButton cameraModeSwitch;
	private LinearLayout cameraLayout;
	

	/**
	 * Shows the label for the given mode; a null mode falls back to the stored preference, which
	 * is how onCreateView initialises the text. Any mode other than close or cycle, wifi included,
	 * shows the wifi label.
	 */
	private void setPlayModeText(PlayListMode mode) {
		if (null == mode) {
			mode = Preferences.getInstance().getPlayMode();
		}
		if (mode == PlayListMode.MODE_CLOSE) {
			playModeText.setText(R.string.setting_play_close);
		} else if (mode == PlayListMode.MODE_CYCLE) {
			playModeText.setText(R.string.setting_play_cycle);
		} else {
			playModeText.setText(R.string.setting_play_wifi);
		}

	}

	/**
	 * Sets the stored state before attaching the listener, so restoring a saved value does not run
	 * onCheckedChanged and trigger a save or a server request.
	 */
	private void bindSwitch(PaSwitchButton paSwitchButton, boolean isChecked) {
		paSwitchButton.setChecked(isChecked);
		paSwitchButton.setOnCheckedChangeListener(this);
	}


	/**
	 * Each navigate method checks getActivity() first because the fragment may be detached when
	 * the click arrives; the analytics event is only logged when navigation actually happens.
	 */
	private void navigateToCoPublish() {
		if (null != getActivity()) {
			FragmentUtils.navigateToInNewActivity(getActivity(), new CoPublisherTemplateFragment(), null);
			AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_co_publish");
		}
	}

	private void navigateToPabiShop() {
		if (null != getActivity()) {
			FragmentUtils.navigateToInNewActivity(getActivity(), new PaBiShopFragment(), null);
			AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_currency");
		}
	}

	/**
	 * Opens the verification page in the shared web view screen; the bundle keys are read by
	 * CommonWebViewFragment, here keeping the page title visible, reloading on resume and showing
	 * a share button.
	 */
	private void navigateToAccountCertification() {
        if (null != getActivity()) {
            Bundle bundle = new Bundle();
            bundle.putString("web_url", PAPA_VERIFY_URL);
            bundle.putBoolean("hide_web_title", false);
            bundle.putBoolean("resume_reload", true);
            bundle.putBoolean("show_share_button", true);
            FragmentUtils.navigateToInNewActivity(getActivity(), new CommonWebViewFragment(), bundle); 
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_account_certification");
        }
    }

	private void navigateToBind() {
		if (null != getActivity()) {
			FragmentUtils.navigateToInNewActivity(getActivity(), new BindFragment(), null);
			AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_binding");
		}
	}

	private void navigateToInvite() {
		if (null != getActivity()) {
			FragmentUtils.navigateToInNewActivity(getActivity(), new InviteHolderFragment(), null);
			AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_invite");
		}
	}

	/**
	 * Unlike most other navigations here, no click event is logged for nearby.
	 */
	private void navigateToNearby() {
		if (null != getActivity()) {
			FragmentUtils.navigateToInNewActivity(getActivity(), new NearbyFragment(), null);
		}
	}

	

	private void navigateToFeedback() {
		if (null != getActivity()) {		
			
			FragmentUtils.navigateToInNewActivity(getActivity(), new FeedBackFragment(), null);
		}
	}
	
	private void navigateToPushSetting() {
		if (null != getActivity()) {		
			
			FragmentUtils.navigateToInNewActivity(getActivity(), new PushSettingFragment(), null);	
			AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_setting_push");
		}
	}
	
    private void navigateToBlackList() {
        if (null != getActivity()) {

            FragmentUtils.navigateToInNewActivity(getActivity(), new BlackListFragment(), null);
        }
    }

    /**
     * Builds the recommendation page address with version and channel as one URL-encoded query
     * value; for example, version name 1.2 and channel x give "Android:1.2.x", encoded as
     * appVersion=Android%3A1.2.x.
     */
    private void navigateToRecommendApp() {
        if (null != getActivity()) {
            String recommendAppUrl = "";
            try {
                String versionStr = "Android:" + Utils.getVersionName() + "." + Utils.getChannel();
                recommendAppUrl = "http://app.example/app/recommend?appVersion=" + URLEncoder.encode(versionStr, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
            }
            Bundle bundle = new Bundle();
            bundle.putString("web_url", recommendAppUrl);
            bundle.putString("title", getString(R.string.recommend_app));
            bundle.putBoolean("hide_web_title", true);
            FragmentUtils.navigateToInNewActivity(getActivity(), new CommonWebViewFragment(), bundle);
        }
    }
	/**
	 * Offers the two private-message choices with the current flag preselected: flag 1 checks row
	 * 0, flag 2 checks row 1, and an unset flag (0) also starts on row 0.
	 */
	private void showInboxMessageDialog() {
		String[] listArray = new String[] { getString(R.string.allow_all_send_inbox_msg), getString(R.string.allow_my_following_send_inbox_msg)};
		int index = 0;
		if (privateMsgFlag == 1) {
			index = 0;
		} else if (privateMsgFlag == 2) {
			index = 1;
		} 
		PapaDialogBuilder papaDialogBuilder = new PapaDialogBuilder(getActivity()).setTitle(R.string.setting_inbox_message).setSingleChoiceItems(listArray,
				index, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
						    dialog.dismiss();
						    // The choice is sent to the server with perform(1); the label, the
						    // field and the stored preference change only in onSuccess, so a
						    // failed request leaves the previous setting shown.
						    new SettingPrivateMsgRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<Meta>() {
	                            @Override
	                            protected void onRequestFail(ApiResponse<Meta> response) {
	                                
	                               super.onRequestFail(response);
	                              
	                               
	                            }
	                            
	                            @Override
	                            protected void onSuccess(Meta meta) {
	                                privateMsgText.setText(getString(R.string.allow_all_send_inbox_msg));
	                                // The label may have been hidden in onCreateView when no flag
	                                // was stored, so it is made visible again.
	                                privateMsgText.setVisibility(View.VISIBLE);
	                                privateMsgFlag=1;
	                                Preferences.getInstance().savePrivateMsgFlag(privateMsgFlag);
	                            }
                                
                                @Override
                                public void onRequestStart() {
                                    
                                }
	                        }).perform(1);
							
							break;
						case 1:
						    dialog.dismiss();
						    // Same flow as row 0 but with value 2, the followed-users-only option.
						    new SettingPrivateMsgRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<Meta>() {
                                @Override
                                protected void onRequestFail(ApiResponse<Meta> response) {
                                    
                                   super.onRequestFail(response);
                                   
                                }
                                
                                @Override
                                protected void onSuccess(Meta meta) {
                                    privateMsgText.setText(getString(R.string.allow_my_following_send_inbox_msg));
                                    privateMsgText.setVisibility(View.VISIBLE);
                                    privateMsgFlag=2;
                                    Preferences.getInstance().savePrivateMsgFlag(privateMsgFlag);
                                }

                                @Override
                                public void onRequestStart() {
                                    
                                }
                                
                            }).perform(2);
							break;
						default:
							break;
						}
					}
				});
		// Tapping outside or pressing back closes the dialog without changing the setting.
		papaDialogBuilder.setCancelable(true);
		Dialog dialog = papaDialogBuilder.create();
		dialog.show();
	}

	/**
	 * The stored mode's getValue() is used directly as the checked row, so the enum values must
	 * match the list order built below: cycle, wifi, close.
	 */
	private void showPlayModeDialog() {
		int current = Preferences.getInstance().getPlayMode().getValue();
		String[] listArray = new String[] { getString(R.string.setting_play_cycle), getString(R.string.setting_play_wifi), getString(R.string.setting_play_close) };
		PapaDialogBuilder papaDialogBuilder = new PapaDialogBuilder(getActivity()).setTitle(R.string.setting_play_mode).setSingleChoiceItems(listArray, current,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Starts at wifi so an unexpected row index still yields a valid mode.
						PlayListMode mode = PlayListMode.MODE_WIFI;
						switch (which) {
						case 0:
							mode = PlayListMode.MODE_CYCLE;
							break;
						case 1:
							mode = PlayListMode.MODE_WIFI;
							break;
						case 2:
							mode = PlayListMode.MODE_CLOSE;
							break;
						default:
							break;
						}
						// The new mode is applied in three places: the label, the stored
						// preference and the play list controller, so playback follows the change
						// without reopening anything.
						setPlayModeText(mode);
						Preferences.getInstance().savePlayMode(mode);
						PlayListController.getInstance().setPlayListMode(mode);
					}
				});
		papaDialogBuilder.setCancelable(true);
		Dialog dialog = papaDialogBuilder.create();
		dialog.show();
	}

	/**
	 * Runs the init task to refresh server data behind a loading dialog; when it ends, Updater
	 * decides whether to offer a newer version. If it does not, the update flag becomes 2, the
	 * value onCreateView treats as up to date, and a toast shows the current version.
	 */
	private void checkUpdate() {
		InitConstAndTemplateTask task = new InitConstAndTemplateTask(getActivity()) {

			@Override
			protected void onPreExecute() {
				LoadingDialogFragment.newInstance(R.string.check_update_loading).showLoading(getFragmentManager(), getSimpleName());
			}

			@Override
			protected void onInitResult(Void result) {
				// Dismissed before the resumed check so the loading dialog is removed even when
				// nothing else is shown.
				LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
				// The result may arrive after the user has left the screen, in which case neither
				// the update dialog nor the toast is shown.
				if (isResumed()) {
					Updater updater = new Updater(SettingFragment.this.getActivity());
					if (updater.isShowUpdateDialog()) {
						updater.showUpdateDialog();
					} else {
						Variables.setMsgUpdate(2);
						showLatestVersionToast();
					}
				}
			}

			// forwards the untyped result to onInitResult
			@Override
			protected void onPostExecute(Void result) {
				onInitResult(result);
			}

		};
		task.execute(new Void[0]);
	}

	private void showLatestVersionToast() {
		// Joins version name, update version and channel with no separators between them.
		String version=String.format("%s%s%s", Utils.getVersionName(), Utils.getUpdateVersion(), Utils.getChannel());
		Toaster.toastLong(AppContext.getString(R.string.latest_version) + " (" + version + ")");
	}

    /**
     * Toggles between the in-app camera and the system camera, stored under USE_PAPACAMERA with
     * true as default. Switching to the system camera happens at once with a toast; switching back
     * to the in-app camera asks for confirmation, and cancelling leaves both the switch and the
     * preference unchanged.
     */
    private void showCameraModeDialog() {
    	
    	
    	boolean checked=Preferences.getInstance().getBoolean("USE_PAPACAMERA", true);
    	if (checked){
    		Toaster.toastLong(R.string.camera_system);
    		// The touch listener in onCreateView consumes the finger-up event, so the switch does
    		// not toggle by itself; its state is set here to match the new preference.
    		cameraModeSwitch.setChecked(!checked);
            Preferences.getInstance().putBoolean("USE_PAPACAMERA", !checked);
    		return;
    	}
    	
    	
        PapaDialogBuilder papaDialogBuilder = new PapaDialogBuilder(getActivity()).setTitle(R.string.js_alert_title).setMessage(R.string.camera_papa).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {                    	                      	
                        // checked is false on this path, so this turns the in-app camera back on.
                        cameraModeSwitch.setChecked(!checked);
                        Preferences.getInstance().putBoolean("USE_PAPACAMERA", !checked);
                        dialog.dismiss();
                    }
                });
        papaDialogBuilder.setCancelable(true);
        Dialog dialog = papaDialogBuilder.create();
        dialog.show();
    }

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		// Uses the standard action bar with the settings string as its title.
		return new StandardActionBar() {

			@Override
			public String getTitle() {
				return AppContext.getString(R.string.setting);
			}			

		};
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_setting;
	}

	@Override
	public boolean isEnableAnalytics() {
		return true;
	}

	/**
	 * Handles the switches wired through bindSwitch. Effect mode and message sound save at once,
	 * like sync goes through the server, high speed mode may ask for confirmation, and handset
	 * mode pauses and resumes playback around the change.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.setting_effect_mode:
			Preferences.getInstance().saveEffectMode(isChecked);
			break;
		case R.id.setting_message_sound:
			Preferences.getInstance().savePlayMessageSound(isChecked);
			break;

		case R.id.setting_like_sync:		    
		    // The new state is sent to the server. On failure the switch is flipped back with the
		    // listener detached, so the revert does not send another request; on success the
		    // preference is saved from the switch's state at that moment.
		    SettingSyncRequest settingSyncRequest = new SettingSyncRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<Meta>() {
                @Override
                protected void onRequestFail(ApiResponse<Meta> response) {
                    super.onRequestFail(response);
                    likeSyncSwitch.setOnCheckedChangeListener(null);
                    likeSyncSwitch.setChecked(!likeSyncSwitch.isChecked());
                    likeSyncSwitch.setOnCheckedChangeListener(SettingFragment.this);
                }

                @Override
                protected void onSuccess(Meta meta) {
					Preferences.getInstance().saveSyncLike(likeSyncSwitch.isChecked());
                }
            });
		    settingSyncRequest.perform(likeSyncSwitch.isChecked(),1);
			break;
		case R.id.setting_high_speed_mode:
			// Turning high speed on saves at once; turning it off opens a confirmation dialog, and
			// only its first listener saves false.
			if (isChecked) {
				Preferences.getInstance().saveHighSpeedRecordMode(true);
			} else {
                
                DialogUtils.showAlertDialog(getActivity(), R.string.setting_high_speed_mode_cancel, R.string.setting_high_speed_mode_cancel_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //保存false
                        Preferences.getInstance().saveHighSpeedRecordMode(false);
                    }
                    
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Flipping the switch back runs onCheckedChanged again with isChecked
                        // true, which also saves true.
                        highSpeedModeSwitch.setChecked(!highSpeedModeSwitch.isChecked());                    
                        Preferences.getInstance().saveHighSpeedRecordMode(true);
                        dialog.dismiss();
                    }
                    
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling flips the switch back too; the resulting checked-change call
                        // saves true.
                        highSpeedModeSwitch.setChecked(!highSpeedModeSwitch.isChecked());    
                    }
                    
                });
				
			}
			break;
		case R.id.setting_handset_mode:
			// Both playback states are read before stop() is called, so the decision to resume
			// reflects what was happening at the moment of the toggle. If something was playing,
			// it restarts one second after the new mode is saved.
			boolean isPlayedPost = mediaController.hasPlayedPost();
			boolean isContinue = mediaController.isPlaying();
			if (isPlayedPost) {				
				mediaController.stop();
			}
			Preferences.getInstance().saveHandsetMode(isChecked);
			if (isContinue) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mediaController.play();
					}
				}, 1000);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.co_publish:
			navigateToCoPublish();
			break;

		case R.id.hold_pabi:
			navigateToPabiShop();
			break;

		case R.id.setting_account_certification:
	        navigateToAccountCertification();
	        break;

		case R.id.self_bind:
			navigateToBind();
			break;

		case R.id.invite_layout:
			navigateToInvite();
			break;

		case R.id.nearby_layout:
			navigateToNearby();
			break;

		case R.id.setting_push:
			navigateToPushSetting();
			break;
			
		case R.id.setting_clear_cache:
			// A new task is created only when none exists or the last one has finished; a tap
			// while it runs just logs the click.
			if (clearCacheTask == null || clearCacheTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				clearCacheTask = new ClearCacheTask();
				clearCacheTask.originalExecute(new Void[] { });
			}
			AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_clean_cache");
			break;
		
		case R.id.setting_black_list:
            navigateToBlackList();
		    break;
		
		// This id belongs to the underlined service rules text, which opens the service terms
		// page, not the recommended-app screen.
		case R.id.webview_recommend_app:
            if (null != getActivity()) {
                Bundle bundle = new Bundle();
                bundle.putString("web_url", PAPA_SERVICE_RULES);
                bundle.putBoolean("hide_web_title", false);
                bundle.putBoolean("resume_reload", true);
                bundle.putBoolean("show_share_button", true);
                FragmentUtils.navigateToInNewActivity(getActivity(), new CommonWebViewFragment(), bundle); 
            }
            break;
            
		case R.id.logout:
			if (null != getActivity()) {			    

				// The loading dialog is shown even if a logout task is already running; that
				// task's completion dismisses it and finishes the activity.
				LoadingDialogFragment.newInstance(R.string.logout_loading).showLoading(getFragmentManager(), getSimpleName());
				// Unlike cache clearing, this allows a new task whenever the previous one is not
				// in the running state.
				if (logoutTask == null || logoutTask.getStatus() != AsyncTask.Status.RUNNING) {
					logoutTask = new LogoutTask(getActivity()) {
						@Override
						protected void onLogoutComplete() {			
							LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
							SettingFragment.this.getActivity().finish();

						}
					};
					logoutTask.originalExecute(new Void[] { });
				}
				AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_log_out");
			}
			
			break;

		case R.id.setting_inbox_message:
			showInboxMessageDialog();
			AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_setting_inbox");
			break;

		case R.id.setting_play_mode:
			showPlayModeDialog();
			break;
		case R.id.setting_feedback:
			navigateToFeedback();
			break;
        case R.id.setting_recommend_app:
            navigateToRecommendApp();
            break;
		case R.id.setting_rate_app:
			// Opens the store page for this package through a market: URI; if no app handles it,
			// startActivity throws and a short toast is shown instead.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
				startActivity(intent);
			} catch (Exception e) {
				Toaster.toastShort(R.string.no_market);
			}
			break;
		case R.id.setting_version:
			checkUpdate();
			AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_update");
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResource(), container, false);
		coPublishLayout = (ViewGroup) view.findViewById(R.id.co_publish);
		pabiLayout = (ViewGroup) view.findViewById(R.id.hold_pabi);
		pabiCountText = (TextView) pabiLayout.findViewById(R.id.count);
		// The balance is read from the signed-in user only when the view is created, not refreshed
		// on resume.
		long pabiCount = AuthHelper.getInstance().getSelf().getBalance();
		pabiCountText.setVisibility(View.VISIBLE);
		pabiCountText.setText(AppContext.getString(R.string.have_n_pabi, Utils.convertToPabiStr(pabiCount)));

		certificationLayout = (ViewGroup) view.findViewById(R.id.setting_account_certification);
		bindLayout = (ViewGroup) view.findViewById(R.id.self_bind);
		bindStateView = (BindStateView) view.findViewById(R.id.bind_state_view);
		inviteLayout = (ViewGroup) view.findViewById(R.id.invite_layout);
		
		inviteTipLayout = (ViewGroup)inviteLayout.findViewById(R.id.number_tip_layout);
		inviteTipText=(TextView)inviteLayout.findViewById(R.id.tip);
		
		nearbyLayout = (ViewGroup) view.findViewById(R.id.nearby_layout);
		pushLayout = (LinearLayout) view.findViewById(R.id.setting_push);
		clearCacheLayout = (LinearLayout) view.findViewById(R.id.setting_clear_cache);
		clearTemplateLayout = (ViewGroup) view.findViewById(R.id.setting_clear_template);
		blackListLayout = (LinearLayout) view.findViewById(R.id.setting_black_list);
		serviceRulesText = (TextView)view.findViewById(R.id.webview_recommend_app);
		// Underlines the service rules text so it reads as a link.
		serviceRulesText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		inboxMessageLayout = (LinearLayout) view.findViewById(R.id.setting_inbox_message);
		
		privateMsgText = (TextView) view.findViewById(R.id.setting_private_list_subname_name);
		playModeText = (TextView) view.findViewById(R.id.setting_play_mode_value);
		this.setPlayModeText(null);
		privateMsgFlag = Preferences.getInstance().getPrivateMsgFlag();		
		// Flag 1 or 2 shows the matching label; 0 hides it until a choice is saved, and any other
		// value leaves the layout's own text.
		if (privateMsgFlag == 1) {
			privateMsgText.setText(getString(R.string.allow_all_send_inbox_msg));
		} else if (privateMsgFlag == 2) {
			privateMsgText.setText(getString(R.string.allow_my_following_send_inbox_msg));
		}else if(privateMsgFlag==0){
		    privateMsgText.setVisibility(View.GONE);
		}
		feedbackLayout = (LinearLayout) view.findViewById(R.id.setting_feedback);

		

		// Each switch gets its stored value before bindSwitch attaches the listener.
		boolean define =Preferences.getInstance().getEffectMode();
		effectModeSwitch = (PaSwitchButton) view.findViewById(R.id.setting_effect_mode);
		bindSwitch(effectModeSwitch, define);

		boolean messageSound = Preferences.getInstance().getPlayMessageSound();
		messageSoundSwitch = (PaSwitchButton) view.findViewById(R.id.setting_message_sound);
		bindSwitch(messageSoundSwitch, messageSound);

		boolean handsetMode = Preferences.getInstance().getHandsetMode();		
		handsetModeSwitch = (PaSwitchButton) view.findViewById(R.id.setting_handset_mode);
		bindSwitch(handsetModeSwitch, handsetMode);


		boolean sync = Preferences.getInstance().getSyncLike();	
		likeSyncSwitch = (PaSwitchButton) view.findViewById(R.id.setting_like_sync);
		bindSwitch(likeSyncSwitch, sync);
		boolean highSpeedRecordMode = Preferences.getInstance().getHighSpeedRecordMode();
		highSpeedModeSwitch = (PaSwitchButton) view.findViewById(R.id.setting_high_speed_mode);
		bindSwitch(highSpeedModeSwitch, highSpeedRecordMode);

		// 切换系统相机和应用内相机
		cameraLayout = (LinearLayout) view.findViewById(R.id.setting_camera_layout);
		// The camera row is shown only on Gingerbread or later; cameraModeSwitch is assigned only
		// in that branch, and showCameraModeDialog is only called from the touch listener set
		// there.
		if (!Utils.hasGingerbread()){
		    cameraLayout.setVisibility(View.GONE);
		}
		else {
	    cameraLayout.setVisibility(View.VISIBLE);
	    
	            boolean use_papacamera =Preferences.getInstance().getBoolean("USE_PAPACAMERA", true);
	            cameraModeSwitch = (PaSwitchButton) view.findViewById(R.id.setting_camera_mode);
	            // Set with setChecked directly, not bindSwitch, so this switch has no
	            // checked-change listener; its changes go through the touch listener below.
	            cameraModeSwitch.setChecked(use_papacamera);
	            cameraModeSwitch.setOnClickListener(this);
	            cameraModeSwitch.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean Clicked = false;
						// Only the finger-up event starts the camera flow and is consumed; other
						// events return false.
						if (event.getAction() == MotionEvent.ACTION_UP) {	               
							showCameraModeDialog();
							Clicked = true;
						}
						return Clicked;						
					}
				});

		}
       
        recommendAppLayout = (LinearLayout) view.findViewById(R.id.setting_recommend_app);
        rateAppLayout = (LinearLayout) view.findViewById(R.id.setting_rate_app);		
		versionLayout = (LinearLayout) view.findViewById(R.id.setting_version);
		updateTipText = (TextView) view.findViewById(R.id.setting_update_tip);
		versionLatestText = (TextView) view.findViewById(R.id.setting_version_latest);
		versionText = (TextView) view.findViewById(R.id.setting_version_text);
		versionText.setText(AppContext.getString(R.string.setting_version, Utils.getVersionName()));

		coPublishLayout.setOnClickListener(this);
		pabiLayout.setOnClickListener(this);		
		certificationLayout.setOnClickListener(this);
		bindLayout.setOnClickListener(this);
		inviteLayout.setOnClickListener(this);
		nearbyLayout.setOnClickListener(this);
		pushLayout.setOnClickListener(this);
		clearCacheLayout.setOnClickListener(this);
		clearTemplateLayout.setOnClickListener(this);
		blackListLayout.setOnClickListener(this);
	    inboxMessageLayout.setOnClickListener(this);
		versionLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		recommendAppLayout.setOnClickListener(this);
		rateAppLayout.setOnClickListener(this);
		serviceRulesText.setOnClickListener(this);
		view.findViewById(R.id.setting_play_mode).setOnClickListener(this);
		view.findViewById(R.id.logout).setOnClickListener(this);

		// Users already marked as verified don't see the certification row.
		UserInfo userInfo = AuthHelper.getInstance().getCurrentUser();
		if(userInfo!=null){
			if(userInfo.getVerified() == true){
				certificationLayout.setVisibility(View.GONE);	
			}
		}
		// Update flag 2 means the latest version was confirmed (checkUpdate sets it), so the
		// version row is disabled and shows the latest label; any other value shows the update
		// hint and keeps the row tappable.
		if (Variables.getMsgUpdate() != 2) {
			updateTipText.setVisibility(View.VISIBLE);
			versionLatestText.setVisibility(View.GONE);
			versionLayout.setEnabled(true);
		} else {
			versionLayout.setEnabled(false);
			updateTipText.setVisibility(View.GONE);
			versionLatestText.setVisibility(View.VISIBLE);
		}
		
		currentVersionText = (ClickableTextView) view.findViewById(R.id.current_verson);
		// A double tap on the version text reveals the full version string, with name, update
		// version and channel joined without separators; single taps do nothing.
		currentVersionText.setPhotoPagerListener(new PhotoPagerListener(){

				@Override
				public void onPhotoDoubleClick() {
					String version=String.format("%s%s%s", Utils.getVersionName(), Utils.getUpdateVersion(), Utils.getChannel());
					currentVersionText.setText(getString(R.string.setting_other)+" ("+getString(R.string.current_version)+" "+ version+")");
				}

				@Override
				public void onPhotoSingleClick() {
					
				}
				
			});

		return view;
	}

	/**
	 * Clears the published audio cache, the audio folder, the app cache directory and the image
	 * cache in the background behind a loading dialog.
	 */
	public class ClearCacheTask extends BaseAsyncTask {

		protected Void doClearCache(Void... params) {
			String publishAudios = FileUtils.getCachePath() + File.separator + "audios";
			String imgCachePath = AppContext.getContext().getCacheDir().getPath();
			String audioFolderPath = FileUtils.getAudioFolderPath(AppContext.getContext());
			// Each step has its own try, so a failure in one directory still lets the remaining
			// ones be cleared.
			try {
				FileUtils.cleanDirectory(publishAudios);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				FileUtils.cleanDirectory(audioFolderPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				FileUtils.cleanDirectory(imgCachePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				PaImageCache.getInstance().fastClearCache();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs after the background work finishes; the done toast is shown whether or not some
		 * steps threw, since their exceptions were caught.
		 */
		protected void onCacheCleared(Void result) {
			LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
			Toaster.toastShort(R.string.clean_cache_done);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading dialog is tagged with this fragment's simple name, the same tag
			// onCacheCleared uses to dismiss it.
			LoadingDialogFragment.newInstance(R.string.setting_clear_message).showLoading(getFragmentManager(), getSimpleName());
		}

		// the untyped task callbacks forward to the typed helpers above
		@Override
		protected Object doInBackground(Object[] params) {
			return doClearCache((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onCacheCleared((Void) result);
		}
	}
	
	
	/**
	 * Refreshed here rather than in onCreateView so changes made on the invite or bind screens
	 * opened from this one show up on return.
	 */
	@Override
	public void onResume() {
		super.onResume();	
		// A positive count shows the badge with the number; zero or less clears the text and hides
		// the badge.
		if(Variables.getMsgCountSuggest()>0){
			inviteTipText.setText(String.valueOf(Variables.getMsgCountSuggest()));
		    inviteTipLayout.setVisibility(View.VISIBLE);
	    }
	    else{
	    	inviteTipText.setText("");
		    inviteTipLayout.setVisibility(View.GONE);
	    }
		
		// Each account counts as bound only when its status string equals "Binded".
		boolean isMobile = StringUtils.equals(Variables.getBindMobileStatus(), "Binded");
		boolean isWeibo = StringUtils.equals(Variables.getBindSinaStatus(), "Binded");
		boolean isQQ = StringUtils.equals(Variables.getBindQQStatus(), "Binded");
		boolean isWeChat = StringUtils.equals(Variables.getBindWechatStatus(), "Binded");
        bindStateView.setBindState(isMobile, isWeibo,isQQ,isWeChat);		
		}
	
	
}
