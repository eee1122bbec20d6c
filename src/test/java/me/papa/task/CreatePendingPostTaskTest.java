package me.papa.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import me.papa.AppContext;
import me.papa.pendingpost.PendingPost;

/**
 * The publish page's step from a recording and a composed picture to the pending post that
 * PendingPostService uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatePendingPostTaskTest {
    private PendingPost created;

    @Before
    public void setUp() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void recordingAndPictureBecomeAPendingPostWithItsUploadImage() {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        new CreatePendingPostTask(RuntimeEnvironment.getApplication(), "/sdcard/DCIM/photo.jpg",
                "/data/drafts/rec_0815.spx", "/data/drafts/rec_0815.wav", null, "ignored") {
            @Override
            protected void onPendingPostCreated(PendingPost pendingPost) {
                created = pendingPost;
            }
        }.originalExecute(new Bitmap[]{picture});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("rec_0815", created.getKey());
        assertEquals("/data/drafts/rec_0815.spx", created.getAudioFilePath());
        assertEquals("/data/drafts/rec_0815.wav", created.getRawAudioFilePath());
        assertEquals("/sdcard/DCIM/photo.jpg", created.getRawImageFilePath());
        assertNotEquals("/sdcard/DCIM/photo.jpg", created.getImageFilePath());
        File uploadImage = new File(created.getImageFilePath());
        assertTrue(uploadImage.length() > 0);
        assertEquals(PendingPost.Status.STATUS_TEMP.getValue(), created.getStatus());
    }

    @Test
    public void withoutRecordingTheGivenKeyIsKept() {
        new CreatePendingPostTask(null, null, null, "draft_7") {
            @Override
            protected void onPendingPostCreated(PendingPost pendingPost) {
                created = pendingPost;
            }
        }.originalExecute();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("draft_7", created.getKey());
        assertEquals(null, created.getImageFilePath());
    }
}
