/*
 * Backs a list of music choices for publishing, drawn from one of three sources chosen by
 * musicType: local files, recommended audio, or Xiami audio. It keeps a single selected row index
 * and the audio that the last click started playing. A row click goes to selectItem, which pauses
 * or stops playback through MediaController and starts new playback through the fragment's
 * playComment. It then logs the click, stores the new index, tells the MusicClickListener and
 * refreshes. getView marks a row as selected from that shared state, and the insert and remove
 * methods shift the index so it stays on the same item.
 */
package me.papa.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.controller.MediaController;
import me.papa.enumeration.MusicType;
import me.papa.fragment.BaseFragment;
import me.papa.listener.MusicClickListener;
import me.papa.model.AudioInfo;
import me.papa.model.MusicInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.widget.player.PublishAudioPlayButton;

public class PublishMusicAdapter extends AbstractAdapter<MusicInfo> {
    private final BaseFragment fragment;
    private MusicClickListener musicClickListener;
    /**
     * Audio that the last selectItem call started. It is null after a stop, after a click that
     * finds no file, or after a click on a row that has no playable source.
     */
    private AudioInfo playingAudio;
    /**
     * Index into items of the chosen row, or -1 when no row is chosen.
     */
    private int selectedPosition = -1;
    /**
     * Compared against MusicType values to decide how a click plays a row and whether the cut
     * button gets a listener.
     */
    private int musicType = MusicType.LOCAL_MUSIC.getValue();

    public PublishMusicAdapter(final BaseFragment fragment) {
        this.items = new ArrayList<MusicInfo>();
        this.fragment = fragment;
    }

    @Override
    public void addItem(int position, MusicInfo item) {
        // Keeps the selection on the same item: with row 3 selected, inserting at 2 moves the
        // selection to 4, while inserting at 5 leaves it at 3. Appends through the other overloads
        // never need a shift.
        if (position <= selectedPosition) {
            selectedPosition++;
        }
        this.items.add(position, item);
    }

    @Override
    public void addItem(List<MusicInfo> items) {
        if (!CollectionUtils.isEmpty(items)) {
            this.items.addAll(items);
        }
    }

    @Override
    public void addItem(MusicInfo item) {
        this.items.add(item);
    }

    @Override
    public void clearItem() {
        this.items.clear();
        this.selectedPosition = -1;
    }

    @Override
    public MusicInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getLastItemId() {
        // Null when items is unset or empty; otherwise the id of the final element.
        return this.items != null && this.items.size() > 0 ? this.items.get(-1 + this.items.size()).getId() : null;
    }

    public MusicInfo getSelectedMusicInfo() {
        MusicInfo musicInfo = null;
        // Returns null when nothing is selected or the list is empty, and otherwise trusts
        // selectedPosition to be a valid index.
        if (this.selectedPosition != -1 && !isEmpty()) {
            musicInfo = getItem(this.selectedPosition);
        }
        return musicInfo;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        boolean isSelected = false;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_publish_music, null);
        }
        final MusicInfo musicInfo = items.get(position);
        View itemView = convertView.findViewById(R.id.item);
        // The listener is set again on every bind, so a recycled row captures its current position
        // and item rather than the ones it showed before.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectItem(position, musicInfo);
            }
        });
        TextView nameView = (TextView) convertView.findViewById(R.id.item_text1);
        TextView artistView = (TextView) convertView.findViewById(R.id.item_hit1);
        TextView durationView = (TextView) convertView.findViewById(R.id.item_hit2);
        // A row counts as selected only when its index matches and either nothing is playing, the
        // row has no audio, or its audio id equals the playing audio's id.
        if (selectedPosition == position && (playingAudio == null || musicInfo == null || (musicInfo.getAudio() == null) || StringUtils.equals(musicInfo.getAudio().getId(), playingAudio.getId()))) {
            isSelected = true;
        }
        if (musicType == MusicType.LOCAL_MUSIC.getValue()) {
            // Only local-music rows get a cut handler, and it stops playback before the listener
            // reacts.
            convertView.findViewById(R.id.cut).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MediaController.getInstance().stop();
                    if (musicClickListener != null) {
                        musicClickListener.onCutClick();
                    }
                }
            });
        }

        nameView.setText(musicInfo.getName());
        // The literal "<unknown>" artist placeholder is swapped for the localized unknown-artist
        // string.
        if (musicInfo.getArtist() != null && !StringUtils.equals("<unknown>", musicInfo.getArtist())) {
            artistView.setText(musicInfo.getArtist());
        } else {
            artistView.setText(AppContext.getString(R.string.unknown_artist));
        }
        // The text is cleared explicitly because recycled rows may still show the duration of an
        // earlier item.
        if ((musicInfo.getDuration() > 0L) && !TextUtils.isEmpty(musicInfo.getDurationString())) {
            durationView.setText(" (" + musicInfo.getDurationString() + ")");
        } else {
            durationView.setText("");
        }
        View selectView = convertView.findViewById(R.id.selected);
        PublishAudioPlayButton playButton = (PublishAudioPlayButton) convertView.findViewById(R.id.audio_play_button);
        if (isSelected) {
            selectView.setVisibility(View.VISIBLE);
            // The selected row mirrors the live audio state through update. Every other row is
            // forced to paused so a recycled view never keeps a stale playing state.
            if (playingAudio != null)
                playButton.update(playingAudio);
            else
                playButton.setButtonPaused();
        } else {
            selectView.setVisibility(View.GONE);
            playButton.setButtonPaused();
        }
        return convertView;

    }

    /**
     * Writes the track length in milliseconds and seconds into playingAudio. It needs a preceding
     * selectItem to have set playingAudio, since it dereferences the field without a check.
     */
    public void prepareAudioInfo(int trackTime) {
        playingAudio.setLengthInMillis(trackTime);
        playingAudio.setLength((int) Utils.millisToSeconds(trackTime));
    }

    @Override
    public Object removeItem(int position) {
        // Keeps the selection on the same item: with row 3 selected, removing row 1 makes it 2,
        // removing row 3 clears it to -1, and removing row 5 leaves it at 3.
        if (position < selectedPosition) {
            selectedPosition--;
        } else if (position == selectedPosition) {
            selectedPosition = -1;
        }
        return items.remove(position);
    }

    public void selectItem(int position, MusicInfo musicInfo) {
        // Switching to a different row pauses whatever is playing. Clicking the same row is
        // handled below as a play/stop toggle.
        if (selectedPosition != position) {
            MediaController.getInstance().pause();
        }

        // The playing state is read before the field is cleared, so a second click on a playing
        // row can be told apart and turned into a stop.
        boolean isAudioPlaying = playingAudio != null && playingAudio.isPlaying();
        playingAudio = null;

        Map<String, String> properties = new HashMap<String, String>();
        boolean isSelected = selectedPosition == position;
        if (musicType == MusicType.LOCAL_MUSIC.getValue()) {
            // A local row with no path plays nothing and logs nothing, but it still becomes the
            // selected row below.
            if(!TextUtils.isEmpty(musicInfo.getPath())) {
                if (isSelected && isAudioPlaying) {
                    MediaController.getInstance().stop();
                    properties.put("play", "stop");
                } else {
                    File file = new File(musicInfo.getPath());
                    if (file.exists()) {
                        playingAudio = musicInfo.getAudio();
                        fragment.playComment(musicInfo.getAudio());
                    } else {
                        // A path whose file is gone is reported to the listener, and position is
                        // set to -1, so the assignment below leaves no row selected.
                        if (musicClickListener != null) {
                            musicClickListener.onItemRemoved(position, musicInfo);
                        }
                        position = -1;

                    }
                    properties.put("play", "play");
                }
                properties.put("name", musicInfo.getName());
                AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_local_music_select ", properties);
            }
        } else if (musicType == MusicType.RECOMMEND_MUSIC.getValue()) {
            if (musicInfo.getAudio() != null) {
                if (isSelected && isAudioPlaying) {
                    MediaController.getInstance().stop();
                    properties.put("play", "stop");
                } else {
                    // Recommended and Xiami audio are marked as not post audio before playback.
                    // Their analytics carry the audio id, where local music carries the song name.
                    musicInfo.getAudio().setPostAudio(false);
                    playingAudio = musicInfo.getAudio();
                    fragment.playComment(musicInfo.getAudio());
                    properties.put("play", "play");
                }
                properties.put("name", musicInfo.getAudio().getId());
                AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_recommend_music_select ", properties);
            }
        } else if (musicType == MusicType.XIAMI_MUSIC.getValue()) {
            if (musicInfo.getAudio() != null) {
                if (isSelected && isAudioPlaying) {
                    MediaController.getInstance().stop();
                    properties.put("play", "stop");
                } else {
                    musicInfo.getAudio().setPostAudio(false);
                    playingAudio = musicInfo.getAudio();
                    fragment.playComment(musicInfo.getAudio());
                    properties.put("play", "play");
                }
                properties.put("name", musicInfo.getAudio().getId());
                AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_xiami_music_select ", properties);
            }
        }

        // Runs for every source and outcome, so a stop click still leaves the row selected. The
        // listener call then passes true as its second flag, unlike selectMusic.
        selectedPosition = position;
        if (musicClickListener != null) {
            musicClickListener.onItemClick(true, true, musicInfo);
        }
        notifyDataSetChanged();
    }

    public void selectMusic(final MusicInfo musicInfo) {
        if (musicInfo != null) {
            // Selects the first item whose id matches, reports it with false as the second flag,
            // and refreshes. If nothing matches, the selection is left cleared with no callback
            // and no refresh; a null argument changes nothing.
            selectedPosition = -1;
            for (int i = 0; i < getList().size(); i++) {
                if (StringUtils.equals(musicInfo.getId(), getItem(i).getId())) {
                    selectedPosition = i;
                    if (musicClickListener != null) {
                        musicClickListener.onItemClick(true, false, musicInfo);
                    }

                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Clears the checked row, when the selection moved to another list.
     */
    public void initCheckedPosition() {
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Selects the row of this music, matched by id; nothing is selected when it is not in the
     * list. No refresh.
     */
    public void setSelectedMusicInfo(MusicInfo musicInfo) {
        this.selectedPosition = -1;
        if (musicInfo != null) {
            for (int i = 0; i < items.size(); i++) {
                if (StringUtils.equals(items.get(i).getId(), musicInfo.getId())) {
                    this.selectedPosition = i;
                    break;
                }
            }
        }
    }

    /**
     * Sets the index directly, with no range check and no refresh.
     */
    public void setCheckedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setMusicClickListener(MusicClickListener musicClickListener) {
        this.musicClickListener = musicClickListener;
    }

    public void setMusicType(int musicType) {
        this.musicType = musicType;
    }
}
