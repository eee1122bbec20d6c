/*
 * Stand-in for the native libraries papa, audio and soundstretch behind me.papa.jni.NativeBridge,
 * whose C code is missing. Under Robolectric this shadow takes over the native methods and does
 * the work with served Java code: Speex encode/decode with JSpeex (org.xiph.speex, narrowband,
 * 160-sample frames as SpeexPlayer reads them), MP3 to 16 kHz mono 16-bit PCM with JLayer
 * (javazoom.jl.decoder), written after the 44-byte WAV header the callers put first. No served
 * library does time/pitch stretch: executeSoundStretch copies the input to the output unchanged.
 * getPapaString hides the client keys and gives none.
 */
package me.papa.shadows;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import me.papa.jni.NativeBridge;
import me.papa.soundtouch.SoundStretch;
import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeBridge.class, isInAndroidSdk = false)
public class ShadowNativeBridge {

    /** The PCM the app records and plays: 16 kHz mono, 16 bits. */
    static final int PCM_SAMPLE_RATE = 16000;
    private static final int WAV_HEADER_SIZE = 44;
    private static final int SPEEX_MODE_NARROWBAND = 0;

    private static SpeexEncoder encoder;
    private static SpeexDecoder decoder;
    private static int quality = 10;
    private static int channels = 1;
    private static volatile boolean mp3Cancelled;
    private static long nextStretchHandle = 1;

    @Implementation
    protected static synchronized int openSpeex(int quality, int nChannels) {
        ShadowNativeBridge.quality = quality;
        ShadowNativeBridge.channels = nChannels < 1 ? 1 : nChannels;
        encoder = null;
        decoder = null;
        return 0;
    }

    @Implementation
    protected static synchronized void closeSpeex() {
        encoder = null;
        decoder = null;
    }

    @Implementation
    protected static synchronized int getFrameSizeOfSpeex() {
        return encoder().getFrameSize();
    }

    /** Encodes size samples from lin[offset] (whole frames, the last padded with silence) into one packet. */
    @Implementation
    protected static synchronized int encodeBySpeex(short[] lin, int offset, byte[] encoded, int size) {
        SpeexEncoder enc = encoder();
        int frameSize = enc.getFrameSize() * channels;
        short[] frame = new short[frameSize];
        for (int done = 0; done < size; done += frameSize) {
            int count = Math.min(frameSize, Math.min(size - done, lin.length - offset - done));
            java.util.Arrays.fill(frame, (short) 0);
            if (count > 0) {
                System.arraycopy(lin, offset + done, frame, 0, count);
            }
            enc.processData(frame, 0, frameSize);
        }
        return enc.getProcessedData(encoded, 0);
    }

    /** Decodes one frame from the first size bytes of encoded into lin; returns the samples written. */
    @Implementation
    protected static synchronized int decodeBySpeex(byte[] encoded, short[] lin, int size) {
        SpeexDecoder dec = decoder();
        try {
            dec.processData(encoded, 0, Math.min(size, encoded.length));
        } catch (java.io.StreamCorruptedException e) {
            return -1;
        }
        short[] pcm = new short[dec.getProcessedDataByteSize() / 2];
        int samples = dec.getProcessedData(pcm, 0);
        samples = Math.min(samples, lin.length);
        System.arraycopy(pcm, 0, lin, 0, samples);
        return samples;
    }

    private static SpeexEncoder encoder() {
        if (encoder == null) {
            encoder = new SpeexEncoder();
            encoder.init(SPEEX_MODE_NARROWBAND, quality, PCM_SAMPLE_RATE, channels);
        }
        return encoder;
    }

    private static SpeexDecoder decoder() {
        if (decoder == null) {
            decoder = new SpeexDecoder();
            decoder.init(SPEEX_MODE_NARROWBAND, PCM_SAMPLE_RATE, channels, false);
        }
        return decoder;
    }

    /**
     * Callers pass (mp3 path, its length, wav path, its length, 0) after writing the WAV header:
     * the PCM goes after the header; the result is the number of PCM bytes, or -1 on failure or
     * cancel.
     */
    @Implementation
    protected static int mp3ToPcmByMad(String mp3Path, int mp3PathLength, String pcmPath, int pcmPathLength, int flags) {
        mp3Cancelled = false;
        InputStream in = null;
        RandomAccessFile out = null;
        Bitstream bitstream = null;
        try {
            in = new BufferedInputStream(new FileInputStream(mp3Path), 16 * 1024);
            bitstream = new Bitstream(in);
            Decoder mp3 = new Decoder();
            out = new RandomAccessFile(pcmPath, "rw");
            out.seek(WAV_HEADER_SIZE);
            out.setLength(WAV_HEADER_SIZE);
            Resampler resampler = null;
            int written = 0;
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                if (mp3Cancelled) {
                    return -1;
                }
                SampleBuffer frame = (SampleBuffer) mp3.decodeFrame(header, bitstream);
                if (resampler == null) {
                    resampler = new Resampler(frame.getSampleFrequency(), PCM_SAMPLE_RATE);
                }
                byte[] pcm = resampler.toMono16(frame.getBuffer(), frame.getBufferLength(), frame.getChannelCount());
                out.write(pcm);
                written += pcm.length;
                bitstream.closeFrame();
            }
            return written > 0 ? written : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            try {
                if (bitstream != null) {
                    bitstream.close();
                } else if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Implementation
    protected static int cancelMP3ToPcmByMad() {
        mp3Cancelled = true;
        return 0;
    }

    @Implementation
    protected static synchronized long openSoundStretch() {
        return nextStretchHandle++;
    }

    @Implementation
    protected static void closeSoundStretch(long handle) {
    }

    @Implementation
    protected static void cancelSoundStretch() {
    }

    /** No served library stretches time or pitch: the WAV passes through unchanged. */
    @Implementation
    protected static void executeSoundStretch(long handle, SoundStretch ss, String input, String output,
            float tempo, float rate, float pitch) {
        try {
            Files.copy(Paths.get(input), Paths.get(output), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Implementation
    protected static String getPapaString(String strActivity) {
        return null;
    }

    /** Interleaved PCM of any rate and channel count to mono at the target rate (linear interpolation). */
    static final class Resampler {
        private final double step;
        private double position;
        private short previous;

        Resampler(int sourceRate, int targetRate) {
            this.step = (double) sourceRate / targetRate;
        }

        byte[] toMono16(short[] interleaved, int length, int channelCount) {
            int frames = length / channelCount;
            short[] mono = new short[frames];
            for (int i = 0; i < frames; i++) {
                int sum = 0;
                for (int c = 0; c < channelCount; c++) {
                    sum += interleaved[i * channelCount + c];
                }
                mono[i] = (short) (sum / channelCount);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // position runs over [-1, frames): -1 stands for the last sample of the previous frame
            while (position < frames - 1) {
                int index = (int) Math.floor(position);
                double fraction = position - index;
                short a = index < 0 ? previous : mono[index];
                short b = mono[index + 1];
                int value = (int) Math.round(a + (b - a) * fraction);
                out.write(value & 0xff);
                out.write((value >> 8) & 0xff);
                position += step;
            }
            if (frames > 0) {
                previous = mono[frames - 1];
                position -= frames;
            }
            return out.toByteArray();
        }
    }
}
