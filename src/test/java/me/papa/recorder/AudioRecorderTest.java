package me.papa.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import me.papa.AppContext;
import me.papa.enumeration.RecordState;
import me.papa.jni.NativeBridge;
import me.papa.listener.RecordCallbacks;
import me.papa.model.RecordInfo;

/**
 * Recording a post: the microphone (Robolectric's AudioRecord fed with a tone) through
 * AudioRecorder and RecordFileWriter to the WAV and the Ogg Speex file, which NativeBridge (its
 * stand-in shadow) decodes back to the tone.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    private static final int SAMPLES = 16000;

    private AudioRecorder recorder;

    @Before
    public void setUp() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        if (recorder != null) {
            recorder.exit();
            recorder.pauseRecordSubmit();
        }
    }

    private static short tone(int i) {
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
    }

    @Test
    public void oneSecondFromTheMicrophoneBecomesAWavAndASpeexFileThatDecodesBack() throws Exception {
        final AtomicReference<RecordInfo> finished = new AtomicReference<RecordInfo>();
        final CountDownLatch done = new CountDownLatch(1);
        recorder = new AudioRecorder(new SilentCallbacks(), rec -> {
            finished.set(rec);
            done.countDown();
        }, false);
        // One second of tone, then the user lets go of the record button.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int delivered;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int count = Math.min(size, SAMPLES - delivered);
                for (int i = 0; i < count; i++) {
                    data[offset + i] = tone(delivered + i);
                }
                delivered += count;
                if (delivered >= SAMPLES) {
                    recorder.setRecordState(RecordState.Stop);
                }
                return count;
            }
        });

        recorder.startRecord();
        assertTrue("the recording never finished", done.await(20, TimeUnit.SECONDS));

        RecordInfo info = finished.get();
        byte[] wav = Files.readAllBytes(new File(info.getRawAudioFilePath()).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 2 * SAMPLES, wav.length);
        assertEquals(36 + 2 * SAMPLES, header.getInt(4));
        assertEquals(16000, header.getInt(24));
        assertEquals(2 * SAMPLES, header.getInt(40));
        for (int i = 0; i < SAMPLES; i += 997) {
            assertEquals(tone(i), header.getShort(44 + 2 * i));
        }

        List<byte[]> packets = oggPackets(Files.readAllBytes(new File(info.getProcessedFilePath()).toPath()));
        // Speex header and comment, then one packet per 160-sample frame
        assertEquals(2 + SAMPLES / 160, packets.size());
        double in = 0, out = 0;
        short[] decoded = new short[160];
        for (int frame = 0; frame < SAMPLES / 160; frame++) {
            assertEquals(160, NativeBridge.decodeBySpeex(packets.get(2 + frame), decoded, packets.get(2 + frame).length));
            for (int i = 0; frame >= 10 && i < 160; i++) {
                in += tone(frame * 160 + i) * (double) tone(frame * 160 + i);
                out += decoded[i] * (double) decoded[i];
            }
        }
        NativeBridge.closeSpeex();
        double level = Math.sqrt(out / in);
        assertTrue("decoded level " + level, level > 0.7 && level < 1.3);
    }

    /** Packets of an Ogg stream: segments joined until one shorter than 255 bytes. */
    private static List<byte[]> oggPackets(byte[] ogg) {
        List<byte[]> packets = new ArrayList<byte[]>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int page = 0;
        while (page + 27 <= ogg.length) {
            assertEquals("OggS", new String(ogg, page, 4));
            int segments = ogg[page + 26] & 0xff;
            int body = page + 27 + segments;
            for (int s = 0; s < segments; s++) {
                int lacing = ogg[page + 27 + s] & 0xff;
                packet.write(ogg, body, lacing);
                body += lacing;
                if (lacing < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            page = body;
        }
        return packets;
    }

    private static class SilentCallbacks implements RecordCallbacks {
        public boolean onRecordAction(int action, int rawX, int rawY) {
            return false;
        }

        public void onRecordStart(RecordInfo info) {
        }

        public void onRecordPause(RecordInfo info) {
        }

        public void onRecordResume(RecordInfo info) {
        }

        public void onRecordStop(RecordInfo info) {
        }

        public void onRecordTimeOut(RecordInfo info) {
        }

        public boolean onRecordCancel(int rawX, int rawY) {
            return false;
        }

        public void onRecordReset() {
        }

        public void onRecordCountDown(int countDownTime) {
        }

        public void onRecordVolumeChanged(int volume) {
        }

        public void onRecordLoading() {
        }

        public void onRecordButtonEnable() {
        }

        public void onRecordUpdate(long seconds) {
        }
    }
}
