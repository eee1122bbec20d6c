/*
 * Runs the last step of publishing a recorded audio post. onCreate loads the PendingPost named in
 * the fragment arguments and sets up the sync flags from the stored binding states and, for a
 * draft, from the post itself. onCreateView builds the views, sets each sync toggle from those
 * flags, adds any preset tags and mentions, and restores a draft caption. While the user edits,
 * @-mentions live both as TextSpan spans in the edit text and in the atUsers map keyed by user id,
 * and onNormalInput rebuilds the map from the spans. Publishing or saving runs savePendingPost,
 * which writes flags, caption placeholders, mention JSON and filter choices into the PendingPost
 * before PendingPostService takes it. The bind flows for Sina, QQ and Renren end in the nested
 * listener classes, which mark the binding as done and turn the matching toggle on.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renn.rennsdk.RennClient;
import com.weibo.sdk.android.b_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import me.papa.AppContext;
import me.papa.Constants;
import me.papa.Variables;
import me.papa.Preferences;
import me.papa.R;
import me.papa.activity.MainFragmentActivity;
import me.papa.activity.PublisherActivity;
import me.papa.activity.PublisherSelectActivity;
import me.papa.api.ApiHttpClient;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.store.UserStore;
import me.papa.model.NeverBinded;
import me.papa.api.request.BindQzoneRequest;
import me.papa.api.request.BindRenrenRequest;
import me.papa.api.request.BindSinaRequest;
import me.papa.cache.PaImageCache;
import me.papa.filter.PaPaAudioFilter;
import me.papa.model.AtInfo;
import me.papa.model.MusicInfo;
import me.papa.model.UserInfo;
import me.papa.pendingpost.PendingPost;
import me.papa.qzone.QzoneAccount;
import me.papa.service.CustomObjectMapper;
import me.papa.service.PendingPostService;
import me.papa.task.ShowLocalImageTask;
import me.papa.utils.CaptionUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.LoadingDialog;
import me.papa.utils.QzoneApiUtils;
import me.papa.utils.RenrenApiUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.ThirdPartyShareUtil;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.PapaDialogBuilder;
import me.papa.widget.PublisherPreviewDialog;
import me.papa.widget.SpannableEditText;
import me.papa.widget.TextSpan;

import org.json.JSONStringer;

public class PublisherSubmitFragment extends BaseFragment implements View.OnClickListener, SpannableEditText.InputListener
{
	/**
	 * Request code for the Sina login fragment opened by showSinaLogin; handleSocialResult binds
	 * the returned token and uid under this code.
	 */
	private static final int REQUEST_CODE_BIND_WEIBO = 102;
	/**
	 * Request code that handleSocialResult treats as a QZone authorization result carrying an
	 * access token in the intent extras.
	 */
	private static final int REQUEST_CODE_BIND_QZONE = 101;
	/**
	 * Used for two screens: the friend picker, whose result onActivityResult reads as mention
	 * JSON, and the filter screen, whose result handleSocialResult reads as filter name, preview
	 * path, length and volume.
	 */
	private static final int REQUEST_CODE_SELECT_FRIENDS = 1001;
	/**
	 * Values of pendingBindTarget, which tell QzoneBindListener which of the two QQ toggles to
	 * switch on once the shared QQ binding succeeds.
	 */
	private static final int BIND_TARGET_QZONE = 0;
	private static final int BIND_TARGET_QQ = 1;

	/**
	 * Holds the cover, play icon and playback controls, and is passed to PublisherPreviewDialog
	 * when the cover is tapped.
	 */
	private ViewGroup previewContainer;
	private ImageView playIcon;
	private ViewGroup controlsContainer;
	private TextView durationText;
	private SeekBar seekBar;
	private ImageView coverImage;

    /**
     * Open id sent with the QZone token; it is read from the saved QzoneAccount after the open id
     * fetch succeeds and keeps its earlier value when no account is stored.
     */
    String qzoneOpenId;

    /**
     * When true, the sync flags, filter, music volume and caption come from the stored post, the
     * tag and mention arguments are ignored, and re-record does not save the post again.
     */
    boolean fromDraft;

    /**
     * Set once Sina single sign-on reports an exception; after that the Sina bind dialog opens the
     * login page instead of starting sign-on again.
     */
    boolean sinaAuthorized;
    
    /**
     * Key of the post being edited, read from the arguments, saved in onSaveInstanceState and
     * passed to the filter screen.
     */
    private String pendingPostId;

	/**
	 * The post being edited; the cover click, restoreCaption, savePendingPost and the exit dialog
	 * all read it directly, so it must have been found in onCreate.
	 */
	PendingPost pendingPost;

	private ImageView backButton;
	private ActionbarButton publishButton;
	
	private FrameLayout sinaToggle;
	
	private FrameLayout qzoneToggle;
	private FrameLayout qqWeiboToggle;
	private FrameLayout renrenToggle;

	/**
	 * Binding states read from preferences; only "Binded", "UnBind" and "Expired" are acted on,
	 * and the bind listeners set them to "Binded".
	 */
	String bindWeibo;
	String bindQQ;
	String bindRenren;

	/**
	 * Sync choices, kept in step with the toggle views by the setXOn and setXOff methods and
	 * copied into the post by savePendingPost; any state not handled in onCreate leaves them on.
	 */
	private boolean syncSina = true;
	private boolean syncQZone = true;
	private boolean syncQQWeibo = true;
	private boolean syncRenren = true;

	// 是否已设置缺省值, 标签用这个变量来控制是否只设置一次
	private boolean initialTagsPending = true;

	/**
	 * Only read by savePendingPost; while it is null the post's coordinates are not written.
	 */
	private Location lastLocation;

	private TextView atButton;
	private TextView topicButton;

	private SpannableEditText contentEditText;
	
	b_2 sinaAuthInfo;
	public com.weibo.sdk.android.a.a ssoHandler;
	/**
	 * Number of mention spans counted by onNormalInput, passed to the friend picker so it knows
	 * how many are already chosen.
	 */
	private int selectedFriendsCount;
	/**
	 * Cover image path taken from the pending post and loaded into coverImage by refreshAudioInfo.
	 */
	private String imageFilePath;
	/**
	 * Filled in when the cover finishes loading, so a preview opened before that gets whatever
	 * value it holds then.
	 */
	Bitmap coverBitmap;

	/**
	 * Filtered audio file when the post has one, otherwise the raw recording; replaced by the path
	 * the filter screen returns.
	 */
	private String previewFilePath;
	/**
	 * Audio length in milliseconds; zero or less hides the audio controls and clears the post's
	 * audio id on save.
	 */
	private long audioLength;
	/**
	 * Read by savePendingPost only when no filter name is set, and then the audio is re-encoded
	 * through PendingPostService.recodeAudio.
	 */
	private boolean needRecode;
	/**
	 * When true, publishing also records count log event 208.
	 */
	private boolean fromAudioPic;
	String weiboToken;
	/**
	 * Either BIND_TARGET_QZONE or BIND_TARGET_QQ, set before showBindDialog; its default of zero
	 * selects QZone.
	 */
	int pendingBindTarget;
	
	/**
	 * Key of the draft this edit came from; savePendingPost deletes that stored draft so that
	 * saving or publishing does not leave a duplicate.
	 */
	private String draftPostKey;
	private TextView filterButton;

	/**
	 * Filter name chosen for the audio; updateFilterView maps it to an icon and label, and
	 * "Original" clears the filter on save.
	 */
	private String filterName;
	/**
	 * Background music volume, 1 by default, stored on the post only for filters that have
	 * background music.
	 */
	private float bgmVolume = 1f;
	/**
	 * Music picked for the "FilterAdd" filter; its path goes to the preview dialog and its title
	 * and album art to the filter button.
	 */
	private MusicInfo customFilterInfo;
	
	/**
	 * Created on each cover tap and paused and resumed along with the fragment.
	 */
	private PublisherPreviewDialog previewDialog;

	private ImageView albumArtView;

	private ImageView albumArtOverlay;

	/**
	 * Mentioned users keyed by id, so picking the same user twice keeps one entry; savePendingPost
	 * serializes its values into the post's two mention JSON fields.
	 */
	private HashMap<String, AtInfo> atUsers;

	ThirdPartyShareUtil thirdPartyShare;

	/**
	 * Set once in onCreate; when false the Weixin toggle only shows a not-installed dialog, and a
	 * draft's Weixin sync is turned off.
	 */
	private boolean weixinAvailable;
	/**
	 * Set when the friend picker returns a result, and cleared at the start of handleSocialResult
	 * for any result that is not a cancel.
	 */
	private boolean atChanged;
	private FrameLayout weixinToggle;
	/**
	 * Off by default, unlike the other sync flags; only a draft or a tap turns it on.
	 */
	private boolean syncWeixin = false;

	{
		atUsers = new HashMap<String, AtInfo>();
	}

	public PublisherSubmitFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Third-party share settings are loaded before anything else in onCreate runs.
        thirdPartyShare = new ThirdPartyShareUtil(getActivity());
        thirdPartyShare.loadSettings();
        
        bindWeibo = Preferences.getInstance(AppContext.getContext()).getBindWeibo();
        bindQQ = Preferences.getInstance(AppContext.getContext()).getBindQQ();
        bindRenren = Preferences.getInstance(AppContext.getContext()).getBindRenren();

        // Each network keeps its default of on unless its stored state is one of the three handled
        // strings.
        if (StringUtils.equals(bindWeibo, "Binded"))
        {
            syncSina = true;
        }
        else if (StringUtils.equals(bindWeibo, "UnBind")
                || StringUtils.equals(bindWeibo, "Expired"))
        {
            syncSina = false;
        }

        // QZone and QQ Weibo share one QQ binding.
        if (StringUtils.equals(bindQQ, "Binded"))
        {
            syncQZone = true;
            syncQQWeibo = true;
        }
        else if (StringUtils.equals(bindQQ, "UnBind")
                || StringUtils.equals(bindQQ, "Expired"))
        {
            syncQZone = false;
            syncQQWeibo = false;
        }

        if (StringUtils.equals(bindRenren, "Binded"))
        {
            syncRenren = true;
        }
        else if (StringUtils.equals(bindRenren, "UnBind")
                || StringUtils.equals(bindRenren, "Expired"))
        {
            syncRenren = false;
        }
        
        weixinAvailable = com.tencent.mm.sdk.openapi.e.a(AppContext.getContext(), "YOUR_WEIXIN_APP_ID").a();

		sinaAuthInfo = b_2.a("YOUR_WEIBO_APP_KEY", "http://app.example/user/connect/sina/token");

		// Without arguments nothing is loaded and pendingPost stays null.
		if (getArguments() != null)
		{
			draftPostKey = getArguments().getString(
					"PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY");
			needRecode = getArguments().getBoolean("PublisherSubmitFragment.INTENT_EXTRA_NEED_RECODE_SPEEX");
			fromAudioPic = getArguments().getBoolean("PublisherSubmitFragment.INTENT_EXTRA_PENDING_FROME_AUDIO_PIC");
			fromDraft = getArguments().getBoolean(
					"PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_FROM_DRAFT");
			pendingPostId = getArguments().getString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_ID");

			// The post is looked up by the id from the arguments; if it is not found, the image,
			// audio and draft fields keep their defaults.
			pendingPost = PendingPostService.getPendingPost(pendingPostId);
			if (pendingPost != null)
			{
				imageFilePath = pendingPost.getImageFilePath();
				// Prefers the filtered audio: with a filtered path of "f.spx" and a raw path of
				// "r.spx", preview uses "f.spx", and with an empty filtered path it uses "r.spx".
				previewFilePath = !TextUtils.isEmpty(pendingPost
						.getFilterAudioFilePath()) ? pendingPost
						.getFilterAudioFilePath() : pendingPost
						.getRawAudioFilePath();
				audioLength = pendingPost.getRawAudioLength();

				// Values from a draft override the binding-based flags set above, so the user's
				// earlier choices come back even if bindings have changed since.
				if (fromDraft)
				{
					syncSina = pendingPost.getSyncToSinaWeibo();
					syncWeixin = pendingPost.getSyncToWeixin();
					if(!weixinAvailable && syncWeixin) syncWeixin=false;
					syncQZone = pendingPost.getSyncToQQZone();
					syncQQWeibo = pendingPost.getSyncToQQWeibo();
					syncRenren = pendingPost.getSyncToRenren();
					filterName = pendingPost.getFilterAudioName();
					// A draft with the "Quick" filter shows two thirds of the raw length: 9000 ms
					// becomes 9000 times 0.6666667, which truncates to 6000 ms.
					if(StringUtils.equals("Quick", filterName))
					{
						audioLength *= 0.6666667F;
					}
					
					customFilterInfo = pendingPost.getCustomFilterInfo();
					bgmVolume = pendingPost.getBackgroundMusicVolume();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Sync flags and filter state must already be set by onCreate, because the toggles and the
		// filter button below are drawn from them.
		View v = inflater.inflate(R.layout.papa_fragment_publisher_submit,
				container, false);

		previewContainer = (ViewGroup) v.findViewById(R.id.preview);
		coverImage = (ImageView) previewContainer.findViewById(R.id.cover);
		playIcon = (ImageView) previewContainer.findViewById(R.id.play_icon);
		controlsContainer = (ViewGroup) previewContainer.findViewById(R.id.controls);
		durationText = (TextView) previewContainer.findViewById(R.id.duration);
		seekBar = (SeekBar) previewContainer.findViewById(R.id.seekbar);

		contentEditText = (SpannableEditText) v.findViewById(R.id.edit_content);
		backButton = (ImageView) v.findViewById(R.id.btn_back);
		publishButton = (ActionbarButton) v.findViewById(R.id.btn_publish);
		publishButton.setResource(R.string.papa_recorder_publish);
		atButton = (TextView) v.findViewById(R.id.btn_at);
		topicButton = (TextView) v.findViewById(R.id.btn_topic);
		filterButton = (TextView) v.findViewById(R.id.btn_filter);
		albumArtView = (ImageView) v.findViewById(R.id.album_art);
		albumArtOverlay = (ImageView) v.findViewById(R.id.album_art_overlay);

		sinaToggle = (FrameLayout) v.findViewById(R.id.btn_sync_sina);
		weixinToggle = (FrameLayout) v.findViewById(R.id.btn_sync_weixin);
		qzoneToggle = (FrameLayout) v.findViewById(R.id.btn_sync_qzone);
		qqWeiboToggle = (FrameLayout) v.findViewById(R.id.btn_sync_qqweibo);
		renrenToggle = (FrameLayout) v.findViewById(R.id.btn_sync_renren);

		atButton.setOnClickListener(this);
		topicButton.setOnClickListener(this);
		coverImage.setOnClickListener(this);
		sinaToggle.setOnClickListener(this);
		weixinToggle.setOnClickListener(this);
		qzoneToggle.setOnClickListener(this);
		qqWeiboToggle.setOnClickListener(this);
		renrenToggle.setOnClickListener(this);
		filterButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		publishButton.setOnClickListener(this);

		// Typing '@' reaches onAtInput and opens the friend picker; other edits reach
		// onNormalInput, which resyncs atUsers with the spans.
		contentEditText.setInputListener(this);
		// Back on the keyboard goes through onBackPressed, which shows the exit dialog and
		// consumes the key; acting only on ACTION_UP gives one dialog per press.
		contentEditText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
					return onBackPressed();
				}
				return false;
			}
		});
		contentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus){
					showKeyboard();
				}else{
					hideKeyboard();
				}
			}
		});

		// Each setter also rewrites its flag, so after this block each flag and its toggle view
		// agree.
		if (syncSina)
		{
			this.setSinaOn();
		}
		else
		{
			this.setSinaOff();
		}
		
		if (syncWeixin)
		{
			this.setWeixinOn();
		}
		else
		{
			this.setWeixinOff();
		}
		
		if (syncQZone)
		{
			this.setQzoneOn();
		}
		else
		{
			this.setQzoneOff();
		}

		if (syncQQWeibo)
		{
			this.setQQWeiboOn();
		}
		else
		{
			this.setQQWeiboOff();
		}

		if (syncRenren)
		{
			this.setRenrenOn();
		}
		else
		{
			this.setRenrenOff();
		}

		// Loads the cover and the duration, then draws the filter button and album art for the
		// current filter name.
		refreshAudioInfo();
		
		updateFilterView();

		// The @ button shows only its icon, with its bounds set to the drawable's own size so it
		// draws when set as a compound drawable.
		atButton.setText("");
		Drawable atIcon = getResources().getDrawable(R.drawable.papa_icon_at);
		atIcon.setBounds(0, 0, atIcon.getIntrinsicWidth(),
				atIcon.getIntrinsicHeight());
		atButton.setCompoundDrawables(atIcon, null, null, null);

		// Preset tags and mentions are added only for a new post and only the first time the view
		// is built, so a rebuilt view does not append them again.
		if (initialTagsPending && !fromDraft)
		{
			// 设置标签
			List<String> tags = getArguments().getStringArrayList(
					"PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS");
			if(!CollectionUtils.isEmpty(tags))
			{
				StringBuilder b = new StringBuilder();
				for (String s : tags)
				{
					// Each tag is wrapped in '#' on both sides: tags "music" and "cat" append
					// "#music##cat#".
					b.append("#" + s + "#");
				}
				if(!TextUtils.isEmpty(b))
				{
					contentEditText.append(b);
				}
				// The topic button switches to its icon only when the arguments held tags.
				topicButton.setText("");
				Drawable topicIcon = getResources()
						.getDrawable(R.drawable.papa_icon_topics);
				topicIcon.setBounds(0, 0, topicIcon.getIntrinsicWidth(),
						topicIcon.getIntrinsicHeight());
				topicButton.setCompoundDrawables(topicIcon, null, null, null);
			}

			// 设置At人
			List<AtInfo> atUsers = (List<AtInfo>) getArguments().getSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_AT_USERS");
			if(!CollectionUtils.isEmpty(atUsers))
			{
				// addAtUsers needs an ArrayList, so the serialized list in the arguments has to be
				// one for this cast to hold.
				addAtUsers((ArrayList<AtInfo>) atUsers);
			}
		}

		if (initialTagsPending) {
			initialTagsPending = false;
		}

		// Runs after the tag block, so a draft's caption replaces the whole text of the edit box.
		if (fromDraft)
		{
			restoreCaption();
		}

		return v;
	}

	/**
	 * Package-private and final so the nested bind listeners can turn the toggle on after a bind
	 * succeeds.
	 */
	final void setSinaOn()
	{
		syncSina = true;
		sinaToggle.findViewById(R.id.radio_aim).setVisibility(View.VISIBLE);
		sinaToggle.findViewById(R.id.toggle).setBackgroundResource(R.drawable.radio_sina_on);
	}

	private void setSinaOff()
	{
		syncSina = false;
		sinaToggle.findViewById(R.id.radio_aim).setVisibility(View.GONE);
		sinaToggle.findViewById(R.id.toggle).setBackgroundResource(R.drawable.radio_sina_off);
	}
	/**
	 * The Weixin toggle uses its own view id, weixin_toggle, instead of the shared toggle id.
	 */
	private void setWeixinOn()
	{
		syncWeixin = true;
		weixinToggle.findViewById(R.id.radio_aim).setVisibility(View.VISIBLE);
		weixinToggle.findViewById(R.id.weixin_toggle).setBackgroundResource(R.drawable.radio_weixin_on);
	}

	private void setWeixinOff()
	{
		syncWeixin = false;
		weixinToggle.findViewById(R.id.radio_aim).setVisibility(View.GONE);
		weixinToggle.findViewById(R.id.weixin_toggle).setBackgroundResource(R.drawable.radio_weixin_off);
	}
	
	final void setQzoneOn()
	{
		syncQZone = true;
		qzoneToggle.findViewById(R.id.radio_aim).setVisibility(View.VISIBLE);
		qzoneToggle.findViewById(R.id.qzone_toggle).setBackgroundResource(
				R.drawable.sync_qzone_on);
	}

	private void setQzoneOff()
	{
		syncQZone = false;
		qzoneToggle.findViewById(R.id.radio_aim).setVisibility(View.GONE);
		qzoneToggle.findViewById(R.id.qzone_toggle).setBackgroundResource(
				R.drawable.sync_qzone_off);
	}
	
	final void setQQWeiboOn()
	{
		syncQQWeibo = true;
		qqWeiboToggle.findViewById(R.id.radio_aim).setVisibility(View.VISIBLE);
		qqWeiboToggle.findViewById(R.id.qqweibo_toggle).setBackgroundResource(
				R.drawable.sync_qqweibo_on);
	}

	private void setQQWeiboOff()
	{
		syncQQWeibo = false;
		qqWeiboToggle.findViewById(R.id.radio_aim).setVisibility(View.GONE);
		qqWeiboToggle.findViewById(R.id.qqweibo_toggle)
				.setBackgroundResource(
				R.drawable.sync_qqweibo_off);
	}
	
    final void setRenrenOn()
    {
        syncRenren = true;
        renrenToggle.findViewById(R.id.radio_aim).setVisibility(
                View.VISIBLE);
        renrenToggle.findViewById(R.id.pref_renren_toggle).setBackgroundResource(R.drawable.sync_renren_on);
    }

    private void setRenrenOff()
    {
        syncRenren = false;
        renrenToggle.findViewById(R.id.radio_aim).setVisibility(
                View.GONE);
        renrenToggle.findViewById(R.id.pref_renren_toggle).setBackgroundResource(R.drawable.sync_renren_off);
    }
	
	@Override
	public void onPause()
	{
		// The playback position is reset and pending handler messages 1 and 2 are dropped; the
		// same handler is given to PublisherPreviewDialog.
		seekBar.setProgress(0);
		handler.removeMessages(1);
		handler.removeMessages(2);

		hideKeyboard();

		if (previewDialog != null)
		{
			previewDialog.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		if (previewDialog != null)
			previewDialog.resume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the post id is kept; the other fields are rebuilt from the arguments and the post
		// in onCreate.
		outState.putString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_ID", pendingPostId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
            case REQUEST_CODE_SELECT_FRIENDS:
            {
                // Only a successful friend-picker result is handled here; filter and bind results
                // go through handleSocialResult.
                if (resultCode == Activity.RESULT_OK && data.getExtras() != null)
                {
                    Bundle extras = data.getExtras();
                    atChanged = true;
                    
                    String atJson = extras
                            .getString("PublisherSubmitFragment.INTENT_EXTRA_AT_JSON");
                    if (!TextUtils.isEmpty(atJson))
                    {
                        CustomObjectMapper objectMapper = CustomObjectMapper
                                .getInstance(getActivity());
                        JsonNode root = null;
                        try
                        {
                            // The picker returns JSON of the form {"at":[...]}; the array under
                            // "at" becomes the list of AtInfo.
                            root = objectMapper.readValue(atJson, JsonNode.class);
                        }
                        catch (JsonParseException e)
                        {
                            e.printStackTrace();
                        }
                        catch (JsonMappingException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        List<AtInfo> atInfos = objectMapper.readArrayList(
                                root.get("at"), AtInfo.class);
                        if (contentEditText != null && !CollectionUtils.isEmpty(atInfos))
                        {
                            Editable editable = contentEditText.getText();
                            // If the caret follows an '@' the user typed, which is what opened the
                            // picker, that character is removed so the span's own '@' is not
                            // doubled; with "hi @" and the caret at 4, index 3 is deleted.
                            if (!TextUtils.isEmpty(editable) && contentEditText.getSelectionEnd() > 0)
                            {
                                if (editable.charAt(contentEditText.getSelectionEnd() - 1) == '@')
                                {
                                    editable.delete(contentEditText.getSelectionEnd() - 1, contentEditText.getSelectionEnd());
                                }
                            }

                            for (AtInfo atInfo : atInfos)
                            {
                                // The span shows the nickname when it is not empty and the name
                                // otherwise, and the span itself carries the AtInfo.
                                String atText = "@" + (TextUtils.isEmpty(atInfo.getNickname()) ? atInfo.getName() : atInfo.getNickname());
                                contentEditText.appendAtSpan(atText, atInfo);
                                // Keyed by id, so re-picking a user replaces the earlier entry.
                                atUsers.put(atInfo.getId(), atInfo);
                            }
                            
                            // Focus goes back to the text, and the focus listener also shows the
                            // keyboard.
                            contentEditText.requestFocus();
                            showKeyboard();
                        }
                    }
                }
            } break;
		    default:
		        break;
		}
	}
	
	/**
	 * Handles results from binding social network accounts and from the
	 * audio filter screen.
	 */
	public final void handleSocialResult(int requestCode, int resultCode, Intent data)
    {
        // A result code of 11003 is reported as a cancelled authorization, and then no request
        // code is looked at.
        if (resultCode == 11003)
        {
            Toaster.show(getActivity(), R.string.papa_message_cancel_auth);
        }
        else
        {
            if (atChanged)
            {
                atChanged = false;
            }
            
            switch (requestCode)
            {
                // QZone binding runs in two steps: the open id is fetched for the token, then the
                // token and open id are sent to the server; the loading dialog shown here is
                // closed by BindListener.onRequestFinished.
                case REQUEST_CODE_BIND_QZONE:
                {
					if(data != null && resultCode == Activity.RESULT_OK)
					{
						LoadingDialog.showLoadingResId(getActivity(), R.string.papa_auth_processing);
						// Kept in a field so the open id callback can send the token after the
						// fetch returns.
						qzoneToken = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
						QzoneApiUtils qzoneUtils = new QzoneApiUtils(getActivity(), new QzoneApiUtils.FetchQzoneListener()
                        {
                            @Override
                            public void onSuccess(String openId)
                            {
                                // The open id is taken from the saved QzoneAccount, not from the
                                // callback argument.
                                QzoneAccount qzoneAccount = QzoneAccount.load(getActivity());
                                if (qzoneAccount != null)
                                {
                                    qzoneOpenId = qzoneAccount.getOpenId();
                                }
                                
                                BindQzoneRequest bindQzoneRequest = new BindQzoneRequest(
                                        PublisherSubmitFragment.this.getActivity(), PublisherSubmitFragment.this
                                                .getLoaderManager(),
                                        new QzoneBindListener(PublisherSubmitFragment.this, (byte) 0));
                                bindQzoneRequest.submitToken(qzoneToken, qzoneOpenId);
                            }
                            
							@Override
							public void onError()
							{
							}
						});
						qzoneUtils.fetchOpenId(qzoneToken);
					}
                } break;

                case REQUEST_CODE_BIND_WEIBO:
                {
                    if (data != null && resultCode == Activity.RESULT_OK)
                    {
                        weiboToken = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
                        final String uid = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_WEIBO_UID");
                        if (!TextUtils.isEmpty(weiboToken))
                        {
                        	// Posted to the handler so the dialog and the request run after this
                        	// result callback has returned.
                        	handler.post(new Runnable()
                        	{
								@Override
								public void run()
								{
		                            LoadingDialog.showLoadingResId(getActivity(), R.string.papa_auth_processing);
                                    BindSinaRequest bindSinaRequest = new BindSinaRequest(
                                            PublisherSubmitFragment.this.getActivity(), getLoaderManager(),
                                            new SinaBindListener(PublisherSubmitFragment.this, (byte) 0));
                                    bindSinaRequest.submitUid(weiboToken, uid);
								}
                        	});
                        }
                    }
                } break;
                
                // The Sina sign-on result is passed to ssoHandler when one was created; otherwise
                // the Sina login page is opened.
                case Constants.REQUEST_CODE_SINA_AUTH_ACTIVITY_CODE:
                {
                    if (ssoHandler != null)
                    {
                        ssoHandler.a(requestCode, resultCode, data);
                    }
                    else
                    {
                    	showSinaLogin();
                    }
                } break;

				// This is the filter screen's result, which shares its request code with the
				// friend picker; all four values are taken from the extras, with the volume
				// defaulting to 1.0.
				case REQUEST_CODE_SELECT_FRIENDS:
				{
					if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
					{
						filterName = data.getExtras().getString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_AUDIO_FILTER_NAME");
						previewFilePath = data.getExtras().getString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_PREVIEW_FILE_PATH");
						// The returned length is cast to int before being stored in the long
						// field.
						audioLength = (int) data.getExtras().getLong("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_PREVIEW_AUDIO_LENGTH");
						bgmVolume = data.getExtras().getFloat("PublisherSubmitFragment.INTENT_EXTRA_BGM_VOLUME", 1.0f);
						if (StringUtils.equals(filterName, "FilterAdd"))
						{
							// Custom music is read only for "FilterAdd"; other filters keep any
							// earlier customFilterInfo.
							customFilterInfo = (MusicInfo) data.getExtras().getSerializable("MusicClipFragment.INTENT_EXTRA_MUSIC_INFO");
						}
						// The view refresh is posted to the handler so it runs after the result
						// has been delivered.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								updateFilterView();
								refreshAudioInfo();
							}
						});
					}
				}
                    break;
                    
                default:
                    break;
            }
        }
    }

	final void refreshAudioInfo() {
		// The cover loads in the background; coverBitmap is only set when the listener fires.
		ShowLocalImageTask.load(imageFilePath, coverImage,
				false, new ShowLocalImageTask.LocalBitmapListener()
				{
					@Override
					public void onComplete(Bitmap bitmap)
					{
						coverBitmap = bitmap;
					}
				});

		// With no audio the play icon, controls, seek bar, filter button and album art are all
		// hidden.
		if (audioLength <= 0)
		{
			playIcon.setVisibility(View.GONE);
			controlsContainer.setVisibility(View.GONE);
			seekBar.setVisibility(View.GONE);
			filterButton.setVisibility(View.GONE);
			albumArtOverlay.setVisibility(View.GONE);
			albumArtView.setVisibility(View.GONE);
		}
		else
		{
			// 400 ms is added before converting, so 4700 ms of audio is formatted from 5100 ms.
			durationText.setText(Utils.getAudioTimeStr(
					Utils.msToSeconds(audioLength + 400), true));
		}
	}

	final void updateFilterView()
	{
		// Album art starts hidden and is shown again only for "FilterAdd".
		albumArtOverlay.setVisibility(View.GONE);
		albumArtView.setVisibility(View.GONE);

		Drawable img = null;
		// A known filter name picks an icon here and a label below; a null or unknown name leaves
		// the button's text and icon as they were.
		if (StringUtils.equals(filterName, "Cheerful"))
		{
			img = getResources().getDrawable(R.drawable.papa_music_cheerful);
		}
		else if (StringUtils.equals(filterName, "Emotional"))
		{
			img = getResources().getDrawable(R.drawable.papa_music_emotion);
		}
		else if (StringUtils.equals(filterName, "Hip-Hop"))
		{
			img = getResources().getDrawable(R.drawable.papa_music_hiphop);
		}
		else if (StringUtils.equals(filterName, "Meow"))
		{
			img = getResources().getDrawable(R.drawable.papa_music_meow);
		}
		else if (StringUtils.equals(filterName, "Original"))
		{
			img = getResources().getDrawable(R.drawable.papa_music_original);
		}
		else if (StringUtils.equals(filterName, "Quick"))
		{
			img = getResources().getDrawable(R.drawable.papa_music_energy);
		}
		else if (StringUtils.equals(filterName, "Woof"))
		{
			img = getResources().getDrawable(R.drawable.papa_music_dog);
		}
		else if (StringUtils.equals(filterName, "Stage"))
		{
			img = getResources().getDrawable(R.drawable.papa_music_stage);
		}
		else if (StringUtils.equals(filterName, "FilterAdd"))
		{
			// the custom music filter shows its own title, so the shared label below is skipped
			Drawable addIcon = getResources().getDrawable(R.drawable.papa_music_more);
			addIcon.setBounds(0, 0, addIcon.getIntrinsicWidth(), addIcon.getIntrinsicHeight());
			filterButton.setCompoundDrawables(addIcon, null, null, null);
			filterButton.setTextColor(getResources().getColor(R.color.pink));

			albumArtOverlay.setVisibility(View.VISIBLE);
			albumArtView.setVisibility(View.VISIBLE);
			if (customFilterInfo != null)
			{
				filterButton.setText(customFilterInfo.getDisplayName());
				if (!TextUtils.isEmpty(customFilterInfo.getAlbumArt()))
				{
					// The album art comes from the image cache first and is loaded from the file
					// path only when the cache returns null.
					Bitmap bitmap = PaImageCache.getInstance(AppContext.getContext()).getBitmap(customFilterInfo.getAlbumArt());
					albumArtView.setImageBitmap(bitmap);
					if (bitmap == null)
					{
						ShowLocalImageTask.load(customFilterInfo.getAlbumArt(), albumArtView, false, null);
					}
				}
			}
		}
		else if (StringUtils.equals(filterName, "AudioCustomized"))
		{
			img = getResources().getDrawable(R.drawable.audio_filter_customized_icon);
		}

		if (img != null)
		{
			img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
			filterButton.setCompoundDrawables(img, null, null, null);

			// The label is chosen from the same names as the icon above; "FilterAdd" never reaches
			// this point because it leaves img null.
			filterButton.setText(
					StringUtils.equals("Original", filterName) ? getResources().getString(R.string.papa_filter_original) :
					StringUtils.equals("Cheerful", filterName) ? getResources().getString(R.string.papa_filter_cheerful) :
					StringUtils.equals("Emotional", filterName) ? getResources().getString(R.string.papa_filter_emotion) :
					StringUtils.equals("Hip-Hop", filterName) ? getResources().getString(R.string.papa_filter_hiphop) :
					StringUtils.equals("Woof", filterName) ? getResources().getString(R.string.papa_filter_dog) :
					StringUtils.equals("Meow", filterName) ? getResources().getString(R.string.papa_filter_meow) :
					StringUtils.equals("Quick", filterName) ? getResources().getString(R.string.papa_filter_energy) :
					StringUtils.equals("Stage", filterName) ? getResources().getString(R.string.papa_filter_stage) :
					StringUtils.equals("AudioCustomized", filterName) ? getResources().getString(R.string.papa_filter_custom) : "");
			filterButton.setTextColor(getResources().getColor(R.color.pink));
		}
	}

	private void restoreCaption()
	{
		// The caption holds mention placeholders such as "{@_h:42}" written by savePendingPost,
		// and the at map holds the matching users as JSON.
		String caption = pendingPost.getCaption();
		String atJson = pendingPost.getAtMap();
		
		// Both must be non-empty; otherwise the edit box keeps the text onCreateView gave it.
		if (TextUtils.isEmpty(caption) || TextUtils.isEmpty(atJson))
		{
			return;
		}
		
		ArrayList<AtInfo> atInfos = parseAtList(atJson);
		contentEditText.setText(caption);

		Matcher m = Utils.AT_PATTERN.matcher(contentEditText.getText());
		while (m.find())
		{
			String group = m.group();
			// The id is what lies between the five-character prefix and the closing brace:
			// "{@_h:42}" gives "42".
			String userId = group.substring(5, group.length() - 1);
			// The start is found with indexOf in the current text rather than taken from the
			// matcher, since earlier replacements shift the offsets.
			int start = contentEditText.getText().toString().indexOf(group);
			AtInfo atInfo = null;
			for (AtInfo info : atInfos)
			{
				if (StringUtils.equals(userId, info.getId()))
				{
					atUsers.put(info.getId(), info);
					atInfo = info;
					break;
				}
			}
			// Only placeholders whose id is in the stored map become spans; any others stay as
			// plain placeholder text.
			if (start >= 0 && atInfo != null)
			{
				contentEditText.replaceWithAtSpan(
						"@" + (TextUtils.isEmpty(atInfo.getNickname()) ? atInfo.getName() : atInfo.getNickname()),
						start, start + group.length(), atInfo);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.cover:
			{
				int[] loc = new int[2];
				coverImage.getLocationInWindow(loc);
				loc[0] += coverImage.getWidth() / 2;
				loc[1] += coverImage.getHeight() / 2;

				// The preview gets the raw audio, the custom music path if any, the filtered
				// preview, the length, the filter name and the volume, so it can play what will be
				// published.
				previewDialog = new PublisherPreviewDialog(getActivity(), this,
						previewContainer, coverBitmap, handler,
						pendingPost.getRawAudioFilePath(),
						customFilterInfo != null ? customFilterInfo.getPath() : null,
						previewFilePath, audioLength, filterName, bgmVolume);
				previewDialog.show();

				// Clearing focus hides the keyboard through the focus listener.
				contentEditText.clearFocus();
			}
				break;

			case R.id.btn_sync_sina:
			    {
	                // Only a bound account can toggle; an unbound or expired one opens the bind
	                // prompt, and any other state does nothing.
	                if (StringUtils.equals(bindWeibo, "Binded"))
	                {
					if (syncSina)
					{
	                            setSinaOff();
					}
					else
					{
	                            setSinaOn();
					}
	                }
	                else if (StringUtils.equals(bindWeibo, "UnBind")
	                        || StringUtils.equals(bindWeibo, "Expired"))
	                {
					new PapaDialogBuilder(getActivity()).setMessage(R.string.papa_message_bind_sina)
							.setTitle(R.string.papa_binding_social_account_dialog_title)
							.setPositiveButton(R.string.papa_binding_dialog_ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									// The network check runs only while the fragment is attached;
									// without a network the bind stops with a toast.
									if (getActivity() != null)
									{
										ApiHttpClient.getInstance(getActivity());
										if (!ApiHttpClient.isNetworkAvailable())
										{
											Toaster.showToast(getActivity(), R.string.papa_message_network_unavilable);
											return;
										}
									}

									// After a failed single sign-on the login page is used;
									// otherwise single sign-on is started with SinaAuthListener2
									// as its callback.
									if (sinaAuthorized)
									{
										showSinaLogin();
									}
									else
									{
										ssoHandler = new com.weibo.sdk.android.a.a(getActivity(), sinaAuthInfo);
										ssoHandler.a(new SinaAuthListener2(PublisherSubmitFragment.this, (byte) 0));
									}
								}
							}).setNegativeButton(R.string.papa_cancel, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
								}
							}).getDialog().show();
	                }
	            } break;
			case R.id.btn_sync_weixin:
			    {
			        // Without Weixin installed the toggle stays off and an information dialog is
			        // shown.
			        if (weixinAvailable)
			        {
				    if(syncWeixin)
					{
							setWeixinOff();
					}
					else
					{
							setWeixinOn();
					}
			        }
				else
				{
					    new PapaDialogBuilder(getActivity())
					            .setMessage(R.string.papa_dialog_tip_weixin_not_installed)
					            .setTitle(R.string.papa_dialog_title_weixin_not_installed)
	                            .setPositiveButton(R.string.papa_btn_known, null)
	                            .getDialog()
	                            .show();
				}
	            } break;
				
			case R.id.btn_sync_qzone:
			    {
	                // QZone and QQ Weibo share the QQ binding; pendingBindTarget records which
	                // toggle started the bind so the success listener turns on that one.
	                if (StringUtils.equals(bindQQ, "Binded"))
	                {
				if (syncQZone)
				{
	                            setQzoneOff();
				}
				else
				{
	                            setQzoneOn();
				}
	                }
	                else if (StringUtils.equals(bindQQ, "UnBind") || StringUtils.equals(bindQQ, "Expired"))
	                {
					pendingBindTarget = BIND_TARGET_QZONE;
	                    showBindDialog();
				}
	            } break;
            case R.id.btn_sync_qqweibo:
                {
                    if (StringUtils.equals(bindQQ, "Binded"))
                    {
                        if (syncQQWeibo)
                        {
                            setQQWeiboOff();
                        }
                        else
                        {
                            setQQWeiboOn();
                        }
                    }
                    else if (StringUtils.equals(bindQQ, "UnBind")
                            || StringUtils.equals(bindQQ, "Expired"))
                    {
                        pendingBindTarget = BIND_TARGET_QQ;
                        showBindDialog();
                    }
                }
                break;
            case R.id.btn_sync_renren:
            {
                if (StringUtils.equals(bindRenren, "Binded"))
                {
                    if (syncRenren)
                    {
                        setRenrenOff();
                    }
                    else
                    {
                        setRenrenOn();
                    }
                }
                else if (StringUtils.equals(bindRenren, "UnBind")
                        || StringUtils.equals(bindRenren, "Expired"))
                {
                    // Renren binding logs in through RenrenApiUtils and then sends the access
                    // token, the mac key and the uid to the server.
                    new PapaDialogBuilder(getActivity()).setMessage(R.string.papa_message_bind_renren)
                            .setTitle(R.string.papa_binding_social_account_dialog_title)
                            .setPositiveButton(R.string.papa_binding_dialog_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which)
                                {
                                    if (getActivity() != null)
                                    {
                                        ApiHttpClient.getInstance(getActivity());
                                        if (!ApiHttpClient.isNetworkAvailable())
                                        {
                                            Toaster.showToast(getActivity(), R.string.papa_message_network_unavilable);
                                            return;
                                        }
                                    }
                                    
                                    renrenApi = new RenrenApiUtils();
                                    renrenApi.login(PublisherSubmitFragment.this.getActivity(), new RenrenApiUtils.RenrenLoginListener()
                                    {
                                        
                                        @Override
                                        public void onSuccess(RennClient rennClient)
                                        {
                                            BindRenrenRequest bindRenrenRequest = new BindRenrenRequest(
                                                    PublisherSubmitFragment.this.getActivity(), PublisherSubmitFragment.this
                                                            .getLoaderManager(),
                                                    new RenrenBindListener(PublisherSubmitFragment.this, (byte) 0));
                                            bindRenrenRequest.submitToken(rennClient.getAccessToken().accessToken,
                                                    rennClient.getAccessToken().macKey, rennClient.getUid().toString());
                                        }
                                        
                                        @Override
                                        public void onCanceled()
                                        {
                                        
                                        }
                                    });
                                }
                            }).setNegativeButton(R.string.papa_cancel, null).getDialog().show();
                }
            } break;
			case R.id.btn_at:
			    {
					startSelectFriends();
			    } break;
            case R.id.btn_topic:
                {
					// Inserts "##" at the caret and puts the caret between the two marks: with the
					// caret at 5, the marks take positions 5 and 6 and the caret moves to 6.
					int selectionEnd = contentEditText.getSelectionEnd();
					contentEditText.getText().insert(selectionEnd, "##");
					contentEditText.setSelection(selectionEnd + 1);
					contentEditText.requestFocus();
					showKeyboard();
                } break;

			case R.id.btn_filter:
                {
					// The filter screen gets the current filter state and returns its choice under
					// REQUEST_CODE_SELECT_FRIENDS, which handleSocialResult reads.
					Bundle args = new Bundle();
					args.putString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_AUDIO_FILTER_NAME", filterName);
					args.putString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_PREVIEW_FILE_PATH", previewFilePath);
					args.putLong("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_AUDIO_LENGTH", audioLength);
					args.putString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_ID", pendingPostId);
					args.putSerializable("MusicClipFragment.INTENT_EXTRA_MUSIC_INFO", customFilterInfo);
					FragmentUtils.startFragmentForResult(getActivity(), new PublisherSoundStretchFragment(), args, REQUEST_CODE_SELECT_FRIENDS);
                } break;
				
			case R.id.btn_back:
                {
					showExitDialog();
                }
				break;
				
			case R.id.btn_publish:
                {
					// The length check comes before disabling the button, so text that is too long
					// leaves the button usable.
					if (isContentTooLong())
					{
						break;
					}

					// prevent duplicate request
					publishButton.setEnabled(false);

					// The post is filled in before it is handed to PendingPostService.publish,
					// which receives that same object.
					savePendingPost();

					if(fromAudioPic)
					{
						GatherUtil.saveCountLog(208);
					}
					
					PendingPostService.publish(getActivity(), pendingPost);
					
					MainFragmentActivity.setRefreshFlag();

					// The main screen is launched with "from" set to "publish", except when the
					// publisher activity says it came from the Gbq page.
					if (getActivity() instanceof PublisherActivity
							&& !((PublisherActivity) getActivity())
									.isFromGbqPage())
					{
						Bundle args = new Bundle();
						args.putString("from", "publish");
						MainFragmentActivity.launch(getActivity(), args);
					}

					TimelineFragment.setNeedScrollToTop(true);

					// The activity closes right after publishing, while the post is handled by
					// PendingPostService.
					getActivity().finish();
                } break;

			default:
				break;
		}
	}

	final void savePendingPost()
	{
		// The sync flags are written first, so they reach the post even when the content check
		// below returns early.
		pendingPost.setSyncToSinaWeibo(syncSina);
		pendingPost.setSyncToWeixin(syncWeixin);
		pendingPost.setSyncToQQZone(syncQZone);
		pendingPost.setSyncToQQWeibo(syncQQWeibo);
		pendingPost.setSyncToRenren(syncRenren);

		String content = contentEditText.getText().toString();
		if (!TextUtils.isEmpty(content))
		{
			// Text over 800 characters stops here, before the caption, mentions and filter are
			// written; both callers run isContentTooLong first.
			if (content.length() > 800)
			{
				Toaster.show(getActivity(), getString(R.string.papa_tip_content_too_long));
				return;
			}
			pendingPost.setSyncText(content);

			// Tags are taken from the caption text, and only the second value of the returned pair
			// is stored.
			Pair<Boolean, String> captionTagsPair = CaptionUtil.getTagsFromCaption(content);
			pendingPost.setTags(captionTagsPair.second);
		}
		else
		{
			pendingPost.setSyncText(null);
			pendingPost.setTags(null);
		}

		// When editing a draft, the old draft entry is deleted once the content length has been
		// checked.
		if (!TextUtils.isEmpty(draftPostKey))
		{
			// The old draft is deleted by its key after the length check has passed.
			PendingPost oldPost = PendingPostService.getPendingPost(draftPostKey);
			PendingPostService.delete(AppContext.getContext(), oldPost);
		}

		String formattedCaption = null;
		if (contentEditText != null)
		{
			Editable editable = contentEditText.getText();
			if (!TextUtils.isEmpty(editable))
			{
				// Each mention span is replaced in the edit text itself by a placeholder that
				// depends on the user type: a Weibo user with id 7 becomes "{@_s:7}", and an
				// unknown type becomes "{@}".
				TextSpan[] spans = editable.getSpans(0, editable.length(), TextSpan.class);
				if (spans != null && spans.length > 0)
				{
					for (TextSpan span : spans)
					{
						String replaceString = "{@";
						AtInfo atInfo = (AtInfo) span.getTag();
						if (StringUtils.equals(atInfo.getType(), UserInfo.UserType.UserTypeHelios.getValue()))
						{
							replaceString = "{@_h:" + atInfo.getId();
						}
						else if (StringUtils.equals(atInfo.getType(), UserInfo.UserType.UserTypeWeibo.getValue()))
						{
							replaceString = "{@_s:" + atInfo.getId();
						}
						else if (StringUtils.equals(atInfo.getType(), UserInfo.UserType.UserTypeQQConnect.getValue()))
						{
							replaceString = "{@_t:" + atInfo.getId();
						}
						else if (StringUtils.equals(atInfo.getType(), UserInfo.UserType.UserTypeRenren.getValue()))
						{
							replaceString = "{@_r:" + atInfo.getId();
						}

						replaceString = replaceString + "}";
						editable.replace(editable.getSpanStart(span), editable.getSpanEnd(span), replaceString);
					}
				}
				// The caption stored is the text after these replacements; with empty text it
				// stays null.
				formattedCaption = editable.toString();
			}
		}
		pendingPost.setCaption(formattedCaption);
		// Two JSON forms are stored: an array of id and type, and an array of id, type and display
		// name, which restoreCaption reads back.
		pendingPost.setAtJsonString(toAtJsonArray(atUsers.values()));
		pendingPost.setAtMap(toAtMapJson(atUsers.values()));

		pendingPost.setCreateTime(System.currentTimeMillis());

		if (lastLocation != null)
		{
			pendingPost.setLatitude(lastLocation.getLatitude());
			pendingPost.setLongitude(lastLocation.getLongitude());
		}

		// 保存录音参数
		if (audioLength <= 0)
		{
			pendingPost.setAudioId(null);
		}
		// "Original" clears the filter; "FilterAdd" is always re-applied; any other name is
		// applied only when it differs from the stored name, so a stored "Cheerful" with
		// "Cheerful" chosen is left alone.
		if(!TextUtils.isEmpty(filterName))
		{
			if (StringUtils.equals(filterName, "Original"))
			{
				pendingPost.setFilterAudioName(null);
				pendingPost.setFilterAudioLength(0);
				pendingPost.setFilterAudioFilePath(null);
			}
			else if (StringUtils.equals(filterName, "FilterAdd") || !StringUtils.equals(filterName, pendingPost.getFilterAudioName()))
			{
				pendingPost.setFilterAudioName(filterName);
				pendingPost.setFilterAudioLength(audioLength);
				if (customFilterInfo != null)
				{
					pendingPost.setCustomFilterInfo(customFilterInfo);
				}
				
				// The volume is stored only when the chosen filter has background music.
				if (PaPaAudioFilter.hasBackgroundMusic(filterName))
				{
					pendingPost.setBackgroundMusicVolume(bgmVolume);
				}
				PendingPostService.applyAudioFilter(AppContext.getContext(), pendingPost);
			}
		}
		else if(needRecode)
		{
			PendingPostService.recodeAudio(AppContext.getContext(), pendingPost);
		}
		
		// Status is set to 2 here, while re-record in the exit dialog saves with status 0.
		pendingPost.setStatus(2);
	}

	private boolean isContentTooLong()
	{
		// Counts the characters in the edit box, mention spans included; above 800 it shows a
		// toast and returns true.
		if (contentEditText.getText().length() > 800)
		{
			Toaster.show(getActivity(), getString(R.string.papa_tip_content_too_long));
			return true;
		}
		return false;
	}

	private void startSelectFriends()
	{
		Intent intent = new Intent(getActivity(), PublisherSelectActivity.class);
		intent.putExtra("PublisherSelectActivity.SELECTED_FRIENDS_COUNT", selectedFriendsCount);
		
		// Fresh binding states are read from preferences; these locals hide the fields of the same
		// names.
		String bindWeibo = Preferences.getInstance(getActivity()).getBindWeibo();
		String bindQQ = Preferences.getInstance(getActivity()).getBindQQ();
		String bindRenren = Preferences.getInstance(getActivity()).getBindRenren();
		
		// Every combination of the three bindings maps to a picker type: Sina alone 1, QQ alone 2,
		// Renren alone 5, Sina and QQ 3, Sina and Renren 6, QQ and Renren 7, all three 8, and none
		// 4.
		if (StringUtils.equals(bindWeibo, "Binded")
				&& !StringUtils.equals(bindQQ, "Binded")
				&& !StringUtils.equals(bindRenren, "Binded"))
		{
			intent.putExtra("PublisherSelectActivity.FRIENDS_SELLECT_TYPE", 1);
		}
		else if (!StringUtils.equals(bindWeibo, "Binded")
				&& StringUtils.equals(bindQQ, "Binded")
				&& !StringUtils.equals(bindRenren, "Binded"))
		{
			intent.putExtra("PublisherSelectActivity.FRIENDS_SELLECT_TYPE", 2);
		}
		else if (!StringUtils.equals(bindWeibo, "Binded")
				&& !StringUtils.equals(bindQQ, "Binded")
				&& StringUtils.equals(bindRenren, "Binded"))
		{
			intent.putExtra("PublisherSelectActivity.FRIENDS_SELLECT_TYPE", 5);
		}
		else if (StringUtils.equals(bindWeibo, "Binded")
				&& StringUtils.equals(bindQQ, "Binded")
				&& !StringUtils.equals(bindRenren, "Binded"))
		{
			intent.putExtra("PublisherSelectActivity.FRIENDS_SELLECT_TYPE", 3);
		}
		else if (StringUtils.equals(bindWeibo, "Binded")
				&& !StringUtils.equals(bindQQ, "Binded")
				&& StringUtils.equals(bindRenren, "Binded"))
		{
			intent.putExtra("PublisherSelectActivity.FRIENDS_SELLECT_TYPE", 6);
		}
		else if (!StringUtils.equals(bindWeibo, "Binded")
				&& StringUtils.equals(bindQQ, "Binded")
				&& StringUtils.equals(bindRenren, "Binded"))
		{
			intent.putExtra("PublisherSelectActivity.FRIENDS_SELLECT_TYPE", 7);
		}
		else if (StringUtils.equals(bindWeibo, "Binded")
				&& StringUtils.equals(bindQQ, "Binded")
				&& StringUtils.equals(bindRenren, "Binded"))
		{
			intent.putExtra("PublisherSelectActivity.FRIENDS_SELLECT_TYPE", 8);
		}
		else{
			intent.putExtra("PublisherSelectActivity.FRIENDS_SELLECT_TYPE", 4);
		}
		
		startActivityForResult(intent, REQUEST_CODE_SELECT_FRIENDS);
	}
	
	@Override
	public final void onAtInput()
	{
		startSelectFriends();
	}

	@Override
	public final void onNormalInput(int start, int before, int count)
	{
		// selectedFriendsCount counts spans while atUsers keeps one entry per id, so one user
		// mentioned twice gives a count of 2 and one map entry.
		Editable editable = contentEditText.getText();
		TextSpan[] spans = editable.getSpans(0, editable.length(), TextSpan.class);
		if (spans != null && spans.length > 0)
		{
			selectedFriendsCount = spans.length;
			// atUsers is rebuilt from the spans still present, so deleting a mention drops that
			// user. When no span remains, the count is reset and atUsers is emptied.
			atUsers.clear();
			for (TextSpan span : spans)
			{
				AtInfo atInfo = (AtInfo) span.getTag();
				atUsers.put(atInfo.getId(), atInfo);
			}
		}
		else
		{
			selectedFriendsCount = 0;
			atUsers.clear();
		}
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer()
	{
		// Returns null, so this fragment supplies no action bar configuration.
		return null;
	}

	protected final boolean canSwipeBack()
	{
		return true;
	}

	@Override
	public final boolean onBackPressed()
	{
		// The back press is always consumed and turned into the exit dialog.
		super.onBackPressed();

		showExitDialog();
		return true;
	}

	private void showExitDialog()
	{
		hideKeyboard();
		// The dialog's items are, in order, re-record, save to drafts and discard, matching cases
		// 0, 1 and 2 below.
		String[] items = new String[] {
				getResources().getString(R.string.papa_re_record), 
				getResources().getString(R.string.papa_dialog_title_save_in_drafts),
				getResources().getString(R.string.papa_discard) 
		};
		new PapaDialogBuilder(getActivity()).setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case 0:
						if (getActivity() != null)
						{
							// A new post is saved with status 0 before re-recording, so the record
							// screen can reopen it by key; a draft is already stored.
							if (!fromDraft)
							{
								// 保存草稿
								pendingPost.setStatus(0);
								PendingPostService.save(pendingPost);
							}

							// The record screen is restarted with the post key, its coordinates
							// and the raw image, and with animate type 2.
							Bundle args = new Bundle();
							args.putString("PublisherRecordFragment.INTENT_EXTRA_DRAFT_PENDING_POST_KEY", pendingPost.getKey());
							args.putDouble("EXTRAS_LATITUDE", pendingPost.getLatitude());
							args.putDouble("EXTRAS_LONGITUDE", pendingPost.getLongitude());
							args.putString("PublisherRecordFragment.INTENT_EXTRA_IMAGE_URI", pendingPost.getRawImageFilePath());
							Intent intent = new Intent();
							intent.putExtra("PublisherActivity.INTENT_EXTRA_ANIMATE_TYPE", 2);
							intent.putExtras(args);
							PublisherActivity.start(getActivity(), intent, 0);

							getActivity().finish();
						}
						break;
					case 1: 
					{
						if (getActivity() != null)
						{
							// Text that is too long leaves the activity open and saves nothing.
							if (isContentTooLong())
							{
								break;
							}
							// Saving a draft goes through the same savePendingPost as publishing,
							// so drafts keep the same placeholders and mention JSON.
							savePendingPost();
							PendingPostService.saveToDrafts(AppContext.getContext(), pendingPost);
							getActivity().finish();
						}
					}
						break;
					case 2:
						if (getActivity() != null)
						{
							// Discard closes the activity without saving anything.
							getActivity().finish();
						}
						break;
				}
			}
		}).getDialog().show();
	}

	/**
	 * The text edited on PublishTextEditFragment replaces the post's text.
	 */
	public void setPublishText(String text)
	{
		// Replaces the whole text with the given string.
		contentEditText.setText(text);
	}

	// Shows the server's bind error message, or a default one when there is none.
	void showBindError(ApiResponse response)
	{
		// Uses the server's message when the response has one, and the bind_err string otherwise.
		if (response != null && !TextUtils.isEmpty(response.getErrorMessage()))
		{
			Toaster.showToast(getActivity(), response.getErrorMessage());
		}
		else
		{
			Toaster.showToast(getActivity(), getResources().getString(R.string.bind_err));
		}
	}

	final void showSinaLogin() {
		// Posted to the handler so the login fragment starts after the current callback has
		// returned.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Bundle args = new Bundle();
				args.putString("login_button_text",
						AppContext.getContext().getString(R.string.papa_binding));
				// The login result is handled by the REQUEST_CODE_BIND_WEIBO case in
				// handleSocialResult.
				FragmentUtils.startFragmentForResult(getActivity(), new LoginSinaFragment(),
						args, REQUEST_CODE_BIND_WEIBO);
			}
		});
	}
    
    /**
     * Kept as a field so the login helper stays referenced while the Renren login runs.
     */
    RenrenApiUtils renrenApi;
    
    private void showBindDialog()
    {
        // One prompt covers both QZone and QQ Weibo because they share the QQ binding; a positive
        // answer starts QZone authorization.
        new PapaDialogBuilder(getActivity()).setMessage(R.string.papa_message_bind_qzone_or_qqweibo)
                .setTitle(R.string.papa_binding_social_account_dialog_title)
                .setPositiveButton(R.string.papa_binding_dialog_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which)
                    {
                        if (getActivity() != null)
                        {
                            ApiHttpClient.getInstance(getActivity());
                            if (!ApiHttpClient.isNetworkAvailable())
                            {
                                Toaster.showToast(getActivity(), R.string.papa_message_network_unavilable);
                                return;
                            }
                        }
                        if (getActivity() != null)
                        {
                            ApiHttpClient.getInstance(getActivity());
                            if (!ApiHttpClient.isNetworkAvailable())
                            {
                                Toaster.showToast(getActivity(), R.string.papa_message_network_unavilable);
                                return;
                            }
                        }
                        QzoneApiUtils.startQzoneAuth(getActivity());
                    }
                }).setNegativeButton(R.string.papa_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which)
                    {
                        dialog.dismiss();
                    }
                }).getDialog().show();

    }
    
	/**
	 * Access token from the QZone auth result, read again by the open id callback.
	 */
	String qzoneToken;

    private void addAtUsers(ArrayList<AtInfo> toAddAtList)
    {
         // The recent-mention history in preferences uses the {"at":[...]} form that parseAtMap
         // reads and toAtJsonWrapper writes.
         String atJsonWapper = Preferences.getInstance(AppContext.getContext()).getRecentlyAt();
         ArrayList<AtInfo> atHistoryList = new ArrayList<AtInfo>();
         if (!TextUtils.isEmpty(atJsonWapper))
         {
             atHistoryList = parseAtMap(atJsonWapper);
         }

         ArrayList<AtInfo> existed = new ArrayList<AtInfo>();

         for (AtInfo atInfo : toAddAtList)
         {
             // Preset users are all given the Helios type, so savePendingPost writes them as
             // "{@_h:id}" placeholders.
             atInfo.setType(UserInfo.UserType.UserTypeHelios.getValue());
             atUsers.put(atInfo.getId(), atInfo);

             String atText = "@" + (TextUtils.isEmpty(atInfo.getNickname()) ? atInfo.getName() : atInfo.getNickname());
			contentEditText.appendAtSpan(atText, atInfo);

             for (AtInfo historyAtInfo : atHistoryList)
             {
                 if (StringUtils.equals(historyAtInfo.getId(), atInfo.getId()))
                 {
                     existed.add(atInfo);
                 }
             }
         }
         
         // 去除重复
         for (AtInfo exist : existed)
         {
             for (Iterator<AtInfo> iter = atHistoryList.iterator(); iter.hasNext();)
             {
                 AtInfo history = iter.next();
                 if (StringUtils.equals(history.getId(), exist.getId()))
                 {
                     iter.remove();
                 }
             }
         }
         
         // 添加新的
         atHistoryList.addAll(toAddAtList);
         atJsonWapper = toAtJsonWrapper(atHistoryList);
         Preferences.getInstance(AppContext.getContext()).saveRecentlyAt(atJsonWapper);
    }

	private static String toAtMapJson(Collection<AtInfo> atInfos)
	{
		// Builds an array of objects with id, type and display name, where the name is the
		// nickname when that is not empty.
		JSONStringer stringer = new JSONStringer();
		try
		{
			stringer.array();
			for (AtInfo atInfo : atInfos)
			{
				stringer.object();
				stringer.key("id").value(atInfo.getId());
				stringer.key("type").value(atInfo.getType());
				stringer.key("name").value(TextUtils.isEmpty(atInfo.getNickname()) ? atInfo.getName() : atInfo.getNickname());
				stringer.endObject();
			}
			stringer.endArray();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return stringer.toString();
	}

	private static String toAtJsonArray(Collection<AtInfo> atInfos)
	{
		// Builds an array of objects holding only id and type.
		JSONStringer stringer = new JSONStringer();
		try
		{
			stringer.array();
			for (AtInfo atInfo : atInfos)
			{
				stringer.object();
				stringer.key("id").value(atInfo.getId());
				stringer.key("type").value(atInfo.getType());
				stringer.endObject();
			}
			stringer.endArray();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return stringer.toString();
	}
	
	private static String toAtJsonWrapper(List<AtInfo> atInfos)
	{
		// Wraps the Jackson-serialized list as {"at":[...]}, the same shape parseAtMap reads.
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append("\"at\"");
		builder.append(":");
		ObjectMapper mapper = new ObjectMapper();
		String atArrayJson = "";
		try
		{
			atArrayJson = mapper.writeValueAsString(atInfos);
		}
		catch (JsonProcessingException e)
		{
			e.printStackTrace();
		}
		builder.append(atArrayJson);
		builder.append("}");
		return builder.toString();
	}

	private static ArrayList<AtInfo> parseAtList(String atJson)
	{
		// Starts with an empty list, so a parse failure returns an empty list and restoreCaption
		// makes no spans.
		ArrayList<AtInfo> atInfos = new ArrayList<AtInfo>();

		ObjectMapper objectMapper = new ObjectMapper();
		try
		{
			atInfos = (ArrayList<AtInfo>) objectMapper.readValue(atJson, objectMapper.getTypeFactory().constructCollectionType(List.class, AtInfo.class));
		}
		catch (JsonParseException e)
		{
			e.printStackTrace();
		}
		catch (JsonMappingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return atInfos;
	}

	private ArrayList<AtInfo> parseAtMap(String atJson)
	{
		// Reads the wrapper object and turns its "at" array into AtInfo objects.
		final CustomObjectMapper objectMapper = CustomObjectMapper.getInstance(getActivity());
		JsonNode root = null;
		try
		{
			root = objectMapper.readValue(atJson, JsonNode.class);
		}
		catch (JsonParseException e)
		{
			e.printStackTrace();
		}
		catch (JsonMappingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return objectMapper.readArrayList(root.get("at"), AtInfo.class);
	}

	/**
	 * Result of a bind started from a sync toggle: a finished bind turns that toggle on, a failed
	 * one shows the server's message. The loading dialog shown before the request goes when it
	 * ends.
	 */
	private abstract static class BindListener extends AbstractApiCallbacks<NeverBinded>
	{
		/**
		 * The fragment whose binding state and toggles the result updates.
		 */
		final PublisherSubmitFragment fragment;

		BindListener(PublisherSubmitFragment fragment)
		{
			this.fragment = fragment;
		}

		@Override
		protected void onError(ApiResponse<NeverBinded> response)
		{
			// Both a failed bind and a server error message go to showBindError.
			fragment.showBindError(response);
		}

		@Override
		public void onRequestFinished()
		{
			// Closes the loading dialog that every bind path shows before its request.
			LoadingDialog.dismissLoading();
		}
	}

	private static class QzoneBindListener extends BindListener
	{
		QzoneBindListener(PublisherSubmitFragment fragment, byte unused)
		{
			super(fragment);
		}

		@Override
		protected void onSuccess(NeverBinded result)
		{
			// The QQ binding is marked done in the store, the global variables and the fragment,
			// so both QQ toggles can be switched from now on, but only the one that started the
			// bind is turned on.
			UserStore.setBindQQweibo(true);
			Variables.setBindQQStatus("Binded");
			fragment.bindQQ = "Binded";
			if (fragment.pendingBindTarget == BIND_TARGET_QQ)
			{
				fragment.setQQWeiboOn();
			}
			else
			{
				fragment.setQzoneOn();
			}
		}
	}

	private static class SinaBindListener extends BindListener
	{
		SinaBindListener(PublisherSubmitFragment fragment, byte unused)
		{
			super(fragment);
		}

		@Override
		protected void onSuccess(NeverBinded result)
		{
			// The Sina binding is marked done in the store, the global variables and the fragment,
			// and the Sina toggle is turned on.
			UserStore.setBindSinaWeibo(true);
			Variables.setBindSinaStatus("Binded");
			fragment.bindWeibo = "Binded";
			fragment.setSinaOn();
		}
	}

	private static class RenrenBindListener extends BindListener
	{
		RenrenBindListener(PublisherSubmitFragment fragment, byte unused)
		{
			super(fragment);
		}

		@Override
		protected void onSuccess(NeverBinded result)
		{
			// The Renren binding is marked done in the store, the global variables and the
			// fragment, and the Renren toggle is turned on.
			UserStore.setBindRenren(true);
			Variables.setBindRenrenStatus("Binded");
			fragment.bindRenren = "Binded";
			fragment.setRenrenOn();
		}
	}

	/**
	 * Sina single sign-on from the Sina toggle: a token and uid are bound; when SSO fails the Sina
	 * login page is used from then on.
	 */
	private static class SinaAuthListener2 implements com.weibo.sdk.android.WeiboAuthListener
	{
		private final PublisherSubmitFragment fragment;

		SinaAuthListener2(PublisherSubmitFragment fragment, byte unused)
		{
			this.fragment = fragment;
		}

		@Override
		public void onComplete(Bundle values)
		{
			// Both the token and the uid are needed; a missing value or a detached fragment ends
			// with an error toast and no request.
			final String token = values != null ? values.getString("access_token") : null;
			final String uid = values != null ? values.getString("uid") : null;
			if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uid) || fragment.getActivity() == null)
			{
				Toaster.showToast(AppContext.getContext(), R.string.weibo_access_token_fetch_err);
				return;
			}
			fragment.weiboToken = token;
			LoadingDialog.showLoadingResId(fragment.getActivity(), R.string.papa_auth_processing);
			new BindSinaRequest(fragment.getActivity(), fragment.getLoaderManager(),
					new SinaBindListener(fragment, (byte) 0)).submitUid(token, uid);
		}

		@Override
		public void onCancel()
		{
		}

		@Override
		public void onWeiboException(com.weibo.sdk.android.WeiboException e)
		{
			// After a sign-on exception the fragment switches to the login page for this attempt
			// and for any later one.
			fragment.sinaAuthorized = true;
			fragment.showSinaLogin();
		}
	}
}
