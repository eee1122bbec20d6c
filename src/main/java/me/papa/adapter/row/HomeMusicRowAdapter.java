/*
 * Binds a home channel card: a full-width cover image, the tag text, post and subscriber counts,
 * and a play button. The cover size is computed once from the screen width and a configured aspect
 * ratio. createView fixes the image to that size, and bindView requests a custom image URL of the
 * same size. Tapping the card opens the channel detail in a new activity when the channel has a
 * post, and goes through the fragment's channel link listener when it has none. The play button's
 * state follows the fragment's playing tag.
 */
package me.papa.adapter.row;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.controller.MediaController;
import me.papa.channel.fragment.ChannelDetailFragment;
import me.papa.home.fragment.HomeMusicFragment;
import me.papa.model.SubscribedChannelInfo;
import me.papa.model.TagInfo;
import me.papa.store.FeedStore;
import me.papa.utils.FragmentUtils;
import me.papa.widget.image.PaImageView;
import me.papa.widget.player.AudioPlayButton;

public class HomeMusicRowAdapter extends BaseRowAdapter {
    private static final int channelImageWidth = AppContext.getInteger(R.integer.home_channel_image_width);
    private static final int channelImageHeight = AppContext.getInteger(R.integer.home_channel_image_height);
    private static final int screenWidth = PapaApplication.getScreenWidth();
    /**
     * Read once when the class loads. Keeps the configured width:height ratio at screen width,
     * using integer division; e.g. 640:360 on a 1080-wide screen gives 1080*360/640 = 607.
     */
    private static final int channelImageDisplayHeight = screenWidth * channelImageHeight / channelImageWidth;

    public static void bindView(final int position, View view, final SubscribedChannelInfo channel, final HomeMusicFragment fragment) {
        if (channel == null)
            return;

        final HomeMusicHolder holder = (HomeMusicHolder) view.getTag();
        holder.layout.setVisibility(View.VISIBLE);
        // With no image, a transparent drawable clears the recycled cover.
        if (channel.getImage() == null) {
            holder.image.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            holder.image.setUrl(channel.getImageCustom(screenWidth, channelImageDisplayHeight));
        }

        // An empty tag clears the text.
        if (!TextUtils.isEmpty(channel.getTag())) {
            holder.desc.setText(channel.getTag());
        } else {
            holder.desc.setText("");
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The post is put into FeedStore first because only its id is passed in the
                // bundle. The force-new flag is the inverse of the hot flag.
                if (channel.getPost() != null) {
                    FeedStore.getInstance().put(channel.getPost());
                    bundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TAG", channel.getTag());
                    bundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TOP_FEED", channel.getPost().getId());
                    bundle.putBoolean("me.papa.fragment.ARGUMENTS_KEY_EXTRA_FORCE_NEW", !channel.getHot());
                    FragmentUtils.navigateToInNewActivity(fragment.getActivity(), new ChannelDetailFragment(), bundle);
                } else {
                    fragment.getChannelLinkClickListener().onClick(new TagInfo(channel.getTag()), -1);
                }
                AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_channel_home");
            }
        });

        final String tagName = channel.getTag();
        // The initial state comes from the fragment. On tap the button is registered with
        // MediaController and switched at once to paused or preparing, before the fragment's play
        // listener runs.
        if (fragment.isPlayingTag(tagName)) {
            holder.playButton.setButtonPlaying();
        } else {
            holder.playButton.setButtonPaused();
        }

        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaController.getInstance().updatePlayButton(holder.playButton);
                if (fragment.isPlayingTag(tagName)) {
                    holder.playButton.setButtonPaused();
                } else {
                    holder.playButton.setButtonPreparing();
                }
                fragment.getChannelPlayClickListener().onClick(tagName);
            }
        });

        // A count of zero or less hides its label.
        if (channel.getPostCount() > 0) {
            holder.postCount.setVisibility(View.VISIBLE);
            holder.postCount.setText(String.valueOf(channel.getPostCount()));
        } else {
            holder.postCount.setVisibility(View.GONE);
        }

        if (channel.getSubscribedCount() > 0) {
            holder.followerCount.setVisibility(View.VISIBLE);
            holder.followerCount.setText(String.valueOf(channel.getSubscribedCount()));
        } else {
            holder.followerCount.setVisibility(View.GONE);
        }

        view.requestLayout();

    }

    public static View createView(ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(R.layout.row_home_music, null);

        HomeMusicHolder holder = new HomeMusicHolder();
        holder.image = (PaImageView) view.findViewById(R.id.image);
        holder.layout = (ViewGroup) view.findViewById(R.id.layout);
        holder.desc = (TextView) view.findViewById(R.id.desc);
        holder.postCount = (TextView) view.findViewById(R.id.post_count);
        holder.followerCount = (TextView) view.findViewById(R.id.follower_count);
        holder.playButton = (AudioPlayButton) view.findViewById(R.id.audio_play_button);

        // Sets the layout params directly, and requestLayout makes the new size take effect.
        holder.image.getLayoutParams().width = screenWidth;
        holder.image.getLayoutParams().height = channelImageDisplayHeight;
        view.requestLayout();

        view.setTag(holder);

        return view;
    }

    private static class HomeMusicHolder {
        public PaImageView image;
        public ViewGroup layout;
        public TextView desc;
        public TextView postCount;
        public TextView followerCount;
        public AudioPlayButton playButton;
    }
}
