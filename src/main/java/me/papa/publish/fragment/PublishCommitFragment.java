/*
 * Runs the last publish screen. Here a recorded post (an image and audio held in a PendingPost)
 * gets a title, a caption with @-mentions, tags and sync choices before PendingPostService
 * receives it. onCreate resolves the PendingPost from the arguments. onCreateView binds the views,
 * loads the image, restores the draft text and draws the tags. onResume reloads the sync flags.
 * Mentions live as PublisherAtTextSpan spans in submitEditText and are mirrored by atInfoMap;
 * prepareSubmit serializes the map, and buildCaption turns the spans into id tokens. The tag
 * editor, the mention selector and Sina authorization report back through onActivityResult by
 * request code.
 */
package me.papa.publish.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sina.weibo.sdk.a.c;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.PublishActivity;
import me.papa.activity.PublishSelectActivity;
import me.papa.adapter.row.BaseRowAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.enumeration.PublishType;
import me.papa.enumeration.SyncType;
import me.papa.filter.PaPaAudioFilter;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.BindFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.home.activity.HomeActivity;
import me.papa.home.fragment.TimelineFragment;
import me.papa.listener.InputListener;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.login.fragment.SinaAuthorizeWebViewFragment;
import me.papa.login.request.BindSinaRequest;
import me.papa.login.utils.SinaAccount;
import me.papa.utils.ThirdPartyShareUtil;
import me.papa.model.ApiConstants;
import me.papa.model.AtInfo;
import me.papa.model.NeverBound;
import me.papa.model.UserInfo;
import me.papa.pendingpost.PendingPost;
import me.papa.publish.widget.PublishPreviewDialog;
import me.papa.service.PendingPostService;
import me.papa.store.UserStore;
import me.papa.task.BaseAsyncTask;
import me.papa.task.ShowLocalImageTask;
import me.papa.utils.CaptionUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.DialogUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.NetworkUtil;
import me.papa.utils.NumberUtils;
import me.papa.utils.SendReport;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.FlowLayout;
import me.papa.widget.PublisherAtTextSpan;
import me.papa.widget.SpannableEditText;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.image.PaImageView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 标题、标注和分享沙
 */
public class PublishCommitFragment extends BaseFragment implements InputListener, OnInterceptKeyListener{

    /**
     * Assigned only when the action bar builds its right-hand view, so it can still be null before
     * that; submit checks it before disabling.
     */
    ActionbarButton composeButton;
    private EditText titleEditText;
    private TextView countView;
    private ViewGroup imageLayout;
    private PaImageView photoView;
    private FrameLayout photoMask;
    private ViewGroup replayLayout;
    private TextView replayDurationView;
    private SeekBar seekBar;
    private SpannableEditText submitEditText;
    private ImageButton backButton;
    private ThirdPartyShareUtil shareUtil;

    /**
     * Set in onCreate either from a PendingPost passed as an argument or by looking up a String
     * key. prepareSubmit copies all screen input into it, and submit, saveDraft and showPreview
     * all work on it.
     */
    private PendingPost pendingPost;
    /**
     * Key of an earlier stored draft. prepareSubmit removes that draft, but only after its length
     * checks pass.
     */
    private String draftPendingPostKey;
    /**
     * The only state written by onSaveInstanceState. cancelPublish uses it to remove the stored
     * post when pendingPost itself is null.
     */
    private String pendingPostKey;
    private String imageFilePath;
    /**
     * Stays null until the image load started in loadImage calls back. showPreview passes whatever
     * value it holds at that moment.
     */
    private Bitmap previewBitmap;
    /**
     * The stored preview path, falling back to the raw recording. resetOfflineAudioFilter switches
     * it back to the raw file.
     */
    private String previewAudioPath;
    private long audioDuration;
    private String accessToken;

    private ImageView sinaSyncIcon;
    private ImageView wechatSyncIcon;
    private TextView atSomeoneView;

    private PublishPreviewDialog previewDialog;


    /**
     * Number of mention spans last counted by updateAtSpans. openAtSelector passes it to the
     * selector screen.
     */
    private int selectedAtCount;
    /**
     * Becomes true once an SSO attempt is cancelled. After that, the next bind attempt in
     * toggleSinaSync goes through the web view instead.
     */
    private boolean sinaAuthCancelled;

    public static final String INTENT_EXTRA_IMAGE_PATH = "PublishCommitFragment.INTENT_EXTRA_IMAGE_PATH";
    public static final String INTENT_EXTRA_IMAGE_FILTER_NAME = "PublishCommitFragment.INTENT_EXTRA_IMAGE_FILTER_NAME";
    public static final String INTENT_EXTRA_MUSIC_INFO = "PublishCommitFragment.INTENT_EXTRA_MUSIC_INFO";
    public static final String INTENT_EXTRA_NEED_RECODE_SPEEX = "PublishCommitFragment.INTENT_EXTRA_NEED_RECODE_SPEEX";
    public static final String INTENT_EXTRA_CO_PUBLISH = "PublishCommitFragment.INTENT_EXTRA_CO_PUBLISH";
    public static final String INTENT_EXTRA_CO_PUBLISH_DRAFTS = "PublishCommitFragment.INTENT_EXTRA_CO_PUBLISH_DRAFTS";
    public static final String INTENT_EXTRA_PENDING_POST = "PublishCommitFragment.INTENT_EXTRA_PENDING_POST";
    public static final String INTENT_EXTRA_PENDING_POST_FROM_DRAFT = "PublishCommitFragment.INTENT_EXTRA_PENDING_POST_FROM_DRAFT";
    public static final String INTENT_EXTRA_PENDING_POST_TAGS = "PublishCommitFragment.INTENT_EXTRA_PENDING_POST_TAGS";
    public static final String INTENT_EXTRA_PENDING_FROM_AUDIO_PIC = "PublishCommitFragment.INTENT_EXTRA_PENDING_FROM_AUDIO_PIC";
    public static final String INTENT_EXTRA_DRAFT_PENDING_POST_KEY = "PublishCommitFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY";
    public static final String INTENT_EXTRA_AT_JSON = "PublishCommitFragment.INTENT_EXTRA_AT_JSON";
    public static final String INTENT_EXTRA_FROM_COMMIT = "INTENT_EXTRA_FROM_COMMIT";
    public static final String MAGIC_AUDIO_ID = "MAGIC_AUDIO_ID";
    private Dialog optionsDialog;
    private boolean fromDraft;
    private boolean needTranscode;
    private boolean fromAudioPic;
    private boolean firstLoad = true;
    /**
     * Keyed by user id, so picking the same user twice keeps one entry. Every path that adds
     * entries stops at maxAtCount.
     */
    private HashMap<String, AtInfo> atInfoMap = new HashMap<String, AtInfo>();//需要传给服务器的内容

    private FlowLayout tagLayout;
    /**
     * Holds tag strings. It is replaced from the draft in restoreDraft and by the tag editor
     * result (request 67), and read by refreshTags, openTagEditor, onComposeClick and
     * prepareSubmit.
     */
    private JSONArray tags = new JSONArray();
    private boolean tagGuideShown;

    private View tagDetailBackground;
    private View addTagsView;

    /**
     * Default limit for mentions. onCreate replaces it with the server value when ApiConstants is
     * available.
     */
    private int maxAtCount = 20;

    /**
     * A new authorizer is built for each SSO attempt. onActivityResult forwards the SSO result to
     * it, or falls back to the web view when it is null.
     */
    public com.sina.weibo.sdk.a.a.a_2 sinaAuthorizer;
    private com.sina.weibo.sdk.a.a_2 sinaAuthInfo;

    /**
     * Starting values only. loadSyncStates overwrites them on every onResume from the bind status
     * and the stored preferences.
     */
    private boolean syncSina = true;
    private boolean syncWechat = false;

    /**
     * When WeChat is bound, flips syncWechat and its icon. When it is unbound or expired, offers a
     * dialog that opens BindFragment in a new activity. Any other status value does nothing.
     */
    private void toggleWechatSync(){
        if (StringUtils.equals(Variables.getBindWechatStatus(), "Binded")) {
            if (syncWechat) {
                deselectWechatSync();
            } else {
                selectWechatSync();
            }
        } else if (StringUtils.equals(Variables.getBindWechatStatus(), "UnBind") ||
                StringUtils.equals(Variables.getBindWechatStatus(), "Expired")) {
            new PapaDialogBuilder(getActivity())
                    .setTitle(R.string.bind_dialog_wechat_title)
                    .setMessage(R.string.bind_dialog_message)
                    .setPositiveButton(R.string.bind_dialog_positive_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog can outlive the fragment's attachment, so the activity is
                            // checked before navigating.
                            if (getActivity() != null)
                                FragmentUtils.navigateToInNewActivity(getActivity(), new BindFragment(), null);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * When Sina is bound, flips syncSina. When it is unbound or expired, shows a bind dialog whose
     * positive button starts authorization. The binding then finishes asynchronously in
     * BindSinaCallback, which turns sync on.
     */
    private void toggleSinaSync() {
        if (StringUtils.equals(Variables.getBindSinaStatus(), "Binded")) {
            if (syncSina) {
                deselectSinaSync();
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_share_sina");
            } else {
                selectSinaSync();
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_share_cancelsina");
            }
        } else if (StringUtils.equals(Variables.getBindSinaStatus(), "UnBind") ||
                StringUtils.equals(Variables.getBindSinaStatus(), "Expired")) {
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_share_sina");
            new PapaDialogBuilder(getActivity())
                    .setTitle(R.string.bind_dialog_sina_title)
                    .setMessage(R.string.bind_dialog_message)
                    .setPositiveButton(R.string.bind_dialog_positive_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The offline check only blocks when the fragment is still attached;
                            // in that case the user sees a network toast and no authorization
                            // starts.
                            if (getActivity() != null && !NetworkUtil.hasConnection()) {
                                Toaster.toastLong(R.string.error_network_unknown);
                                return;
                            }
                            if (sinaAuthCancelled) {
                                //使用webview授权
                                authorizeSinaWebView();
                            } else {
                                //使用sso授权
                                sinaAuthorizer = new com.sina.weibo.sdk.a.a.a_2(getActivity(), sinaAuthInfo);
                                sinaAuthorizer.authorize(new WeiboAuthListener());
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * Receives the SSO result. On success with a non-empty token, it stores the token locally
     * through SinaAccount and then binds it on the server with BindSinaRequest. The other two
     * callbacks decide when the web view flow takes over.
     */
    private class WeiboAuthListener implements c {

        @Override
        public void onComplete(Bundle values) {
            accessToken = values.getString("access_token");
            String expiresIn = values.getString("expires_in");
            String uid = values.getString("uid");

            // An empty token ends the flow silently: nothing is stored, bound or shown.
            if (!TextUtils.isEmpty(accessToken)) {
                Long expires = NumberUtils.toLong(expiresIn);
                SinaAccount.store(accessToken, null, expires);
                new BindSinaRequest(PublishCommitFragment.this, new BindSinaCallback()).perform(accessToken, uid);
            }
        }

        @Override
        public void onCancel() {
            sinaAuthCancelled = true;
        }

        @Override
        public void onWeiboException(com.sina.weibo.sdk.b.c e) {
            Toaster.toastLong(R.string.bind_weibosdk_err);
            SendReport.loginErrReport(e);
            authorizeSinaWebView();
        }
    }

    /**
     * Shared by the SSO path and the web view path (request 103). On success it records the
     * binding in UserStore and Variables and selects Sina sync. Start and finish show and hide one
     * loading dialog.
     */
    private class BindSinaCallback extends AbstractApiCallbacks<NeverBound> {

        @Override
        protected void onRequestFail(ApiResponse<NeverBound> response) {
            onBindError(response);
            super.onRequestFail(response);
        }

        @Override
        protected void onSuccess(NeverBound resNeverBound) {
            UserStore.setBindSinaWeibo(true);
            // Marks the profile for reload, since the binding changes what it shows.
            Variables.setReloadProfile();
            selectSinaSync();
            Variables.setBindSinaStatus("Binded");
        }

        @Override
        public void onRequestFinished() {
            super.onRequestFinished();

            //清除WebView Cookie
            CookieSyncManager.createInstance(getActivity());
            CookieManager.getInstance().removeAllCookie();
            // Uses the same getSimpleName() tag that onRequestStart used to show the dialog, so
            // the right instance is dismissed.
            LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
        }

        @Override
        public void onRequestStart() {
            super.onRequestStart();
            // Shown through uiHandler and allowing state loss, so it does not fail if the fragment
            // state has already been saved.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingDialogFragment
                            .newInstance(R.string.bind_loading)
                            .showLoadingAllowingStateLoss(getFragmentManager(), getSimpleName());
                }

            });
        }

    }

    /**
     * Opens SinaAuthorizeWebViewFragment in a new activity with the authorize URL. The token and
     * uid come back in onActivityResult under request code 103, which sends them to
     * BindSinaRequest.
     */
    private void authorizeSinaWebView(){
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putString("BaseAuthorizeWebViewFragment.ARGUMENT_URL", SinaAccount.getSinaAuthorizeUrl());
                FragmentUtils.navigateToInNewActivityForResult(PublishCommitFragment.this, new SinaAuthorizeWebViewFragment(), args, 103);
            }
        });
    }

    /**
     * The select and deselect helpers keep each flag and its icon in step. prepareSubmit copies
     * the flags into the post, and submit saves them as next time's defaults.
     */
    private void selectSinaSync() {
        syncSina = true;
        sinaSyncIcon.setImageResource(R.drawable.publish_sync_sina_select);
    }

    private void deselectSinaSync() {
        syncSina = false;
        sinaSyncIcon.setImageResource(R.drawable.publish_sync_sina);
    }

    private void selectWechatSync(){
        syncWechat = true;
        wechatSyncIcon.setImageResource(R.drawable.publish_sync_wechat);
    }

    private void deselectWechatSync(){
        syncWechat = false;
        wechatSyncIcon.setImageResource(R.drawable.publish_sync_wechat_selected);
    }

    /**
     * Rebuilds atInfoMap from the spans currently in the editor after each ordinary edit, so
     * deleting a mention's text also drops its entry. Example: with three spans and maxAtCount 2,
     * two ids are added, the third check finds size 2, a toast shows and the method returns.
     * selectedAtCount still reads 3.
     */
    private void updateAtSpans(int start, int before, int count){
        Editable editable = submitEditText.getText();
        PublisherAtTextSpan[] atSpans = editable.getSpans(0, editable.length(), PublisherAtTextSpan.class);
        if(atSpans != null && atSpans.length > 0){
            selectedAtCount = atSpans.length;
            atInfoMap.clear();
        	for(PublisherAtTextSpan atSpan: atSpans){
                AtInfo atInfo = (AtInfo) atSpan.getTag();
        		// The limit is checked before each put, so the map never holds more than
        		// maxAtCount ids.
        		if(atInfoMap.size() >= maxAtCount){
	        		Toaster.toast(AppContext.getString(R.string.at_count_limit, maxAtCount), Toast.LENGTH_SHORT);
	        		return;
        		}
        		atInfoMap.put(atInfo.getId(), atInfo);
        	}

        } else {
            selectedAtCount = 0;
            atInfoMap.clear();
        }
    }

    /**
     * 草稿使用离线声音时重置成原音
     * @param postKey 草稿的key
     */
    private void resetOfflineAudioFilter(final String postKey){
        // The stored copy is loaded off the UI thread only to decide whether a reset is needed. A
        // non-empty filter name that PaPaAudioFilter does not treat as online triggers it. The
        // reset itself is applied on the UI thread to the in-memory pendingPost, not to the loaded
        // copy.
        new BaseAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean changed = false;
                PendingPost pending = PendingPostService.getPendingPost(postKey);
                if(pending == null){
                    return changed;
                }
                String audioFilterName = pending.getAudioFilterName();
                if(!TextUtils.isEmpty(audioFilterName) && !PaPaAudioFilter.isOnlineAudioFilter(audioFilterName)){
                        //重置成原音
                        changed = true;
                }
                return changed;
            }

            @Override
            protected void onPostExecute(Boolean changed) {
                if(changed){
                    // Clean up the online audio filter data
                    pendingPost.setMagicAudioInfo(null);
                    pendingPost.setAudioId(null);
                    pendingPost.setMagicAudioUrl(null);

                    // Set offline audio filter data to null
                    pendingPost.setAudioFilterInfo(null);
                    // Both the post and the previewAudioPath field point back to the raw
                    // recording, so a later preview plays the unfiltered audio.
                    pendingPost.setPreviewAudioPath(pendingPost.getRawAudioFilePath());
                    previewAudioPath = pendingPost.getRawAudioFilePath();
                    pendingPost.setAudioFilterName(PaPaAudioFilter.AudioFilterName.Original.getValue());
                    // The reset post is saved again as a draft at once, so the stored draft no
                    // longer names the offline filter.
                    pendingPost.setStatus(PendingPost.Status.STATUS_DRAFT.getValue());
                    PendingPostService.saveDraft(pendingPost);
                    Toaster.toastShort(R.string.audio_filter_offline);
                }
            }
        }.execute();
    }

    /**
     * Adds spans for users returned by the mention selector. When the character just before the
     * cursor is '@', it is deleted first; for example, "hi @" with the cursor at 4 becomes "hi ".
     * Each span shows "@" plus the nickname, or the name if there is no nickname. Adding stops
     * once the map reaches maxAtCount.
     */
    private void addAtInfos(List<AtInfo> atInfos){
        if(submitEditText == null || CollectionUtils.isEmpty(atInfos)){
            return;
        }

        // Remove the @
        Editable editable = submitEditText.getText();
        if(!TextUtils.isEmpty(editable) && submitEditText.getSelectionEnd() > 0
                && editable.charAt(submitEditText.getSelectionEnd() - 1) == '@'){
            editable.delete(submitEditText.getSelectionEnd() - 1, submitEditText.getSelectionEnd());
        }

        for(AtInfo atInfo: atInfos){
        	if(atInfoMap.size() >= maxAtCount){
        		Toaster.toast(AppContext.getString(R.string.at_count_limit, maxAtCount), Toast.LENGTH_SHORT);
        		break;
            }
        	String atText = "@" + (TextUtils.isEmpty(atInfo.getNickname()) ? atInfo.getName() : atInfo.getNickname());
            submitEditText.addSpan(atText, atInfo);
            atInfoMap.put(atInfo.getId(), atInfo);
        }
        // Focus and keyboard go back to the caption so the user can keep typing after the new
        // mentions.
        submitEditText.requestFocus();
        showKeyboard();
    }

    /**
     * A post opened from a draft has no earlier publish step in the back stack, so it reopens
     * PublishActivity in PrepareImage mode with the post and finishes this activity. Otherwise,
     * normal back navigation returns to the previous step.
     */
    private void reEdit() {
        if (getActivity() == null) {
            return;
        }
        if (fromDraft) {
            //草稿进入，返回重新发布
            Bundle extra = new Bundle();
            extra.putBoolean(INTENT_EXTRA_FROM_COMMIT, true);
            extra.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.PrepareImage.getValue());
            extra.putSerializable(INTENT_EXTRA_PENDING_POST, pendingPost);
            Intent intent = new Intent();
            intent.putExtras(extra);
            PublishActivity.show(getActivity(), intent, 0);
            getActivity().finish();
        } else {
            getActivity().onBackPressed();
        }
    }

    private void saveDraft() {
        if (getActivity() == null) {
            return;
        }

        // If prepareSubmit refuses (no post, or text over 800 characters), nothing is stored and
        // no cancel broadcast is sent.
        if (prepareSubmit()) {
            PendingPostService.saveDraft(pendingPost);

            Toaster.toastShort(R.string.save_draft_success);
            LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("me.papa.PublishActivity.ACTION_PUBLISH_CANCEL"));
        }
    }

    /**
     * A post that was not opened from a draft is deleted, by object or by key. Drafts stay in the
     * store. The cancel broadcast is sent in every case.
     */
    private void cancelPublish(){
        if (!fromDraft) {
            if (pendingPost != null) {
                PendingPostService.remove(pendingPost);
            } else if (!TextUtils.isEmpty(pendingPostKey)) {
                PendingPostService.remove(pendingPostKey);
            }
        }

        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("me.papa.PublishActivity.ACTION_PUBLISH_CANCEL"));
    }

    private void restoreDraft() {
        // The stored tags are read into the tags field here; onCreateView calls refreshTags
        // afterwards to draw them.
        String tagJson = pendingPost.getTagJsonString();
        if (!TextUtils.isEmpty(tagJson)) {
            try {
                tags = CaptionUtil.getTagJsonArray(tagJson);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        //先从移植过来的`atMap`中取数据
        if (!TextUtils.isEmpty(pendingPost.getAtMap())) {
            // When the atMap value is present, it overwrites atJsonString before any mention
            // parsing below.
            pendingPost.setAtJsonString(pendingPost.getAtMap());
        }

        //草稿的时候重新拼装发布文字
        if (fromDraft) {
            String atJson = pendingPost.getAtJsonString();
            if (!TextUtils.isEmpty(atJson)) {
                List<AtInfo> atInfos = AtInfo.loadserializedList(atJson);
                if (!CollectionUtils.isEmpty(atInfos)) {
                    for (AtInfo atInfo : atInfos) {
                        if (atInfoMap.size() >= maxAtCount) {
                            Toaster.toast(AppContext.getString(R.string.at_count_limit, maxAtCount), Toast.LENGTH_SHORT);
                            break;
                        }
                        String atText = "@" + (TextUtils.isEmpty(atInfo.getNickname()) ? atInfo.getName() : atInfo.getNickname());
                        submitEditText.addSpan(atText, atInfo);
                        atInfoMap.put(atInfo.getId(), atInfo);
                    }
                }
            }
        }

        if (firstLoad) {
            firstLoad = false;
        }

        // For drafts, the stored caption tokens are turned back into spans from the same
        // atJsonString.
        if(fromDraft){
            restoreAtSpans();
        }

        // The saved title is restored with the cursor placed at its end.
        if (pendingPost != null) {
            String title = pendingPost.getTitle();
            if (!TextUtils.isEmpty(title)) {
                titleEditText.setText(title);
                titleEditText.setSelection(title.length());
            }
        }
    }

    /**
     * 解析at信息的json
     */
    private ArrayList<AtInfo> parseAtInfos(String atJson) {
        // Jackson reads the JSON as a List of AtInfo. On any parse or IO error the stack trace is
        // printed and the empty list created first is returned, so callers never get null.
        ArrayList<AtInfo> atInfos = new ArrayList<AtInfo>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            atInfos = mapper.readValue(atJson,
                    mapper.getTypeFactory().constructCollectionType(List.class, AtInfo.class));
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return atInfos;
    }

    /**
     * 恢复PendingPost中的at信息
     */
    private void restoreAtSpans() {
        // Turns the stored caption's id tokens back into display spans. For a token such as
        // {@_h:42}, substring(5, length - 1) skips the five leading characters and the closing
        // brace and yields "42". That id is then matched case-insensitively against the parsed
        // AtInfo list.
        if(pendingPost == null){
            return;
        }

        String caption = pendingPost.getCaption();
        String atJson = pendingPost.getAtJsonString();

        if(TextUtils.isEmpty(caption) || TextUtils.isEmpty(atJson)){
            //无标注，光标移到末尾
            if(!TextUtils.isEmpty(submitEditText.getText())) {
                submitEditText.setSelection(submitEditText.getText().length());
            }
            return;
        }

        ArrayList<AtInfo> atInfoArray = parseAtInfos(atJson);

        // The editor text is replaced by the stored caption, and every later match runs on this
        // editable.
        submitEditText.setText(caption);
        Matcher matcher = Utils.AT_PATTERN.matcher(submitEditText.getText());
        int from = 0;
        // The matcher is reset against the current text on each pass because replaceSpan changes
        // the length. Example: {@_h:42} (8 chars) at index 3 replaced by "@Ann" (4 chars) moves
        // the next search start to 7.
        while(matcher.reset(submitEditText.getText()).find(from)){
            String item = matcher.group();
            String userId = item.substring(5, item.length() - 1);//{@_[h|s|t|r]:id}
            AtInfo atInfo = null;
            //找到对应的AtInfo
            int start = matcher.start();
            // If no AtInfo matches, the search continues from the token's end and the token stays
            // as plain text.
            from = matcher.end();
            for(AtInfo info: atInfoArray){
                if(!StringUtils.equalsIgnoreCase(userId, info.getId())){
                    continue;
                }

                atInfo = info;
                // When the limit is reached, atInfo is already set, so the span is still drawn
                // even though the id is not added to the map.
                if(atInfoMap.size() >= maxAtCount){
                    Toaster.toast(AppContext.getString(R.string.at_count_limit, maxAtCount), Toast.LENGTH_SHORT);
                    break;
                }

                atInfoMap.put(info.getId(), info);
                break;
            }

            if(atInfo != null){
                String atText = "@" + (TextUtils.isEmpty(atInfo.getNickname()) ? atInfo.getName() : atInfo.getNickname());
                submitEditText.replaceSpan(atText, start, start + item.length(), atInfo);
                from = start + atText.length();
            }
        }

        submitEditText.setSelection(submitEditText.getText().length());
    }

	/**
	 * Back-key presses arrive here from the host. They are passed to onBackPressed, which always
	 * returns true, so the activity never handles back on its own.
	 */
	@Override
	public boolean isInterceptKey(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return onBackPressed();
            }
        }
		return false;
	}

    /**
     * Called by SpannableEditText through InputListener. The selector's picks return as request 68
     * and reach addAtInfos.
     */
    @Override
    public void onAtInput() {
    	openAtSelector();
    }

    /**
     * Every ordinary edit re-syncs atInfoMap with the spans still present.
     */
    @Override
    public void onNormalInput(int start, int before, int count) {
        updateAtSpans(start, before, count);
    }

    protected boolean needsActionBar() {
        return true;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // The right-hand view holds the publish button. Its clicks go to onClick and from there to
        // onComposeClick.
        return new StandardActionBar() {
            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup root) {
                View actionbarView = inflater.inflate(R.layout.actionbar_text, root);

                composeButton = (ActionbarButton) actionbarView.findViewById(R.id.actionbar_compose);
                composeButton.setText(R.string.publish);
                composeButton.setEnabled(true);
                composeButton.setOnClickListener(PublishCommitFragment.this);

                return actionbarView;
            }

            @Override
            public String getTitle() {
                return AppContext.getString(R.string.publish_papa);
            }
        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_publish_commit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Share settings are loaded before any view exists.
        shareUtil = new ThirdPartyShareUtil(getActivity());
        shareUtil.loadSettings();
        ApiConstants apiConstants = ApiConstants.getApiConstants();
        if (apiConstants != null) {
            maxAtCount = apiConstants.getPost_max_at_count();
        }

        sinaAuthInfo = new com.sina.weibo.sdk.a.a_2(getActivity(), "YOUR_SINA_APP_KEY", "http://app.example/user/connect/sina/token", "all,invitation_write");

        if (getArguments() != null) {
            draftPendingPostKey = getArguments().getString(INTENT_EXTRA_DRAFT_PENDING_POST_KEY);
            needTranscode = getArguments().getBoolean(INTENT_EXTRA_NEED_RECODE_SPEEX, false);
            fromAudioPic = getArguments().getBoolean(INTENT_EXTRA_PENDING_FROM_AUDIO_PIC, false);
            fromDraft = getArguments().getBoolean(INTENT_EXTRA_PENDING_POST_FROM_DRAFT, false);
            Serializable extra = getArguments().getSerializable(INTENT_EXTRA_PENDING_POST);
            // INTENT_EXTRA_PENDING_POST may hold a key String, which is what onSaveInstanceState
            // writes, or a serialized PendingPost. A key is looked up in PendingPostService, while
            // an object supplies its own key.
            if (extra instanceof String) {
                pendingPostKey = getArguments().getString(INTENT_EXTRA_PENDING_POST);
                pendingPost = PendingPostService.getPendingPost(pendingPostKey);
            } else {
                pendingPost = (PendingPost) extra;
                pendingPostKey = pendingPost.getKey();
            }
            if (pendingPost != null) {
                imageFilePath = pendingPost.getImageFilePath();
                // Preview playback uses the filtered preview file when one exists; otherwise it
                // uses the raw recording.
                previewAudioPath = !TextUtils.isEmpty(pendingPost.getPreviewAudioPath()) ? pendingPost.getPreviewAudioPath() : pendingPost.getRawAudioFilePath();
                audioDuration = pendingPost.getAudioDuration();
                //重置离线声音
                if (fromDraft) {
                    resetOfflineAudioFilter(pendingPostKey);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutResource(), container, false);
        countView = (TextView) root.findViewById(R.id.count);
        titleEditText = (EditText) root.findViewById(R.id.title);
        // Caps the title at 20 characters. Example: pasting 25 characters sets the text to the
        // first 20, puts the cursor at 20 and shows a toast. That setText triggers
        // afterTextChanged again with length 20, and this time the counter is updated.
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                int length = content.length();
                if (length > 20) {
                    titleEditText.setText(content.subSequence(0, 20));
                    titleEditText.setSelection(20);
                    Toaster.toastShort(R.string.publish_title_too_long);
                } else {
                    countView.setText(AppContext.getString(R.string.publish_title_count, length));
                }
            }
        });
        imageLayout = (ViewGroup) root.findViewById(R.id.publish_image_layout);
        photoView = (PaImageView) imageLayout.findViewById(R.id.photo);
        photoMask = (FrameLayout) imageLayout.findViewById(R.id.photo_mask);
        replayLayout = (ViewGroup) imageLayout.findViewById(R.id.replay_layout);
        replayDurationView = (TextView) imageLayout.findViewById(R.id.replay_duration);
        seekBar = (SeekBar) imageLayout.findViewById(R.id.seek_bar);
        submitEditText = (SpannableEditText) root.findViewById(R.id.publish_submit_edit_text);
        backButton = (ImageButton) root.findViewById(R.id.actionbar_transparent_back);
        tagLayout = (FlowLayout) root.findViewById(R.id.tag_name);
        tagDetailBackground = root.findViewById(R.id.tag_detail_background_layout);
        addTagsView = root.findViewById(R.id.add_tags);
        atSomeoneView = (TextView) root.findViewById(R.id.at_someone);
        sinaSyncIcon = (ImageView) root.findViewById(R.id.sync_sina_icon);
        wechatSyncIcon = (ImageView) root.findViewById(R.id.sync_wechat_icon);
        atSomeoneView.setOnClickListener(this);
        photoView.setOnClickListener(this);
        sinaSyncIcon.setOnClickListener(this);
        wechatSyncIcon.setOnClickListener(this);
        addTagsView.setOnClickListener(this);
        tagDetailBackground.setOnClickListener(this);
        backButton.setOnClickListener(this);
        submitEditText.setInputListener(this);
        // Handles back on key-up while the caption has focus, opening the same exit options as the
        // host's key-down path.
        submitEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return onBackPressed();
                }
                return false;
            }
        });

        // Order matters: loadImage needs imageFilePath and audioDuration from onCreate, and
        // restoreDraft fills tags before refreshTags draws them.
        loadImage();

        restoreDraft();

        refreshTags();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a binding completed in another activity (for example
        // BindFragment) shows up when the user returns.
        loadSyncStates();
        applySyncStates();

        if (previewDialog != null) {
            previewDialog.onResume();
        }
    }

    /**
     * A bound account uses the stored preference, with Sina defaulting to on and WeChat to off.
     * Unbound or expired forces the flag off. Any other status leaves the current value unchanged.
     */
    private void loadSyncStates() {
        if (StringUtils.equals(Variables.getBindSinaStatus(), "Binded")) {
            syncSina = Preferences.getInstance().getBoolean(SyncType.SinaWeibo.getValue(), true);
        } else if (StringUtils.equals(Variables.getBindSinaStatus(), "UnBind") ||
                StringUtils.equals(Variables.getBindSinaStatus(), "Expired")) {
            syncSina = false;
        }

        if(StringUtils.equals(Variables.getBindWechatStatus(), "Binded")){
            syncWechat = Preferences.getInstance().getBoolean(SyncType.Wechat.getValue(), false);
        } else if (StringUtils.equals(Variables.getBindWechatStatus(), "UnBind") ||
                StringUtils.equals(Variables.getBindWechatStatus(), "Expired")) {
            syncWechat = false;
        }
    }

    private void applySyncStates() {
        if(syncSina){
            selectSinaSync();
        } else {
            deselectSinaSync();
        }

        if(syncWechat){
            selectWechatSync();
        } else {
            deselectWechatSync();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The replay seek bar is rewound and the preview dialog is told to pause, so playback does
        // not continue in the background.
        seekBar.setProgress(0);
        if (previewDialog != null) {
            previewDialog.onPause();
        }
        hideKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the key is saved. onCreate's String branch reloads the post from PendingPostService
        // when the fragment is recreated.
        outState.putString(INTENT_EXTRA_PENDING_POST, pendingPostKey);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_compose:
                onComposeClick();
                break;
            case R.id.actionbar_transparent_back:
                // The on-screen back button and the hardware back key both lead to the same exit
                // options dialog.
                showExitOptions();
                break;
            case R.id.photo:
                showPreview();
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_photo");
                break;
            case R.id.sync_sina_icon:
                toggleSinaSync();
                break;
            case R.id.sync_wechat_icon:
                toggleWechatSync();
                break;
            case R.id.add_tags:
            case R.id.tag_detail_background_layout:
                openTagEditor();
                break;
            case R.id.at_someone:
                openAtSelector();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // The exit dialog always takes over, and returning true marks the press as handled.
        super.onBackPressed();
        showExitOptions();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These two result codes show an authorization error toast whatever the request code was.
        // Other non-OK results are ignored.
        if (resultCode == 10001 || resultCode == 10002) {
            Toaster.toastShort(R.string.authorization_err);
        } else if(resultCode == Activity.RESULT_OK){
            // Request codes match the launchers: 67 from openTagEditor, 68 from openAtSelector and
            // 103 from authorizeSinaWebView. 32973 is forwarded to sinaAuthorizer.
            switch(requestCode){
            case 67:
                //获取标签数据
                if (data != null && data.getExtras().containsKey("me.papa.publish.fragment.PublisherAddTagFragment.ARGUMENTS_KEY_EXTRA_TAGS")) {
                    String tagJson = data.getStringExtra("me.papa.publish.fragment.PublisherAddTagFragment.ARGUMENTS_KEY_EXTRA_TAGS");
                    try {
                        if (!TextUtils.isEmpty(tagJson)) {
                            // Invalid JSON keeps the previous tags, but refreshTags still runs and
                            // redraws them.
                            tags = new JSONArray(tagJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    refreshTags();
                }
                break;
            case 103:
                //新浪WebView OAuth2.0授权
                if(data != null && resultCode == Activity.RESULT_OK){
                    accessToken = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
                    String uid = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_SINA_UID");
                    if(!TextUtils.isEmpty(accessToken)){
                        new BindSinaRequest(this, new BindSinaCallback()).perform(accessToken, uid);
                    }
                }
                break;
            case 68:
                if(data != null && data.getExtras() != null){
                    // The result extras carry the selector's picks as JSON under
                    // INTENT_EXTRA_AT_JSON.
                    restoreAtInfos(data.getExtras());
                }
                break;
            case 32973:
                // SSO 授权回调
                if(sinaAuthorizer != null) {
                    sinaAuthorizer.authorizeCallBack(requestCode, resultCode, data);
                    break;
                }
                // Without an authorizer to receive the result, authorization restarts in the web
                // view.
                authorizeSinaWebView();
                break;
            } //End switch
        }
    }

    /**
     * The bundle here is the mention selector's result extras. An empty value adds nothing.
     */
    private void restoreAtInfos(Bundle savedInstanceState){
        String atJson = savedInstanceState.getString(INTENT_EXTRA_AT_JSON);
        if(!TextUtils.isEmpty(atJson)){
            addAtInfos(AtInfo.loadserializedList(atJson));
        }
    }

    private class BackOptionDialogButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The which values follow the order of the items array built in showExitOptions: 0
            // re-edit, 1 save draft, 2 cancel.
            switch(which){
            case 0:
                dialog.dismiss();
                reEdit();
                break;
            case 1:
                dialog.dismiss();
                saveDraft();
                break;
            case 2:
                dialog.dismiss();
                cancelPublish();
                break;
            }
        }
    }

    private void openAtSelector(){
        Intent intent = new Intent(getActivity(), PublishSelectActivity.class);
        // Passes the number of mentions already in the caption, as last counted by updateAtSpans.
        intent.putExtra("PublisherSelectActivity.ARGUMENT_EXTRA_SELECTION_COUNT", selectedAtCount);
        startActivityForResult(intent, 68);
    }

    private void showExitOptions(){
        hideKeyboard();
        // The dialog is built once and reused. It is not shown again while it is already showing.
        if(optionsDialog == null){
            String[] items = {
                    AppContext.getString(R.string.re_edit),
                    AppContext.getString(R.string.save_draft),
                    AppContext.getString(R.string.cancel_submit)};
            optionsDialog = new PapaDialogBuilder(getActivity())
                    .setItems(items, new BackOptionDialogButtonListener())
                    .create();
        }
        if(optionsDialog != null && !optionsDialog.isShowing()){
            optionsDialog.show();
        }
    }

    private void refreshTags(){
        // Tags are drawn as text chips in the flow layout, and the add-tags view is hidden. With
        // no tags, the chip area is hidden and the add view shows instead. A JSONException partway
        // through leaves the chips added so far.
        if (tags != null && tags.length() > 0) {
            addTagsView.setVisibility(View.GONE);
            tagDetailBackground.setVisibility(View.VISIBLE);
            try {
                tagLayout.removeAllViews();
                for (int i = 0, len = tags.length(); i < len; i++) {
                    String tag = tags.getString(i);
                    TextView tagView = createTagView();
                    tagView.setText(tag);
                    tagLayout.addView(tagView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            addTagsView.setVisibility(View.VISIBLE);
            tagDetailBackground.setVisibility(View.GONE);
        }
    }

    private TextView createTagView(){
        // Each chip is an ellipsized 14sp text on the tag background, padded with the row
        // adapter's mid and small spacing.
        TextView textView = new TextView(AppContext.getContext());
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(AppContext.getColor(R.color.black_fade));
        textView.setBackgroundResource(R.drawable.tag_bg);
        textView.setTextSize(14);
        int paddingMid = BaseRowAdapter.getPaddingMid();
        int paddingSmall = BaseRowAdapter.getPaddingSmall();
        textView.setPadding(paddingMid, paddingSmall, paddingMid, paddingSmall);
        return textView;
    }

    /**
     * Open the tag editor in PublishActivity
     */
    private void openTagEditor() {
        // Opens the add-tag step of PublishActivity with a slide-down animation and the current
        // tags as a JSON string. The edited tags return as request 67.
        if (getActivity() == null) {
            return;
        }
        hideKeyboard();

        Bundle extra = new Bundle();
        extra.putInt("me.papa.activity.ARGUMENTS_ENTER_ANIMATION", R.anim.down_in);
        extra.putInt("me.papa.activity.ARGUMENTS_EXIT_ANIMATION", R.anim.down_out);
        extra.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.AddTag.getValue());
        //传入标签数据
        if (tags.length() > 0)
            extra.putString("me.papa.publish.fragment.PublisherAddTagFragment.ARGUMENTS_KEY_EXTRA_TAGS", tags.toString());
        Intent intent = new Intent();
        intent.putExtras(extra);

        PublishActivity.showForResult(getActivity(), intent, 67);
    }

    private void onComposeClick() {
        // The title is required. Without one, a toast shows and nothing else happens.
        String desc = null;
        if (titleEditText.getText() != null) {
            desc = titleEditText.getText().toString();
        }
        if (TextUtils.isEmpty(desc)) {
            Toaster.toastShort(R.string.publish_miss_title);
        } else {
            //没有标签时，前两次发布提示添加标签
            Preferences preferences = Preferences.getInstance();
            int publishTagGuideCount = preferences.getPublishTagGuideCount();
            // The guide appears only when there are no tags, it has not been shown on this screen,
            // and the stored count is below 2. Example: count 0 becomes 1 and the guide shows. A
            // second tap on this screen publishes because tagGuideShown is true. Once the count
            // reaches 2, the guide never shows again.
            if (tags.length() <= 0 && !tagGuideShown && publishTagGuideCount < 2) {
                preferences.savePublishTagGuideCount(++publishTagGuideCount);
                showTagGuide();
            } else {
                //已有标签或者已经提示添加过标签，直接发布

                submit(preferences);
            }
        }
    }

    private void submit(Preferences preferences) {
        // The button is disabled first so a repeated tap cannot submit twice; it is re-enabled
        // only when prepareSubmit refuses.
        if (composeButton != null) {
            composeButton.setEnabled(false);
        }
        if (prepareSubmit()) {
            if (fromAudioPic) {
                GatherUtil.saveCountLog(208);
            }
            if (pendingPost != null) {
                // The sync choices made for this post become the defaults that loadSyncStates
                // reads next time.
                preferences.putBoolean(SyncType.SinaWeibo.getValue(), pendingPost.getSyncToSina());
                preferences.putBoolean(SyncType.Wechat.getValue(), pendingPost.getSyncToWechat());
                PendingPostService.configure(pendingPost);
            }

            // After handing the post to PendingPostService, the app returns home to pager position
            // 2 (discovery) with the timeline set to scroll to the top, and this activity
            // finishes.
            TimelineFragment.setNeedScrollToTop(true);
            preferences.saveLastHomePagerPosition(2);
            Bundle extra = new Bundle();
            extra.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", R.id.home_discovery);
            extra.putInt("me.papa.fragment.HomeHolderFragment.ARGUMENT_KEY_EXTRA_PAGER_POSITION", 2);
            extra.putBoolean("me.papa.fragment.ARGUMENTS_KEY_EXTRA_CLEAR_TEMP", true);
            HomeActivity.show(getActivity(), extra);
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_publish_submit");
            getActivity().finish();
        } else {
            composeButton.setEnabled(true);
        }
    }

    private void onBindError(ApiResponse<NeverBound> res) {
        // The server's error text is preferred; the generic bind error is shown only when none is
        // available.
        if (res != null && !TextUtils.isEmpty(res.getErrorDescription())) {
            Toaster.toastLong(res.getErrorDescription());
        } else {
            Toaster.toastLong(R.string.bind_err);
        }
    }

    private void showTagGuide() {
        if (getActivity() == null) {
            return;
        }
        // Set before the dialog appears, so the next publish tap on this screen skips the guide.
        tagGuideShown = true;
        DialogUtils.showAlertDialog(getActivity(), R.string.publish_add_channel,
                R.string.publish_tag_guide_text,
                new StartAddTagListener());
    }

    private class StartAddTagListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Choosing the guide's button only opens the tag editor. Publishing needs another tap
            // on the compose button.
            dialog.dismiss();
            openTagEditor();
        }
    }

    private boolean prepareSubmit() {
        // Copies title, sync flags, tags, sync text, caption and mentions into pendingPost and
        // marks it as a draft. It returns false when there is no post or either text exceeds 800
        // characters. Both submit and saveDraft rely on it.
        boolean success = false;
        if (pendingPost != null) {
            pendingPost.setTitle(titleEditText.getText().toString().trim());
            pendingPost.setSyncToSina(syncSina);
            pendingPost.setSyncToWechat(syncWechat);

            if (tags != null && tags.length() > 0) {
                // Despite the setter's name, the tags are stored as a comma-joined string. For
                // example, ["a","b"] becomes "a,b" with no trailing comma, and an empty list
                // stores null.
                StringBuilder tagsJoin = new StringBuilder();
                if (tags != null && tags.length() > 0) {
                    try {
                        for (int i = 0, len = tags.length(); i < len; i++) {
                            String tag = tags.getString(i);
                            tagsJoin.append(tag);
                            if (len > i + 1)
                                tagsJoin.append(",");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                pendingPost.setTagJsonString(tagsJoin.toString());
            } else {
                pendingPost.setTagJsonString(null);
            }

            // Sync text is the editor text as displayed, with names rather than tokens; it is
            // checked against the same 800-character limit.
            String syncText = submitEditText.getText().toString();

            if (!TextUtils.isEmpty(syncText)) {
                if (syncText.length() > 800) {
                    Toaster.toastShort(R.string.publish_desc_too_long);
                    return success;
                }
                pendingPost.setSyncText(syncText);
            } else {
                pendingPost.setSyncText(null);
            }

            // The built caption is checked separately because tokens can be longer than the names
            // they replace. Example: "@Ann" (4 chars) becomes "{@_h:12345}" (11 chars).
            String caption = buildCaption();
            if (!TextUtils.isEmpty(caption) && caption.length() > 800) {
                Toaster.toastShort(R.string.publish_desc_too_long);
                return success;
            }

            // Any older draft stored under draftPendingPostKey is deleted only after the length
            // checks have passed.
            if (!TextUtils.isEmpty(draftPendingPostKey)) {
                PendingPostService.remove(PendingPostService.getPendingPost(draftPendingPostKey));
            }

            pendingPost.setCaption(buildCaption());
            // Mentions are serialized from atInfoMap, not from the spans, so the map must be kept
            // in sync by updateAtSpans.
            pendingPost.setAtJsonString(CaptionUtil.getAtParams(atInfoMap.values()));
            pendingPost.setCreateTime(System.currentTimeMillis());

            if (needTranscode) {
                // Transcoding is requested only when the caller passed
                // INTENT_EXTRA_NEED_RECODE_SPEEX.
                PendingPostService.transcode(pendingPost);
            }

            pendingPost.setStatus(PendingPost.Status.STATUS_DRAFT.getValue());
            success = true;
        }

        return success;
    }

    private void loadImage() {
        // The bitmap is kept for the preview dialog once the asynchronous load finishes.
        ShowLocalImageTask.load(imageFilePath, photoView, false, new ShowLocalImageTask.LocalBitmapListener() {
            @Override
            public void onComplete(Bitmap bitmap) {
                previewBitmap = bitmap;
            }
        });

        // A post without audio hides the mask, the replay label and the seek bar. Otherwise, the
        // duration label is formatted from milliseconds converted to seconds.
        if (audioDuration <= 0) {
            photoMask.setVisibility(View.GONE);
            replayLayout.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
        } else {
            replayDurationView.setText(Utils.getAudioTimeStr(Utils.millisToSeconds(audioDuration), true));
        }
    }

    private void showPreview() {
        int[] loc = new int[2];
        photoView.getLocationInWindow(loc);
        loc[0] = loc[0] + photoView.getWidth() / 2;
        loc[1] = loc[1] + photoView.getHeight() / 2;
        // The dialog receives the raw audio path, filter info and name, the preview path and
        // duration, and the magic-audio URL with a flag saying whether it is set. The field keeps
        // it so onResume and onPause can forward lifecycle calls.
        previewDialog = new PublishPreviewDialog(getActivity(), this, imageLayout, previewBitmap, uiHandler, pendingPost.getRawAudioFilePath(), null,
                pendingPost.getAudioFilterInfo(), previewAudioPath, audioDuration, pendingPost.getAudioFilterName(),
                !TextUtils.isEmpty(pendingPost.getMagicAudioUrl()), pendingPost.getMagicAudioUrl(), pendingPost.getAudioId());
        previewDialog.show();
        // Clearing focus keeps the caption editor from holding focus while the preview dialog is
        // open.
        submitEditText.clearFocus();
    }

    /**
     * 拼装SpannableEditText中PublishAtTextSpan文字描述
     */
    private String buildCaption(){
        // Returns null when there is no editor or no text. Otherwise, each mention span is
        // replaced by a token for its user type: h, s, t or r, with "{@}" for any other type. The
        // full text is then returned.
        if(submitEditText == null){
            return null;
        }
        Editable editable = submitEditText.getText();
        if(TextUtils.isEmpty(editable)){
            return null;
        }
        PublisherAtTextSpan[] atSpans = editable.getSpans(0, editable.length(), PublisherAtTextSpan.class);
        if(atSpans != null && atSpans.length > 0){
            for(PublisherAtTextSpan atSpan: atSpans){
                AtInfo atInfo = (AtInfo)atSpan.getTag();
                String linkText = null;

                // Example: a span "@Ann" for a Weibo-type user with id 9 becomes "{@_s:9}".
                // restoreAtSpans reads this form back when a draft is reopened.
                if(StringUtils.equals(atInfo.getType(), UserInfo.UserType.UserTypeHelios.getValue())) {
                    linkText = "{@_h:" + atInfo.getId() + "}";
                } else if(StringUtils.equals(atInfo.getType(), UserInfo.UserType.UserTypeWeibo.getValue())){
                    linkText = "{@_s:" + atInfo.getId() + "}";
                } else if (StringUtils.equals(atInfo.getType(), UserInfo.UserType.UserTypeQQConnect.getValue())){
                    linkText = "{@_t:" + atInfo.getId() + "}";
                } else if(StringUtils.equals(atInfo.getType(), UserInfo.UserType.UserTypeRenren.getValue())){
                    linkText = "{@_r:" + atInfo.getId() + "}";
                } else {
                    linkText = "{@}";
                }

                // The replacement uses the span's live position in the editable. It edits the
                // editor's own text, so after this call the field shows tokens instead of names.
                editable.replace(editable.getSpanStart(atSpan), editable.getSpanEnd(atSpan), linkText);
            }
        }

        return editable.toString();
    }
}
