package me.papa.publisher.fragment;

import static me.papa.JobRig.*;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.audio.controller.WavPlayController;
import me.papa.model.MusicInfo;

/**
 * The music clip screen. No screen opens it today (its opener, the music holder, is built by none),
 * so it is opened as that opener opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class PublisherClipMusicFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void pausedSongStaysPausedOnReturnWithAHeadsetIn() throws Exception {
        // a fresh process: the player is static
        org.robolectric.util.ReflectionHelpers.setStaticField(WavPlayController.class, "instance", null);
        FragmentActivity home = launch();
        // four seconds of 16 kHz 16-bit mono silence in a WAV header
        byte[] song = new byte[44 + 4 * 32000];
        System.arraycopy("RIFF".getBytes(), 0, song, 0, 4);
        File path = write(new File(home.getCacheDir(), "song.wav"), song);
        Bundle args = new Bundle();
        args.putSerializable("PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO", new MusicInfo(path.getPath(), "Sea", "Ola", 0));
        args.putString(PublisherClipMusicFragment.INTENT_EXTRA_MUSIC_PATH, new File(home.getCacheDir(), "clip.wav").getPath());
        FragmentActivity clip = open(home, new PublisherClipMusicFragment(), args);
        speaker();
        clip.findViewById(R.id.photo).performClick();
        idleUntil(() -> clip.findViewById(R.id.photo_mask).getVisibility() != android.view.View.VISIBLE);

        returnWithHeadsetIn(clip, "song", () -> WavPlayController.getInstance().isPaused());
    }
}
