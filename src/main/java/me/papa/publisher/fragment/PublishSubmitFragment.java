/*
 * Drives the last step of publishing a recorded post. onCreate loads a PendingPost from
 * PendingPostService by the key in the arguments and sets the audio path, length and filter from
 * it. onCreateView then builds the form: a title limited to 20 characters, a caption box holding
 * @-mention spans, tag chips, a Sina sync toggle and a cover with the replay length. The shared
 * state is atInfoMap, tagsJson and the sync flag; the views keep them current, and fillPendingPost
 * copies them into the post. Publishing hands the post to PendingPostService.configure and opens
 * the home screen, and back offers re-edit, save as draft or discard.
 */
package me.papa.publisher.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sina.weibo.sdk.a.a_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.PublishActivity;
import me.papa.activity.PublisherSelectActivity;
import me.papa.adapter.row.BaseRowAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.enumeration.PublishType;
import me.papa.filter.PaPaAudioFilter;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.BindFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.home.activity.HomeActivity;
import me.papa.home.fragment.TimelineFragment;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.login.fragment.SinaAuthorizeWebViewFragment;
import me.papa.api.request.BindSinaRequest;
import me.papa.login.utils.SinaWeiboAccount;
import me.papa.utils.ThirdPartyShareUtil;
import me.papa.model.ApiConstants;
import me.papa.model.AtInfo;
import me.papa.model.MusicInfo;
import me.papa.model.NeverBinded;
import me.papa.model.UserInfo;
import me.papa.pendingpost.PendingPost;
import me.papa.publisher.widget.PublishPreviewDialog;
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

public class PublishSubmitFragment extends BaseFragment implements View.OnClickListener, OnInterceptKeyListener,
        SpannableEditText.InputListener {

    /**
     * Intent and argument keys shared with the other publishing screens. Here onCreate reads
     * CO_PUBLISH, NEED_RECODE_SPEEX, FROM_AUDIO_PIC, FROM_DRAFT, KEY and CO_PUBLISH_DRAFTS,
     * restoreFromArguments reads TAGS and AT_USERS, and restoreAtFromBundle reads AT_JSON from the
     * @ selector result.
     */
    public static final String INTENT_EXTRA_CO_PUBLISH = "PublisherSubmitFragment.INTENT_EXTRA_CO_PUBLISH";
    public static final String INTENT_EXTRA_NEED_RECODE_SPEEX = "PublisherSubmitFragment.INTENT_EXTRA_NEED_RECODE_SPEEX";
    public static final String INTENT_EXTRA_PENDING_FROM_AUDIO_PIC = "PublisherSubmitFragment.INTENT_EXTRA_PENDING_FROM_AUDIO_PIC";
    public static final String INTENT_EXTRA_PENDING_POST_FROM_DRAFT = "PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_FROM_DRAFT";
    public static final String INTENT_EXTRA_PENDING_POST_TEXTTEMPLATEID = "PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TEXTTEMPLATEID";
    public static final String INTENT_EXTRA_PENDING_POST_TAGS = "PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS";
    public static final String INTENT_EXTRA_PENDING_POST_AT_USERS = "PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_AT_USERS";
    public static final String INTENT_EXTRA_AT_LIST = "PublisherSubmitFragment.INTENT_EXTRA_DATA_AT_LIST";
    public static final String INTENT_EXTRA_PENDING_POST_AUDIO_LENGTH = "PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_AUDIO_LENGTH";
    public static final String INTENT_EXTRA_PENDING_POST_PREVIEW_FILE_PATH = "PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_PREVIEW_FILE_PATH";
    public static final String INTENT_EXTRA_PENDING_POST_PREVIEW_AUDIO_LENGTH = "PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_PREVIEW_AUDIO_LENGTH";
    public static final String INTENT_EXTRA_PENDING_POST_PREVIEW_FILE_LENGTH = "PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_PREVIEW_FILE_LENGTH";
    public static final String INTENT_EXTRA_AT_JSON = "PublisherSubmitFragment.INTENT_EXTRA_AT_JSON";
    public static final String INTENT_EXTRA_CO_PUBLISH_DRAFTS = "PublisherSubmitFragment.INTENT_EXTRA_CO_PUBLISH_DRAFTS";
    /**
     * onCreate looks the pending post up by the value under this key, and onSaveInstanceState
     * writes pendingPostId under the same name.
     */
    public static final String INTENT_EXTRA_PENDING_POST_KEY = "PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_ID";
    public static final String INTENT_EXTRA_BGM_VOLUME = "PublisherSubmitFragment.INTENT_EXTRA_BGM_VOLUME";

    /**
     * When true, the cover is loaded from a URL through PaImageView instead of a local file, and
     * the preview dialog uses its shorter constructor. The offline audio filter check for drafts
     * is also skipped.
     */
    private boolean coPublishDrafts;
    /**
     * Key of the stored post this screen was opened from; fillPendingPost removes that stored post
     * before it writes the edited one.
     */
    private String draftKey;

    /**
     * Set the first time the tag guide dialog opens, so later publish taps in the same fragment go
     * straight to submitPost.
     */
    private boolean tagGuideShown;

    /**
     * Each constant carries the preference key of one sync toggle; submitPost saves and onCreate
     * reads the value under the SinaWeibo key.
     */
    private enum SyncTarget {
        QQWeibo("save_sync_setting_qqWeibo"),
        SinaWeibo("save_sync_setting_sinaWeibo"),
        Renren("save_sync_setting_renren");

        private String value;

        private SyncTarget(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The post being edited, looked up in onCreate. It stays null when no post is stored under the
     * key, and most methods check for that before touching it.
     */
    private PendingPost pendingPost;

    private EditText titleEditText;

    private TextView countText;

    private ViewGroup photoLayout;

    private PaImageView photoView;

    private FrameLayout photoMaskLayout;

    private ViewGroup replayLayout;

    private TextView replayDurationText;

    /**
     * Created when the bind dialog's positive button starts the SDK flow; onActivityResult
     * forwards request 32973 to it, or starts the web flow while it is still null.
     */
    public com.sina.weibo.sdk.a.a.a weiboAuthorizer;

    /**
     * Built once in onCreate and passed to the weiboAuthorizer constructor each time the bind
     * dialog starts the SDK flow.
     */
    private a_2 weiboSdkAuth;

    private TextView atSomeoneText;

    private SpannableEditText contentEditText;

    private ImageButton transparentBackButton;

    private SeekBar previewSeekBar;

    private FrameLayout syncWeiboLayout;

    private FlowLayout tagLayout;

    private View tagDetailLayout;

    /**
     * When true, the exit menu offers only save draft and cancel, with no re-edit entry.
     */
    private boolean coPublish;

    /**
     * When non-null, fillPendingPost copies its latitude and longitude into the post.
     */
    private Location location;

    private String pendingPostId;

    /**
     * Rebuilt on every cover tap; onPause and onResume pass through to the latest dialog so its
     * playback follows the fragment.
     */
    private PublishPreviewDialog previewDialog;

    /**
     * Read by fillPendingPost only when no audio filter name is set; then the post is sent to
     * PendingPostService.transcode.
     */
    private boolean needTranscodeSpeex;

    /**
     * The filtered audio path when the post has one, else the raw recording; loadDraftAudioFilter
     * resets it to the raw path when the draft's filter is offline.
     */
    private String audioFilePath;

    /**
     * Playback length in milliseconds, as loadCoverAndDuration passes it through millisToSeconds.
     * A value of zero or less hides the replay controls.
     */
    private long audioLength;

    private String imageFilterName;

    /**
     * Decides in fillPendingPost whether the post is stored as unfiltered, filter-transcoded or
     * only speex-transcoded.
     */
    private String audioFilterName;
    
    private MusicInfo customMusicInfo;
    
    /**
     * Starts at full volume and is replaced by the post's stored value in onCreate.
     * fillPendingPost writes it back only for filters that add background music.
     */
    private float backgroundMusicVolume = 1.0F;

    /**
     * Created by the action bar's custom view. submitPost disables it so one tap cannot submit
     * twice, and enables it again when filling the post fails.
     */
    ActionbarButton composeButton;

    private String imagePath;

    /**
     * Set only by the image load callbacks in loadCoverAndDuration, so it stays null until the
     * cover has loaded. It is passed to the preview dialog.
     */
    private Bitmap coverBitmap;

    /**
     * True when the post was opened from drafts. It switches restoreFromArguments to the draft
     * path, and it keeps discardPost and reEditPost from changing the stored post.
     */
    private boolean fromDraft;

    private View addTagsView;

    /**
     * When true, submitPost writes one count log entry before the post is configured.
     */
    private boolean fromAudioPic;

    public static final String PUBLISH_TEXT = "publish_text";
    public static final String PUBLISH_LIMITED_NUM = "publish_limited_num";

    /**
     * Defaults to on. onCreate turns it off for an unbound or expired account, or reads the saved
     * choice for a bound one. fillPendingPost copies it into the post.
     */
    private boolean syncToSinaWeibo = true;

    /**
     * Number of @ spans currently in the caption. It is sent to the @ selector so that screen
     * knows how many friends are already picked.
     */
    private int selectedFriendsCount;

    private ThirdPartyShareUtil thirdPartyShare;

    /**
     * Lets restoreFromArguments apply the argument tags and @ users only on the first view
     * creation, so a recreated view does not add them again.
     */
    private boolean firstLoad = true;

    /**
     * Set when the SDK authorization is cancelled; after that the bind dialog uses the web
     * authorization flow instead.
     */
    private boolean sinaAuthCancelled;

    /**
     * Token from the latest authorization result; it is sent with BindSinaRequest.
     */
    private String sinaAccessToken;

    /**
     * Mentioned users keyed by user id, so one user mentioned twice fills a single entry. Its size
     * is what each add path compares with maxAtCount, and its values become the post's @ JSON.
     */
    private HashMap<String, AtInfo> atInfoMap = new HashMap<String, AtInfo>();

    /**
     * Tag names as a JSON array of strings. It is filled from drafts, arguments or the tag editor
     * result, and read by refreshTagViews, openTagEditor and fillPendingPost.
     */
    private JSONArray tagsJson = new JSONArray();

    /**
     * Default cap on distinct mentioned users; onCreate replaces it with the server value when
     * ApiConstants is available.
     */
    private int maxAtCount = 20;


    /**
     * Clears the flag and shows the plain icon. selectSinaSync does the reverse, and only these
     * two methods touch the icon, so flag and icon always agree.
     */
    private void unselectSinaSync() {
        syncToSinaWeibo = false;
        syncWeiboLayout.findViewById(me.papa.R.id.sync_icon_sine_weibo).setBackgroundResource(me.papa.R.drawable.publisher_sync_sina);
    }

    /**
     * Runs after every normal edit and rebuilds atInfoMap from the spans still in the text, so
     * deleting a span's text drops that user. selectedFriendsCount counts spans, while the map
     * counts distinct ids: two spans for one user give 2 and 1.
     */
    private void syncAtInfoFromSpans(int start, int before, int count) {
        Editable editable = contentEditText.getText();
        PublisherAtTextSpan[] spans = editable.getSpans(0, editable.length(), PublisherAtTextSpan.class);
        if (spans != null && spans.length > 0) {
            selectedFriendsCount = spans.length;
            atInfoMap.clear();
            for (PublisherAtTextSpan span : spans) {
                AtInfo atInfo = (AtInfo) span.getTag();
                // The cap is checked before each put. When it is reached, the remaining spans stay
                // in the text but are left out of the map, and a single toast is shown.
                if (atInfoMap.size() >= maxAtCount) {
                    Toaster.toast(AppContext.getString(R.string.at_count_limit, maxAtCount), Toast.LENGTH_SHORT);
                    break;
                }
                atInfoMap.put(atInfo.getId(), atInfo);
            }
        } else {
            selectedFriendsCount = 0;
            atInfoMap.clear();
        }
    }

    /**
     * Checks in the background whether the draft's stored audio filter is still available online,
     * and resets the post to the raw audio on the main thread when it is not.
     */
    private void loadDraftAudioFilter(final String pendingPostId) {
        new BaseAsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                // Reads the stored copy to test its filter. The reset in onPostExecute is applied
                // to the fragment's own pendingPost and saved back as a draft.
                PendingPost pendingPost = PendingPostService.getPendingPost(pendingPostId);
                // No stored post under the key means there is nothing to reset.
                if (pendingPost == null) {
                    return false;
                }
                // a local filter that is no longer online: fall back to the original audio
                if (!TextUtils.isEmpty(pendingPost.getFilterAudioName())
                        && !PaPaAudioFilter.isOnlineAudioFilter(pendingPost.getFilterAudioName())) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // doInBackground returns true only when the filter went offline, and only then is
                // the post reset and the user told.
                if ((Boolean) result) {
                    // The magic audio fields, audio id and filter info are cleared, and the filter
                    // path is pointed at the raw file. This way the post and audioFilePath both
                    // play the unfiltered recording.
                    audioFilterName = PaPaAudioFilter.AudioFilterName.Original.getValue();

                    PublishSubmitFragment.this.pendingPost.setMagicAudioInfo(null);
                    PublishSubmitFragment.this.pendingPost.setAudioId(null);
                    PublishSubmitFragment.this.pendingPost.setMagicAudioUrl(null);
                    PublishSubmitFragment.this.pendingPost.setAudioFilterInfo(null);
                    PublishSubmitFragment.this.pendingPost.setFilterAudioFilePath(PublishSubmitFragment.this.pendingPost.getRawAudioFilePath());

                    audioFilePath = PublishSubmitFragment.this.pendingPost.getRawAudioFilePath();
                    PublishSubmitFragment.this.pendingPost.setFilterAudioName(audioFilterName);

                    // Saving the reset post as a draft means the next opening finds the Original
                    // filter and does not reset it again.
                    PublishSubmitFragment.this.pendingPost.setStatus(PendingPost.Status.STATUS_DRAFT.getValue());
                    PendingPostService.saveDraft(PublishSubmitFragment.this.pendingPost);
                    Toaster.toastShort(R.string.audio_filter_offline);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Adds spans for the users passed in the arguments, then moves those users to the end of the
     * saved recent list. With recent [A,B,C] and infos [B,D], B is found and removed, giving
     * [A,C]; appending gives [A,C,B,D].
     */
    private void addRecentAtInfos(ArrayList<AtInfo> infos) {
        // 保存常用的user 
        Preferences preferences = Preferences.getInstance();
        String userJson = preferences.getRecentlyAt();
        List<AtInfo> recentlyList = null;
        if (!TextUtils.isEmpty(userJson)) {
            recentlyList = AtInfo.loadserializedList(userJson);
        } else {
            recentlyList = new ArrayList<AtInfo>();
        }
        ArrayList<AtInfo> needPutFirst = new ArrayList<AtInfo>();
        for (AtInfo atInfo : infos) {
            if (atInfoMap.size() >= maxAtCount) {
                Toaster.toast(AppContext.getString(R.string.at_count_limit, maxAtCount), Toast.LENGTH_SHORT);
                break;
            }
            // Marking the user with the Helios type makes buildCaption write the {@_h: prefix for
            // this span.
            atInfo.setType(UserInfo.UserType.UserTypeHelios.getValue());
            atInfoMap.put(atInfo.getId(), atInfo);
            String showText = "@" + (TextUtils.isEmpty(atInfo.getNickname()) ? atInfo.getName() : atInfo.getNickname());
            contentEditText.addSpan(showText, atInfo);

            // collect users already in the recently list
            for (AtInfo item : recentlyList) {
                if (StringUtils.equals(item.getId(), atInfo.getId())) {
                    needPutFirst.add(atInfo);
                }
            }
        }

        // drop the old entries, append the new ones and save
        for (AtInfo atInfo : needPutFirst) {
            // Every stored entry with a matching id is removed, so earlier duplicates of the same
            // user go too before the fresh copy is appended.
            Iterator<AtInfo> recentlyIterator = recentlyList.iterator();
            while (recentlyIterator.hasNext()) {
                AtInfo item = recentlyIterator.next();
                if (StringUtils.equals(item.getId(), atInfo.getId())) {
                    recentlyIterator.remove();
                }
            }
        }
        recentlyList.addAll(infos);

        preferences.saveRecentlyAt(AtInfo.serialized(recentlyList));
    }

    /**
     * Inserts spans for the users returned by the @ selector and records them in atInfoMap, up to
     * maxAtCount distinct users.
     */
    private void addAtInfos(List<AtInfo> atInfoList) {

        if (contentEditText == null || CollectionUtils.isEmpty(atInfoList)) {
            return;
        }
        // remove the last @
        Editable editable = contentEditText.getText();
        // A single '@' just before the cursor is deleted so the span takes its place. For "hi @"
        // with the cursor at 4, charAt(3) is '@' and delete(3,4) leaves "hi ".
        if (!TextUtils.isEmpty(editable) && contentEditText.getSelectionEnd() > 0) {
            if (editable.charAt(contentEditText.getSelectionEnd() - 1) == '@') {
                editable.delete(contentEditText.getSelectionEnd() - 1, contentEditText.getSelectionEnd());
            }
        }

        for (AtInfo atInfo : atInfoList) {
            if (atInfoMap.size() >= maxAtCount) {
                Toaster.toast(AppContext.getString(R.string.at_count_limit, maxAtCount), Toast.LENGTH_SHORT);
                break;
            }
            String showText = "@" + (TextUtils.isEmpty(atInfo.getNickname()) ? atInfo.getName() : atInfo.getNickname());
            contentEditText.addSpan(showText, atInfo);
            atInfoMap.put(atInfo.getId(), atInfo);
        }

        // Focus and the keyboard go back to the caption so typing continues after the inserted
        // names.
        contentEditText.requestFocus();
        showKeyboard();

    }

    /**
     * Validates and fills the post, hands it to the pending post service, then opens the home
     * screen on pager position 2 and closes this activity.
     */
    private void submitPost(Preferences preferences) {
        if (composeButton != null) {
            composeButton.setEnabled(false);
        }

        boolean result = fillPendingPost();
        // fillPendingPost has already shown a toast for an over-long caption, so only the button
        // needs re-enabling.
        if (!result) {
            composeButton.setEnabled(true);
            return;
        }
        if (fromAudioPic) {
            GatherUtil.saveCountLog(208);
        }

        // 同步微博
        if (pendingPost != null) {
            // Remembers this post's sync choice; onCreate reads it back as the default for bound
            // accounts.
            preferences.putBoolean(SyncTarget.SinaWeibo.getValue(), pendingPost.getSyncToSinaWeibo());
            PendingPostService.configure(pendingPost);
        }

        // Position 2 is written both to preferences and to the bundle, so the home screen and its
        // saved state open on the same page.
        TimelineFragment.setNeedScrollToTop(true);
        preferences.saveLastHomePagerPosition(2);

        Bundle bundle = new Bundle();
        bundle.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", R.id.home_discovery);
        bundle.putInt("me.papa.fragment.HomeHolderFragment.ARGUMENT_KEY_EXTRA_PAGER_POSITION", 2);
        bundle.putBoolean("me.papa.fragment.ARGUMENTS_KEY_EXTRA_CLEAR_TEMP", true);
        HomeActivity.show(getActivity(), bundle);
        AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_publishe_submit");

        getActivity().finish();
    }

    /**
     * Shows the server's error description when there is one, else the generic bind error string.
     */
    private void showBindError(ApiResponse<NeverBinded> response) {
        if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
            Toaster.toastLong(response.getErrorDescription());
        } else {
            Toaster.toastLong(R.string.bind_err);
        }
    }

    /**
     * Parses a JSON array into AtInfo objects with Jackson. On any parse or IO failure the empty
     * list created first is returned, so callers can iterate without a null check.
     */
    private ArrayList<AtInfo> parseAtInfoList(String atList) {
        ArrayList<AtInfo> needParseAtList = new ArrayList<AtInfo>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            needParseAtList = mapper.readValue(atList, mapper.getTypeFactory().constructCollectionType(List.class, AtInfo.class));
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return needParseAtList;
    }

    /**
     * Shows the add-tags prompt when there are no tags, else clears and rebuilds one chip per tag
     * name. A JSONException partway through leaves the chips added so far.
     */
    private void refreshTagViews() {
        if (tagsJson != null && tagsJson.length() > 0) {
            addTagsView.setVisibility(View.GONE);
            tagDetailLayout.setVisibility(View.VISIBLE);

            try {
                tagLayout.removeAllViews();
                int size = tagsJson.length();
                for (int i = 0; i < size; i++) {
                    String tagName = tagsJson.getString(i);
                    TextView tagTextView = createTagTextView();
                    tagTextView.setText(tagName);
                    tagLayout.addView(tagTextView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            addTagsView.setVisibility(View.VISIBLE);
            tagDetailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the users the @ selector returned as JSON, using the same path as addAtInfos.
     */
    private void restoreAtFromBundle(Bundle bundle) {
	String atJson = bundle.getString(INTENT_EXTRA_AT_JSON);

	if (!TextUtils.isEmpty(atJson)) {
	    addAtInfos(AtInfo.loadserializedList(atJson));
	}
    }

    /**
     * Builds one tag chip, ellipsized at the end, with the shared row paddings so chips match list
     * rows.
     */
    private TextView createTagTextView() {
        TextView textView = new TextView(AppContext.getContext());
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(AppContext.getContext().getResources().getColor(me.papa.R.color.black_fade));
        textView.setBackgroundResource(me.papa.R.drawable.tag_bg);
        textView.setTextSize(14);
        textView.setPadding(BaseRowAdapter.getPaddingMid(), BaseRowAdapter.getPaddingSmall(), BaseRowAdapter.getPaddingMid(),
                BaseRowAdapter.getPaddingSmall());

        return textView;
    }

    /**
     * Makes the icon match syncToSinaWeibo. It must run after syncWeiboLayout is found in
     * onCreateView.
     */
    private void restoreSinaSyncState() {
        if (syncToSinaWeibo)
            selectSinaSync();
        else
            unselectSinaSync();
    }

    /**
     * Restores tags, mentions and title. A draft takes them from the stored post; a fresh post
     * takes tags and @ users from the arguments on first load only.
     */
    private void restoreFromArguments() {
        if (fromDraft && pendingPost != null) {
            try {
                String tagString = pendingPost.getTagJsonString();
                if (!TextUtils.isEmpty(tagString)) {
                    tagsJson = CaptionUtil.getTagJsonArray(tagString);
                }
                // A stored at map, when present, is copied into the @ JSON so this method and
                // restoreAtSpans read one field.
                if (!TextUtils.isEmpty(pendingPost.getAtMap())) {
                    pendingPost.setAtJsonString(pendingPost.getAtMap());
                }
                String atJsonString = pendingPost.getAtJsonString();
                if (!TextUtils.isEmpty(atJsonString)) {
                    List<AtInfo> atInfos = AtInfo.loadserializedList(atJsonString);
                    if (!CollectionUtils.isEmpty(atInfos)) {
                        for (AtInfo atInfo : atInfos) {
                            if (atInfoMap.size() >= maxAtCount) {
                                Toaster.toast(AppContext.getString(R.string.at_count_limit, maxAtCount), Toast.LENGTH_SHORT);
                                break;
                            }
                            String showText = "@" + (TextUtils.isEmpty(atInfo.getNickname()) ? atInfo.getName() : atInfo.getNickname());
                            contentEditText.addSpan(showText, atInfo);
                            atInfoMap.put(atInfo.getId(), atInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (firstLoad && !fromDraft && getArguments()!=null) {// restore from arguments
            HashSet<String> tags = (HashSet<String>) getArguments().getSerializable(INTENT_EXTRA_PENDING_POST_TAGS);
            if (!CollectionUtils.isEmpty(tags))
                tagsJson = new JSONArray(tags);

            ArrayList<AtInfo> atInfos = (ArrayList<AtInfo>) getArguments().getSerializable(INTENT_EXTRA_PENDING_POST_AT_USERS);

            if (!CollectionUtils.isEmpty(atInfos))
                addRecentAtInfos(atInfos);
        }

        // Cleared after the first pass so a recreated view does not add the argument users a
        // second time.
        if (firstLoad) {
            firstLoad = false;
        }

        if (fromDraft) {
            restoreAtSpans();
        }
        // The title goes back with the cursor at its end; its watcher enforces the 20-character
        // cap again.
        if (pendingPost != null && !TextUtils.isEmpty(pendingPost.getTitle())) {
            String title = pendingPost.getTitle();
            titleEditText.setText(title);
            titleEditText.setSelection(title.length());
        }

    }

     private void restoreAtSpans() {
        if (pendingPost == null) {
            return;
        }
        String caption = pendingPost.getCaption();
        String atList = pendingPost.getAtJsonString();
        if (!TextUtils.isEmpty(caption) && !TextUtils.isEmpty(atList)) {
            ArrayList<AtInfo> needParseAtList = parseAtInfoList(atList);

            contentEditText.setText(caption);
            Matcher matcher = Utils.AT_PATTERN.matcher(contentEditText.getText().toString());
            while (matcher.find()) {
                String atText = matcher.group();
                String userId = atText.substring(5, atText.length() - 1);
                // Offsets come from indexOf on the live text, not from the matcher. The matcher
                // scans the first snapshot, and each replacement changes the length: after
                // "{@_h:1}" becomes "@Ann", later tokens sit three places earlier.
                int start = contentEditText.getText().toString().indexOf(atText);
                AtInfo ret = null;
                for (AtInfo atInfo : needParseAtList) {
                    if (StringUtils.equalsIgnoreCase(userId, atInfo.getId())) {
                        ret = atInfo;
                        // Past the cap the token is still turned into a span, but the user is not
                        // added to atInfoMap.
                        if (atInfoMap.size() >= maxAtCount) {
                            Toaster.toast(AppContext.getString(R.string.at_count_limit, maxAtCount), Toast.LENGTH_SHORT);
                        } else {
                            atInfoMap.put(atInfo.getId(), atInfo);
                        }
                        break;
                    }
                }
                if (start >= 0 && ret != null) {
                    String showText = "@" + (TextUtils.isEmpty(ret.getNickname()) ? ret.getName() : ret.getNickname());
                    contentEditText.replaceSpan(showText, start, start + atText.length(), ret);
                }
            }
            // The cursor is moved to the end so typing continues after the restored text.
            contentEditText.setSelection(contentEditText.getText().length());
        } else if (!TextUtils.isEmpty(contentEditText.getText())) {
            contentEditText.setSelection(contentEditText.getText().length());
        }

    }

    /**
     * Opens the tag editor with a slide-down animation and the current tags as a JSON string; its
     * result returns under request code 67.
     */
    private void openTagEditor() {
        if (getActivity() != null) {
            hideKeyboard();
            Bundle bundle = new Bundle();
            bundle.putInt("me.papa.activity.ARGUMENTS_ENTER_ANIMATION", me.papa.R.anim.down_in);
            bundle.putInt("me.papa.activity.ARGUMENTS_EXIT_ANIMATION", me.papa.R.anim.down_out);
            bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.AddTag.getValue());

            if (tagsJson.length() > 0) {
                bundle.putString("me.papa.publisher.fragment.PublisherAddTagFragment.ARGUMENTS_KEY_EXTRA_TAGS", tagsJson.toString());
            }

            Intent intent = new Intent();
            intent.putExtras(bundle);
            PublishActivity.showForResult(getActivity(), intent, 67);
        }
    }

    /**
     * Requires a non-empty title. Without tags, the first publish tap shows the tag guide instead
     * of submitting, on at most two attempts across sessions: a stored count of 0 becomes 1 and
     * shows the guide, and at 2 it no longer does.
     */
    private void onPublishClicked() {
        String title = titleEditText.getText() != null ? titleEditText.getText().toString() : null;
        if (TextUtils.isEmpty(title)) {
            Toaster.toastShort(me.papa.R.string.publish_miss_title);
            return;
        }

        Preferences preferences = Preferences.getInstance();
        int showTagGuideCount = preferences.getPublishTagGuideCount();
        if (tagsJson.length() <= 0 && !tagGuideShown && showTagGuideCount < 2) {
            preferences.savePublishTagGuideCount(++showTagGuideCount);
            showTagGuideDialog();
        } else {
            submitPost(preferences);
        }
    }

    /**
     * The flag is set before the dialog opens, so the next publish tap submits whether or not the
     * user adds tags.
     */
    private void showTagGuideDialog() {
        if (getActivity() == null) {
            return;
        }
        tagGuideShown = true;
        DialogUtils.showAlertDialog(getActivity(), me.papa.R.string.publisher_add_channel, me.papa.R.string.publisher_tag_guide_text,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openTagEditor();
                    }
                });

    }

    /**
     * Copies the form into pendingPost and queues any audio transcoding. It returns false when
     * there is no post or either text exceeds 800 characters. Title, sync flag and tags are
     * written before those checks, so a false return leaves them already set on the post.
     */
    private boolean fillPendingPost() {
        if (pendingPost == null) {
            return false;
        }
        // 写入修改的pendingpost内容
        pendingPost.setTitle(titleEditText.getText().toString().trim());
        pendingPost.setSyncToSinaWeibo(syncToSinaWeibo);

        // Tags are stored comma-joined, not as JSON: ["a","b"] becomes "a,b", and no tags gives
        // null.
        StringBuilder tagBuilder = new StringBuilder();
        if (tagsJson != null && tagsJson.length() > 0) {
            try {
                int size = tagsJson.length();
                for (int i = 0; i < size; i++) {
                    tagBuilder.append(tagsJson.getString(i));
                    if (size > i + 1) {
                        tagBuilder.append(",");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            pendingPost.setTagJsonString(tagBuilder.toString());
        } else {
            pendingPost.setTagJsonString(null);
        }

        // The visible text, with display names, becomes the sync text. The caption is checked
        // separately because tokens change the length: "@Ann" is 4 characters while "{@_h:12345}"
        // is 11.
        String syncText = contentEditText.getText().toString();
        if (!TextUtils.isEmpty(syncText)) { 
            if (syncText.length() > 800) {
                Toaster.toastShort(R.string.publisher_description_too_long);
                return false;
            }
            pendingPost.setSyncText(syncText);
        } else {
            pendingPost.setSyncText(null);
        }

        String caption = buildCaption();
        if (!TextUtils.isEmpty(caption) && caption.length() > 800) {
            Toaster.toastShort(R.string.publisher_description_too_long);
            return false;
        }
        // 编辑过的任务需要重建任务
        if (!TextUtils.isEmpty(draftKey)) {
            // The post opened under draftKey is removed once the text passes its checks, so the
            // edited copy replaces it instead of living beside it.
            PendingPostService.remove(PendingPostService.getPendingPost(draftKey));
        }
        // The caption is built again here, and the @ JSON is taken from atInfoMap so it matches
        // the spans kept after the last edit.
        pendingPost.setCaption(buildCaption());
        pendingPost.setAtJsonString(CaptionUtil.getAtParams(atInfoMap.values()));

        // The creation time is stamped at fill time, so a re-saved draft gets the current time.
        pendingPost.setCreateTime(System.currentTimeMillis());

        if (location != null) {
            pendingPost.setLatitude(location.getLatitude());
            pendingPost.setLongitude(location.getLongitude());
        }

        // The Original and addLocalMusic filters clear the filter fields, and the post is
        // transcoded only when its audio file is missing from disk. Any other name stores the
        // filter, custom music and, for background music filters, the volume, then
        // filter-transcodes. With no name, only needTranscodeSpeex leads to a transcode.
        if (!TextUtils.isEmpty(audioFilterName)) {
            // no filter applied
            if (StringUtils.equalsIgnoreCase(audioFilterName, PaPaAudioFilter.AudioFilterName.Original.getValue())
                    || StringUtils.equalsIgnoreCase(audioFilterName, PaPaAudioFilter.AudioFilterName.addLocalMusic.getValue())) {
                pendingPost.setFilterAudioName(null);
                pendingPost.setFilterAudioFilePath(null);

                if (!TextUtils.isEmpty(pendingPost.getAudioFilePath()) && !new File(pendingPost.getAudioFilePath()).exists()) {
                    PendingPostService.transcode(pendingPost);
                }
            } else {
                pendingPost.setFilterAudioName(audioFilterName);
                if (customMusicInfo != null) {
                    pendingPost.setCustomFilterInfo(customMusicInfo);
                }
                if (PaPaAudioFilter.isAddBackGroundMusic(audioFilterName)) {
                    pendingPost.setBackgroundMusicVolume(backgroundMusicVolume);
                }
                PendingPostService.filterTranscode(pendingPost);
            }
        } else if (needTranscodeSpeex) {
            PendingPostService.transcode(pendingPost);
        }
        // Every successful fill leaves the post in draft status; saveDraft stores it as a draft,
        // and submitPost passes it to configure.
        pendingPost.setStatus(PendingPost.Status.STATUS_DRAFT.getValue());
        return true;
    }

    private void showPreviewDialog() {
        int[] locationArray = new int[2];
        photoView.getLocationInWindow(locationArray);
        locationArray[0] += photoView.getWidth() / 2;
        locationArray[1] += photoView.getHeight() / 2;
        // The full constructor gets the raw and filtered audio, filter info, volume and magic
        // audio fields. The co-publish drafts one gets only the audio id, path, length and image
        // path.
        if (!coPublishDrafts) {
            previewDialog = new PublishPreviewDialog(getActivity(), this, photoLayout, coverBitmap, handler, pendingPost.getRawAudioFilePath(), customMusicInfo==null ? null : customMusicInfo.getPath(),
            		pendingPost.getAudioFilterInfo(), audioFilePath, audioLength, audioFilterName, backgroundMusicVolume, !TextUtils.isEmpty(pendingPost.getMagicAudioUrl()),
            		pendingPost.getMagicAudioUrl(), pendingPost.getAudioId());
        } else {
            previewDialog = new PublishPreviewDialog(this, photoLayout, pendingPost.getAudioId(), audioFilePath, audioLength, imagePath);
        }

        previewDialog.show();
        // Focus leaves the caption while the preview plays over the form.
        contentEditText.clearFocus();

    }

    private String buildCaption() {
        String caption = null;
        if (contentEditText != null) {
            Editable editable = contentEditText.getText();
            if (!TextUtils.isEmpty(editable)) {
                SpannableStringBuilder text = new SpannableStringBuilder(editable);
                PublisherAtTextSpan[] spans = text.getSpans(0, text.length(), PublisherAtTextSpan.class);
                if (spans != null && spans.length > 0) {
                    for (PublisherAtTextSpan span : spans) {
                        AtInfo atInfo = (AtInfo) span.getTag();
                        String realText = StringUtils.equals(atInfo.getType(), UserInfo.UserType.UserTypeHelios.getValue()) ? "{@_h:" + atInfo.getId()
                                : StringUtils.equals(atInfo.getType(), UserInfo.UserType.UserTypeWeibo.getValue()) ? "{@_s:" + atInfo.getId()
                                        : StringUtils.equals(atInfo.getType(), UserInfo.UserType.UserTypeQQConnect.getValue()) ? "{@_t:" + atInfo.getId()
                                                : StringUtils.equals(atInfo.getType(), UserInfo.UserType.UserTypeRenren.getValue()) ? "{@_r:"
                                                        + atInfo.getId() : "{@";
                        realText += "}";
                        // Rewrites a copy of the text, so the box keeps the display names.
                        // Offsets are read from the copy at each step.
                        text.replace(text.getSpanStart(span), text.getSpanEnd(span), realText);
                    }
                }
                caption = text.toString();
            }

        }
        return caption;
    }

    /**
     * Opens the @ selector with the current mention count; the picked users return under request
     * code 68.
     */
    private void openAtSelector() {
        Intent intent = new Intent(getActivity(), PublisherSelectActivity.class);
        intent.putExtra("PublisherSelectActivity.SELECTED_FRIENDS_COUNT", selectedFriendsCount);
        startActivityForResult(intent, 68);
    }

    /**
     * Hides the keyboard and shows the exit choices. Co-publish gets save draft and cancel;
     * otherwise re-edit comes first, so the option indexes differ between the two lists.
     */
    private void showExitOptions() {
        hideKeyboard();
        if (coPublish) {
            String[] exitPublishPhotoItems = new String[] { getResources().getString(me.papa.R.string.save_draft), //
                    getResources().getString(me.papa.R.string.cancel_submit) };
            PapaDialogBuilder builder = new PapaDialogBuilder(getActivity());
            builder.setItems(exitPublishPhotoItems, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0:
                        saveDraft();
                        AnalyticsManager.getAnalyticsLogger().logOnClick(PublishSubmitFragment.this, "c_return_save");
                        break;
                    case 1:
                        discardPost();
                        AnalyticsManager.getAnalyticsLogger().logOnClick(PublishSubmitFragment.this, "c_return_cancel");
                        break;
                    }
                }
            });
            builder.create().show();

        } else {
            String[] exitPublishPhotoItems = new String[] { getResources().getString(me.papa.R.string.re_edit), //
                    getResources().getString(me.papa.R.string.save_draft), //
                    getResources().getString(me.papa.R.string.cancel_submit) };
            PapaDialogBuilder builder = new PapaDialogBuilder(getActivity());
            builder.setItems(exitPublishPhotoItems, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0:
                        reEditPost();
                        AnalyticsManager.getAnalyticsLogger().logOnClick(PublishSubmitFragment.this, "c_return_re");
                        break;
                    case 1:
                        saveDraft();
                        AnalyticsManager.getAnalyticsLogger().logOnClick(PublishSubmitFragment.this, "c_return_save");
                        break;
                    case 2:
                        discardPost();
                        AnalyticsManager.getAnalyticsLogger().logOnClick(PublishSubmitFragment.this, "c_return_cancel");
                        break;
                    }
                }
            });
            builder.create().show();

        }
    }

    /**
     * Returns to the recording screen with this post's key, location, raw image, filters and
     * music. A post not opened from drafts is first stored as temp so that screen can load it by
     * key.
     */
    private void reEditPost() {
        if (getActivity() != null) {
            if ( !fromDraft && pendingPost != null) {
                pendingPost.setStatus(PendingPost.Status.STATUS_TEMP.getValue());
                PendingPostService.putPendingPost(pendingPost);
            }
            Bundle bundle = new Bundle();
            bundle.putString("PublisherRecordFragment.INTENT_EXTRA_IMAGE_FILTER_NAME", imageFilterName);
            bundle.putBoolean("ARGUMENT_FROM_SUBMIT", true);

            if (pendingPost != null) {
                bundle.putString("PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY", pendingPost.getKey());
                bundle.putDouble("EXTRAS_LATITUDE", pendingPost.getLatitude());
                bundle.putDouble("EXTRAS_LONGITUDE", pendingPost.getLongitude());
                bundle.putString("PublisherRecordFragment.INTENT_EXTRA_IMAGE_URI", pendingPost.getRawImageFilePath());
            }
            bundle.putString("PublisherRecordFragment.INTENT_EXTRA_AUDIO_FILTER_NAME", audioFilterName);
            if (customMusicInfo != null) {
            	bundle.putSerializable("PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO", customMusicInfo);
            }

            Intent intent = new Intent();
            intent.putExtra("me.papa.activity.PublisherActivity.INTENT_EXTRA_ANIMATE_TYPE", 2);
            intent.putExtras(bundle);
            PublishActivity.show(getActivity(), intent, 0);
            getActivity().finish();
        }

    }

    /**
     * Closes the screen only when filling succeeds; otherwise the user stays on the form with
     * fillPendingPost's toast.
     */
    private void saveDraft() {
        if (getActivity() != null && fillPendingPost()) {
            PendingPostService.saveDraft(pendingPost);
            Toaster.toastShort(me.papa.R.string.save_draft_success);
            getActivity().finish();
        }
    }

    /**
     * Only a post not opened from drafts is removed, by object or, when it failed to load, by id.
     * A draft stays stored, and the screen closes in every case with an activity.
     */
    private void discardPost() {
        if (!fromDraft) {
            if (pendingPost != null) {
                PendingPostService.remove(pendingPost);
            } else if (!TextUtils.isEmpty(pendingPostId))
                PendingPostService.remove(pendingPostId);
        }
        if (getActivity() != null)
            getActivity().finish();
    }

    /**
     * Loads the cover from a local file or a URL and stores the decoded bitmap for the preview
     * dialog. It then either hides the replay controls or shows the replay length.
     */
    private void loadCoverAndDuration() {
        if (!coPublishDrafts) {
            ShowLocalImageTask.load(imagePath, photoView, false, new ShowLocalImageTask.LocalBitmapListener() {

                @Override
                public void onComplete(final Bitmap bitmap) {
                    coverBitmap = bitmap;
                }
            });
        } else {
            photoView.setOnLoadListener(new PaImageView.OnLoadListener() {

                @Override
                public void onLoad(Bitmap bitmap, String url) {
                    coverBitmap = bitmap;
                }
            });
            photoView.setUrl(imagePath);
        }

        if (audioLength <= 0) {
            photoMaskLayout.setVisibility(View.GONE);
            replayLayout.setVisibility(View.GONE);
            previewSeekBar.setVisibility(View.GONE);
        } else if (pendingPost != null) {
           // Filter audio counts only when the filter adds a prefix or a suffix; otherwise it adds
           // 0.
           long audioFilteredDuration = (pendingPost.getAudioFilterInfo() == null || (!pendingPost.getAudioFilterInfo().prefix() 
        		   && !pendingPost.getAudioFilterInfo().suffix())) ? 0 :  pendingPost.getAudioFilterInfo().getAudioFilterDuration() ;
       	
           // The shown length adds 400 ms to the audio and filter parts: 5000 ms of audio with no
           // prefix or suffix gives 5400 ms.
           long replayDuration = audioLength + audioFilteredDuration + 400;
           replayDurationText.setText(Utils.getAudioTimeStr(Utils.millisToSeconds(replayDuration), true));
        }
    }

    /**
     * For a bound account the tap toggles sync. For an unbound or expired account it offers to
     * bind first. Any other status leaves the tap without effect.
     */
    private void onSinaSyncClicked() {

        if (StringUtils.equals(Variables.getBindSinaStatus(), "Binded")) {
            if (syncToSinaWeibo) {
                unselectSinaSync();
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_share_sina");
            } else {
                selectSinaSync();
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_share_cancelsina");
            }
        } else if (StringUtils.equals(Variables.getBindSinaStatus(), "UnBind")
                || StringUtils.equals(Variables.getBindSinaStatus(), "Expired")) {
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_share_sina");
            new PapaDialogBuilder(getActivity()).setTitle(me.papa.R.string.bind_dialog_sina_title).setMessage(me.papa.R.string.bind_dialog_message)
                    .setPositiveButton(me.papa.R.string.bind_dialog_positive_btn, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a connection neither authorization flow is started.
                            if (getActivity() != null && !NetworkUtil.hasConnection()) {
                                Toaster.toastLong(me.papa.R.string.error_network_unkown);
                            } else {
                                // After a cancelled SDK attempt the web flow is used; otherwise a
                                // new authorizer is built on each confirm.
                                if (sinaAuthCancelled)
                                    startSinaAuthorize();
                                else {
                                    weiboAuthorizer = new com.sina.weibo.sdk.a.a.a(getActivity(), weiboSdkAuth);
                                    weiboAuthorizer.authorize(new SinaAuthListener());
                                }
                            }
                        }
                    }).setNegativeButton(me.papa.R.string.dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).create().show();
        }
    }

    /**
     * Opens the web authorization page in a new activity from the handler; the token comes back
     * under request code 102.
     */
    private void startSinaAuthorize() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("BaseAuthorizeWebViewFragment.ARGUMENT_URL", SinaWeiboAccount.getSinaAuthorizeUrl());
                FragmentUtils.navigateToInNewActivityForResult(PublishSubmitFragment.this, new SinaAuthorizeWebViewFragment(), bundle, 102);
            }
        });

    }

    /**
     * Turns the flag on and shows the selected icon, keeping both in step with unselectSinaSync.
     */
    private void selectSinaSync() {
        syncToSinaWeibo = true;
        syncWeiboLayout.findViewById(me.papa.R.id.sync_icon_sine_weibo).setBackgroundResource(me.papa.R.drawable.publisher_sync_sina_select);
    }


    protected boolean shouldShowActionBar() {
        return true;
    }

    /**
     * The right-hand action bar button is the publish button, and its clicks route to onClick
     * through R.id.actionbar_compose.
     */
    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup container) {
                View v = inflater.inflate(R.layout.actionbar_text, container);

                composeButton = (ActionbarButton) v.findViewById(R.id.actionbar_compose);
                composeButton.setText(R.string.publisher);
                composeButton.setEnabled(true);
                composeButton.setOnClickListener(PublishSubmitFragment.this);

                return v;
            }

            @Override
            public String getTitle() {
                return AppContext.getContext().getString(me.papa.R.string.publish_papa);
            }
        };

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_publisher_submit;
    }

    /**
     * Only back key-down events are intercepted; onBackPressed always returns true, so back is
     * consumed and the exit menu opens.
     */
    @Override
    public boolean isInterceptKey(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return onBackPressed();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes 110 and 111 count as authorization errors for any request code and are
        // checked before RESULT_OK.
        if (resultCode == 110 || resultCode == 111) {
            Toaster.toastShort(me.papa.R.string.authorization_err);
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 67:
                // An empty tag string keeps the previous tags, and the chips are refreshed in
                // either case.
                if (data != null && data.getExtras().containsKey("me.papa.publisher.fragment.PublisherAddTagFragment.ARGUMENTS_KEY_EXTRA_TAGS")) {
                    String tags = data.getStringExtra("me.papa.publisher.fragment.PublisherAddTagFragment.ARGUMENTS_KEY_EXTRA_TAGS");
                    try {
                        if (!TextUtils.isEmpty(tags))
                            tagsJson = new JSONArray(tags);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    refreshTagViews();
                }
                break;
            case 68:
                if (data != null && data.getExtras() != null) {
                    restoreAtFromBundle(data.getExtras());
                }
                break;
            case 102:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // The web flow returns the token and user id as extras; a bind request is sent
                    // only when the token is non-empty.
                    sinaAccessToken = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
                    String userId = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_WEIBO_UID");
                    if (!TextUtils.isEmpty(sinaAccessToken)) {
                        new BindSinaRequest(getActivity(), getLoaderManager(), new BindSinaCallbacks()).submitUid(sinaAccessToken, userId);
                    }
                }
                break;
            case 32973:

                // The result goes to the SDK authorizer when it exists; otherwise the web flow is
                // started.
                if (weiboAuthorizer != null)
                    weiboAuthorizer.authorizeCallBack(requestCode, resultCode, data);
                else
                    startSinaAuthorize();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Typing '@' in the caption opens the same selector as the @ button.
     */
    @Override
    public void onAtInput() {
        openAtSelector();
    }

    /**
     * Always consumes back and replaces leaving with the exit menu.
     */
    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        showExitOptions();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.actionbar_compose:
            onPublishClicked();
            break;
        case R.id.tag_detail_background_layout:
        case R.id.add_tags:
            openTagEditor();
            break;
        case R.id.actionbar_transparent_back:
            showExitOptions();
            break;
        case R.id.at_someone:
            openAtSelector();
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_at");
            break;
        case R.id.photo:
            showPreviewDialog();
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_photo");
            break;
        case R.id.sync_weibo:
            onSinaSyncClicked();
            break;
        default:
            break;
        }
    }

    /**
     * Sets up state before onCreateView runs: the mention cap, the default sync flag from the bind
     * status, the SDK auth object, then the pending post and its audio details from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thirdPartyShare = new ThirdPartyShareUtil(getActivity());
        thirdPartyShare.loadSettings();
        // 20 is used when ApiConstants is unavailable; otherwise the server cap replaces it.
        maxAtCount = 20;
        ApiConstants apiConstants = ApiConstants.getApiConstants();
        if (apiConstants != null) {
            maxAtCount = apiConstants.getPost_max_at_count();
        }

        // With any status other than these three, syncToSinaWeibo keeps its default of true.
        if (StringUtils.equals(Variables.getBindSinaStatus(), "Binded")) {
            syncToSinaWeibo = Preferences.getInstance().getBoolean(SyncTarget.SinaWeibo.getValue(), true);
        } else if (StringUtils.equals(Variables.getBindSinaStatus(), "UnBind")
                || StringUtils.equals(Variables.getBindSinaStatus(), "Expired")) {
            syncToSinaWeibo = false;
        }

        weiboSdkAuth = new a_2(getActivity(), "YOUR_SINA_APP_KEY", "http://publisher.example/user/connect/sina/token", "all,invitation_write");

        Bundle bundle = getArguments();
        if (bundle != null) {

            coPublish = bundle.getBoolean(INTENT_EXTRA_CO_PUBLISH);
            imageFilterName = bundle.getString("PublisherRecordFragment.INTENT_EXTRA_IMAGE_FILTER_NAME");
            draftKey = bundle.getString("PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY");
            needTranscodeSpeex = bundle.getBoolean(INTENT_EXTRA_NEED_RECODE_SPEEX);
            fromAudioPic = bundle.getBoolean(INTENT_EXTRA_PENDING_FROM_AUDIO_PIC);
            fromDraft = bundle.getBoolean(INTENT_EXTRA_PENDING_POST_FROM_DRAFT);
            pendingPostId = bundle.getString(INTENT_EXTRA_PENDING_POST_KEY);
            
            coPublishDrafts = bundle.getBoolean(INTENT_EXTRA_CO_PUBLISH_DRAFTS, false);
            // No post under the key leaves the image, audio and filter fields at their defaults,
            // and the rest of the screen works with a null post.
            pendingPost = PendingPostService.getPendingPost(pendingPostId);

            if (pendingPost != null) {
                imagePath = pendingPost.getImageFilePath();
                // The filtered file is preferred when present, else the raw recording.
                audioFilePath = !TextUtils.isEmpty(pendingPost.getFilterAudioFilePath()) ? pendingPost.getFilterAudioFilePath() : pendingPost.getRawAudioFilePath();
                audioFilterName = pendingPost.getFilterAudioName();
                
                // Magic audio uses the length stored in its own info; any other filter starts from
                // the raw length.
                if (StringUtils.equalsIgnoreCase(audioFilterName, PaPaAudioFilter.AudioFilterName.FilterMagicAudio.getValue())) {
                	 audioLength = pendingPost.getMagicAudioInfo().getAudioLength();
                } else {
                     audioLength = pendingPost.getRawAudioLength();
                }
                
                customMusicInfo = pendingPost.getCustomFilterInfo();
                backgroundMusicVolume = pendingPost.getBackgroundMusicVolume();
                if (StringUtils.equalsIgnoreCase(PaPaAudioFilter.AudioFilterName.Quick.getValue(), audioFilterName)) {
                	// the quick filter shortens playback to two thirds
                	audioLength =  (long) (audioLength * 0.6666667f);
                }
                
                // Only drafts with local files are checked for an offline filter, in the
                // background.
                if (fromDraft && !coPublishDrafts) {
                    loadDraftAudioFilter(pendingPostId);
                }
            }
        }
    }

    /**
     * Finds views and wires listeners before the restore calls. restoreSinaSyncState needs the
     * sync layout, restoreFromArguments needs the caption and title boxes, and refreshTagViews
     * needs tagsJson already restored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResource(), container, false);


        countText = (TextView) v.findViewById(R.id.count);
        titleEditText = (EditText) v.findViewById(R.id.title);
        titleEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Input over 20 characters is cut back to the first 20 with the cursor at the end.
            // That setText fires this watcher again with length 20, and that second call updates
            // the count; a 25-character paste ends as 20 characters and one toast.
            @Override
            public void afterTextChanged(Editable s) {
                final String content = s.toString();
                int length = content.length();
                if (length > 20) {
                    titleEditText.setText(content.subSequence(0, 20));
                    titleEditText.setSelection(20);
                    Toaster.toastShort(R.string.publish_title_too_long);
                } else {
                    countText.setText(AppContext.getString(R.string.publish_title_count, length));
                }
            }
        });
        photoLayout = (ViewGroup) v.findViewById(R.id.publisher_photo_layout);
        photoView = (PaImageView) photoLayout.findViewById(R.id.photo);
        photoMaskLayout = (FrameLayout) photoLayout.findViewById(R.id.photo_mask);
        replayLayout = (ViewGroup) photoLayout.findViewById(R.id.replay_layout);
        replayDurationText = (TextView) photoLayout.findViewById(R.id.replay_duration);

        previewSeekBar = (SeekBar) photoLayout.findViewById(R.id.preview_seekbar);
        contentEditText = (SpannableEditText) v.findViewById(R.id.publisher_submit_edit_text);
        transparentBackButton = (ImageButton) v.findViewById(R.id.actionbar_transparent_back);

        tagLayout = (FlowLayout) v.findViewById(R.id.tag_name);
        tagDetailLayout = v.findViewById(R.id.tag_detail_background_layout);
        addTagsView = v.findViewById(R.id.add_tags);
        atSomeoneText = (TextView) v.findViewById(R.id.at_someone);
        syncWeiboLayout = (FrameLayout) v.findViewById(R.id.sync_weibo);

        atSomeoneText.setOnClickListener(this);
        photoView.setOnClickListener(this);
        syncWeiboLayout.setOnClickListener(this);
        addTagsView.setOnClickListener(this);
        tagDetailLayout.setOnClickListener(this);
        transparentBackButton.setOnClickListener(this);

        contentEditText.setInputListener(this);
        // Back pressed while the caption box has focus opens the exit menu on key up; the key-down
        // event is not consumed here.
        contentEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        return PublishSubmitFragment.this.onBackPressed();
                    }
                }
                return false;
            }
        });

        restoreSinaSyncState();

        // 预览
        loadCoverAndDuration();

        restoreFromArguments();

        refreshTagViews();


        return v;
    }

    /**
     * Each normal edit resynchronizes atInfoMap and the mention count with the spans left in the
     * text.
     */
    @Override
    public void onNormalInput(int start, int before, int count) {
        syncAtInfoFromSpans(start, before, count);
    }

    /**
     * Resets the cover seek bar, pauses any open preview dialog and hides the keyboard.
     */
    @Override
    public void onPause() {
        super.onPause();

        previewSeekBar.setProgress(0);
        if (previewDialog != null) {
            previewDialog.onPause();
        }
        hideKeyboard();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (previewDialog != null) {
            previewDialog.onResume();
        }
    }

    /**
     * Writes pendingPostId under the same key name that onCreate reads from the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(INTENT_EXTRA_PENDING_POST_KEY, pendingPostId);
    }

    /**
     * Shows a loading dialog when the bind request starts. On success it marks the account bound
     * and turns sync on. When the request finishes it clears WebView cookies and dismisses the
     * loading dialog.
     */
    private class BindSinaCallbacks extends AbstractApiCallbacks<NeverBinded> {

        @Override
        protected void onResponse(ApiResponse<NeverBinded> response) {
            showBindError(response);
            super.onResponse(response);
        }

        @Override
        protected void onSuccess2(NeverBinded neverBinded) {
            // The bound status is updated in the store, the profile reload flag and Variables, so
            // later screens and onSinaSyncClicked see "Binded".
            UserStore.setBindSinaWeibo(true);
            BindFragment.setReloadProfile();
            selectSinaSync();
            Variables.setBindSinaStatus("Binded");
        }

        @Override
        public void onRequestFinished() {
            super.onRequestFinished();
            // The cookie sync manager instance is created before CookieManager is used, and all
            // WebView cookies are then removed.
            CookieSyncManager.createInstance(getActivity());
            CookieManager.getInstance().removeAllCookie();
            LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
        }

        @Override
        public void onRequestStart() {
            super.onRequestStart();
            // The loading dialog is posted to the handler and shown allowing state loss, so it can
            // open after the fragment's state is saved.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    LoadingDialogFragment.newInstance(R.string.bind_loading).showLoadingAllowingStateLoss(getFragmentManager(), getSimpleName());
                }

            });
        }

    }

    /**
     * Handles the SDK authorization result. Cancel switches later attempts to the web flow,
     * success stores the token and binds, and an error reports it and falls back to the web flow.
     */
    private class SinaAuthListener implements com.sina.weibo.sdk.a.c {

        @Override
        public void onCancel() {
            sinaAuthCancelled = true;
        }

        @Override
        public void onComplete(Bundle bundle) {

            sinaAccessToken = bundle.getString("access_token");
            String expiresIn = bundle.getString("expires_in");
            String userId = bundle.getString("uid");

            if (!TextUtils.isEmpty(sinaAccessToken)) {
                // expires_in arrives as a string of seconds and is converted to a long before the
                // token is stored.
                Long seconds = NumberUtils.toLong(expiresIn);
                SinaWeiboAccount.store(getActivity(), sinaAccessToken, null, seconds);
                new BindSinaRequest(getActivity(), getLoaderManager(), new BindSinaCallbacks()).submitUid(sinaAccessToken, userId);
            }
        }

        @Override
        public void onWeiboException(com.sina.weibo.sdk.b.c e) {
            Toaster.toastLong(R.string.bind_weibosdk_err);
            SendReport.loginErrReport(e);
            // After an SDK error the web authorization flow is started at once.
            startSinaAuthorize();
        }

    }

}
