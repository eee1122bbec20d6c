/*
 * Registers an in-memory media store provider holding one song, then checks that the local music
 * screen lists it. It then picks Rain from the recommended list and adds a photo through gallery
 * and crop results handed back by hand. After publishing, the fetched post must carry the expected
 * audio id and the title. The pending-post map is cleared after each test because it outlives the
 * activities.
 */
package me.papa.publish.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.service.PendingPostService;

/**
 * Publish over background music: a song of the recommended music goes with a photo to the
 * commit screen and is published; a song the device's media store holds shows under local music.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class PublishRecommendMusicFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @After
    public void forget() {
        // the app's process ends with the test: its published post leaves the list the timeline heads
        PendingPostService.clearPendingPostMap();
    }

    /** The device's media store: its audio table, which the media scanner fills and apps query. */
    public static class MediaStoreOfTheDevice extends ContentProvider {
        /**
         * In-memory database created in onCreate; it lives as long as this provider object.
         */
        private SQLiteDatabase audio;

        @Override
        public boolean onCreate() {
            audio = SQLiteDatabase.create(null);
            // Column names match the MediaStore.Audio.Media keys the test inserts, so the
            // ContentValues map onto them directly; _id is the row id.
            audio.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                    + " duration INTEGER, _size INTEGER, mime_type TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri is ignored: every query, whatever its path, is answered from the one audio
            // table with no grouping.
            return audio.query("audio", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, so the first song
            // inserted on EXTERNAL_CONTENT_URI comes back as that uri ending in /1.
            return ContentUris.withAppendedId(uri, audio.insert("audio", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change no rows and report a count of 0.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void recommendedSongIsPublishedAndALocalOneListed() throws Exception {
        // Must run before the insert below and before the local screen queries, so that both reach
        // this provider under MediaStore's authority.
        Robolectric.setupContentProvider(MediaStoreOfTheDevice.class, MediaStore.AUTHORITY);
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/sea.mp3");
        song.put(MediaStore.Audio.Media.TITLE, "Sea breeze");
        song.put(MediaStore.Audio.Media.ARTIST, "Ola");
        song.put(MediaStore.Audio.Media.DURATION, 2000);
        song.put(MediaStore.Audio.Media.SIZE, 32000);
        song.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        user("13800000481", "Pia");
        FragmentActivity home = launch();
        signIn(home, "13800000481");
        home.findViewById(R.id.home_publish).performClick();
        FragmentActivity bridge = forward(home);
        bridge.findViewById(R.id.music_local).performClick();
        FragmentActivity local = forward(bridge);
        idleUntil(() -> find(local.getWindow().getDecorView(), "Sea breeze") != null);
        assertNotNull(find(local.getWindow().getDecorView(), "Sea breeze"));
        local.onBackPressed();
        // Back from the local screen returns to bridge, which the recommended-music branch then
        // reuses.
        closed(local, bridge);

        bridge.findViewById(R.id.music_recommend).performClick();
        FragmentActivity music = forward(bridge);
        View page = music.getWindow().getDecorView();
        idleUntil(() -> find(page, "Rain") != null);
        tap(page, "Rain");
        music.findViewById(R.id.done).performClick();
        // Done starts the photo screen without waiting, so the test idles until an activity is
        // queued before forwarding to it.
        idleUntil(() -> shadowOf(music).peekNextStartedActivity() != null);
        FragmentActivity image = forward(music);
        assertNotNull(find(image.getWindow().getDecorView(), "Rain"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = jpeg(new File(image.getCacheDir(), "pick.jpg"));
        image.findViewById(R.id.capture_photo).performClick();
        tap(dialog(), AppContext.getString(R.string.pick));
        Intent gallery = shadowOf(image).getNextStartedActivity();
        shadowOf(image).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(image).getNextStartedActivity();
        // The crop result carries the photo path as the Intent's action string, which new
        // Intent(String) sets.
        shadowOf(image).receiveResult(crop, Activity.RESULT_OK, new Intent(photo.getPath()));
        image.findViewById(R.id.do_next).performClick();
        FragmentActivity commit = forward(image);
        view(commit.getWindow().getDecorView(), R.id.title, android.widget.EditText.class).setText("rain walk");
        View compose = commit.findViewById(R.id.actionbar_compose);
        compose.performClick();
        // The second tap happens only when the first one left the commit screen open.
        if (!commit.isFinishing()) {
            compose.performClick();
        }
        String post = get("post?post=" + runPendingPost());
        // The post must carry an audio object whose id is m2, alongside the title typed on the
        // commit screen.
        assertTrue(post, post.contains("\"audio\":{\"id\":\"m2\"") && post.contains("\"title\":\"rain walk\""));
    }
}
