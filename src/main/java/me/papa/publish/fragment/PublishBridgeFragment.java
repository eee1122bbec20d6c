/*
 * Shows the entry screen for starting a post, with buttons for search, recording, local music,
 * recommended music, drafts and closing. onCreate stops playback and reads a pending post, pending
 * tags and a from-commit flag from the arguments. It picks a pending key: the pending post's own
 * key or the current time in milliseconds. Each publish button except drafts passes the publish
 * type, the key and either the post or the tags to PublishActivity. onResume re-reads the post by
 * key, and back or close decides whether to remove it.
 */
package me.papa.publish.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.PublishActivity;
import me.papa.enumeration.PublishType;
import me.papa.fragment.BaseFragment;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.model.ApiConstants;
import me.papa.pendingpost.PendingPost;
import me.papa.service.PendingPostService;
import me.papa.widget.image.PaImageView;

/**
 * @Note 录音入口
 */
public class PublishBridgeFragment extends BaseFragment implements OnInterceptKeyListener {
    //返回时判断之前是否已经有选择过
    public static  final String INTENT_EXTRA_PENDING_KEY = "me.papa.fragment.INTENT_EXTRA_PENDING_KEY";

    /**
     * Image URL from the API constants; when set, the image replaces the logo block.
     */
    private String forbiddenUrl;
    /**
     * True when opened from the commit screen; it hides drafts and changes what back removes.
     */
    private boolean fromCommit;
    private PendingPost pendingPost;
    /**
     * Key under which PendingPostService holds this screen's pending post; passed to every
     * publisher except drafts.
     */
    private String pendingKey; //使用时间

    private View closeButton;
    private TextView searchButton;
    private ViewGroup searchLayout;
    private PaImageView forbiddenImage;
    private ViewGroup logoLayout;
    private TextView recordButton;
    private TextView localMusicButton;
    private TextView recommendMusicButton;
    private View draftsButton;

    /**
     * Sets both width and height to the screen width, making the search area square.
     */
    private void makeSearchLayoutSquare() {
        searchLayout.getLayoutParams().width = searchLayout.getLayoutParams().height = PapaApplication
                .getScreenWidth();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_publish_bridge;
    }

    /**
     * Does nothing when detached. If a pending post exists, it is passed and the tags are not;
     * otherwise the tags are passed if present.
     */
    private void openXiamiMusicPublisher() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.XiamiMusic.getValue());
            bundle.putString(INTENT_EXTRA_PENDING_KEY, pendingKey);

            if (pendingPost != null) {
                // The post and tag keys are the same literals onCreate reads from the arguments.
                bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);
            } else if (pendingTags != null) {
                bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST_TAGS", pendingTags);
            }


            Intent data = new Intent();
            data.putExtras(bundle);
            PublishActivity.show(getActivity(), data, 0);
        }


    }

    /**
     * Same bundle as the search publisher, with the PrepareRecord type.
     */
    private void openRecordPublisher() {
        Bundle bundle = new Bundle();
        bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.PrepareRecord.getValue());
        bundle.putString(INTENT_EXTRA_PENDING_KEY, pendingKey);
        if (pendingPost != null) {
            bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);
        } else if (pendingTags != null) {
            bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST_TAGS", pendingTags);
        }

        Intent data = new Intent();
        data.putExtras(bundle);
        PublishActivity.show(getActivity(), data, 0);

    }

    /**
     * Same bundle as the search publisher, with the LocalMusic type.
     */
    private void openLocalMusicPublisher() {
        Bundle bundle = new Bundle();
        bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.LocalMusic.getValue());
        bundle.putString(INTENT_EXTRA_PENDING_KEY, pendingKey);
        if (pendingPost != null) {
            bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);
        } else if (pendingTags != null) {
            bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST_TAGS", pendingTags);
        }

        Intent data = new Intent();
        data.putExtras(bundle);
        PublishActivity.show(getActivity(), data, 0);

    }

    /**
     * Same bundle as the search publisher, with the RecommendMusic type.
     */
    private void openRecommendMusicPublisher() {
        Bundle bundle = new Bundle();
        bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.RecommendMusic.getValue());
        bundle.putString(INTENT_EXTRA_PENDING_KEY, pendingKey);
        if (pendingPost != null) {
            bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);
        } else if (pendingTags != null) {
            bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST_TAGS", pendingTags);
        }


        Intent data = new Intent();
        data.putExtras(bundle);
        PublishActivity.show(getActivity(), data, 0);

    }

    /**
     * Passes no pending key, post or tags, only the Draft type and animate type 1. onBackPressed
     * runs first, which may remove the pending post and hands back to the activity, before
     * PublishActivity is shown.
     */
    private void openDraftsPublisher() {
        Bundle bundle = new Bundle();
        bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.Draft.getValue());
        bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_ANIMATE_TYPE", 1);

        Intent data = new Intent();
        data.putExtras(bundle);
        onBackPressed();
        PublishActivity.show(getActivity(), data, 0);

    }

    /**
     * Consumes back only on key-down, returning onBackPressed's true; key-up and other keys return
     * false.
     */
    @Override
    public boolean isInterceptKey(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {// capture all key-down event
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return onBackPressed();
            }
        }
        return false;
    }

    /**
     * Removes the pending post unless this screen came from commit with recorded audio. With
     * fromCommit false it is removed; with fromCommit true it is removed only when the audio
     * duration is 0. Always returns true after the activity handles back.
     */
    @Override
    public boolean onBackPressed() {
        if (pendingPost!=null && (!fromCommit || pendingPost.getAudioDuration()==0)) {
            PendingPostService.remove(pendingPost);
        }
        getActivity().onBackPressed();
        return true;
    }

    /**
     * Tags from the arguments, passed on only when there is no pending post.
     */
    private HashSet<String> pendingTags;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                openXiamiMusicPublisher();
                break;
            case R.id.record_button:
                openRecordPublisher();
                break;
            case R.id.music_local:
                openLocalMusicPublisher();
                break;
            case R.id.music_recommend:
                openRecommendMusicPublisher();
                break;
            case R.id.drafts:
                openDraftsPublisher();
                break;
            case R.id.close:
                onBackPressed();
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiConstants constants = ApiConstants.getApiConstants();
        if (constants != null) {
            forbiddenUrl = constants.getXm_forbidden();
        }

        // Stops and resets playback and clears the play list before anything else is set up.
        mediaController.forceStopAudio(false);
        mediaController.reset();
        playListController.clear();

        Bundle argument = getArguments();

        if (argument != null) {
            // Either value may be absent, leaving the field null.
            pendingTags = (HashSet<String>) argument.getSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST_TAGS");
            pendingPost = (PendingPost) argument.getSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST");
            fromCommit = argument.getBoolean("INTENT_EXTRA_FROM_COMMIT");

        }

        // A new post gets a key from the current time in milliseconds, which onResume uses to look
        // up any post stored under it later.
        if ( pendingPost == null ) {
            pendingKey = String.valueOf(System.currentTimeMillis());
        } else {
            pendingKey = pendingPost.getKey();
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        logoLayout = (ViewGroup) view.findViewById(R.id.logo_layout);
        forbiddenImage = (PaImageView) view.findViewById(R.id.xiami_forbidden);
        // A null or empty URL shows the logo; otherwise the image is loaded and the logo hidden.
        if (TextUtils.isEmpty(forbiddenUrl)) {
            logoLayout.setVisibility(View.VISIBLE);
            forbiddenImage.setVisibility(View.GONE);
        } else {
            forbiddenImage.setUrl(forbiddenUrl);
            forbiddenImage.setVisibility(View.VISIBLE);
            logoLayout.setVisibility(View.GONE);
        }

        closeButton = view.findViewById(R.id.close);
        searchButton = (TextView) view.findViewById(R.id.search);
        searchLayout = (ViewGroup) view.findViewById(R.id.search_layout);
        recordButton = (TextView) view.findViewById(R.id.record_button);
        localMusicButton = (TextView) view.findViewById(R.id.music_local);
        recommendMusicButton = (TextView) view.findViewById(R.id.music_recommend);
        draftsButton = view.findViewById(R.id.drafts);
        // Drafts are hidden when opened from commit.
        draftsButton.setVisibility(fromCommit ? View.GONE : View.VISIBLE);
        closeButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        localMusicButton.setOnClickListener(this);
        recommendMusicButton.setOnClickListener(this);
        draftsButton.setOnClickListener(this);
        makeSearchLayoutSquare();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the post on each resume, so one stored under this key while another screen was
        // open is passed to the next publisher and handled by back. The field becomes whatever the
        // service returns for the key.
        pendingPost = PendingPostService.getPendingPost(pendingKey);
    }
}
