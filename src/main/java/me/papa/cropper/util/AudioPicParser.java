/*
 * Pulls a WAV sound stored after an image's bytes out into its own draft .wav file and reports the
 * result through ParseSoundListener. parse checks the file's two leading bytes, scans forward to
 * the first "RIFF" tag, reads the little-endian RIFF size and loads that many bytes into memory.
 * parseSound then walks the WAVE, fmt, optional fact and data chunks. It writes a freshly built
 * 44-byte header plus the sample bytes to a new file. The clip length goes into the duration
 * field, which parse reads right after the call and hands to the listener.
 */
package me.papa.cropper.util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.papa.utils.FileUtils;

public class AudioPicParser {

    /**
     * Clip length in milliseconds from the most recent successful parseSound.
     */
    private int duration;

    /**
     * parse calls at most one of these per run; when an exception is caught, neither is called.
     */
    public interface ParseSoundListener {

        public void getSoundPath(String path, int duration);

        public void notFound();
    }

    /**
     * Little-endian 32-bit read where b[0] is the lowest byte, e.g. {0x10,0,0,0} gives 16.
     */
    private int byteArrayToInt(byte[] b) {
        return ((b[3] & 0xFF) << 24) | ((b[2] & 0xFF) << 16)
                | ((b[1] & 0xFF) << 8) | (b[0] & 0xFF);
    }

    /**
     * Expects buf_4 to already hold the form type, with in positioned just after it. buf is the
     * whole RIFF body that in reads from, used for bounds checks and as the source of the samples.
     * Returns the new file path, or null on any chunk mismatch or out-of-range length.
     */
    private String parseSound(byte[] buf_8, byte[] buf_4, byte[] buf, InputStream in) throws IOException {
        if (matchChunkID(buf_4, "WAVE")) {
            in.read(buf_4, 0, 4);
            if (matchChunkID(buf_4, "fmt ")) {
                in.read(buf_4, 0, 4);
                int fmtLen = byteArrayToInt(buf_4);
                // A size of 2^31 or more reads as negative, and a size larger than the whole body
                // is impossible; both are rejected before allocating.
                if (fmtLen < 0 || fmtLen > buf.length) {
                    return null;
                }
                byte[] fmtBuf = new byte[fmtLen];
                in.read(fmtBuf, 0, fmtLen);
                // The fields are read from a copy of the fmt chunk, so any bytes past its standard
                // 16 are consumed and ignored.
                InputStream inStr = new ByteArrayInputStream(fmtBuf);
                inStr.read(buf_8, 0, 2);
                int format = getShort(buf_8);

                inStr.read(buf_8, 0, 2);
                int channels = getShort(buf_8);

                inStr.read(buf_4, 0, 4);
                int samplesPerSec = byteArrayToInt(buf_4);

                inStr.read(buf_4, 0, 4);
                int bytePerSec = byteArrayToInt(buf_4);

                inStr.read(buf_8, 0, 2);
                int blockAlign = getShort(buf_8);

                inStr.read(buf_8, 0, 2);
                int bitsPerSample = getShort(buf_8);
                in.read(buf_4, 0, 4);
                int factLen = 0;
                int factHeaderLen = 0;
                // buf_4 now holds the next chunk ID; a fact chunk is skipped whole and the ID
                // after it is read in its place.
                boolean hasFactChunk = matchChunkID(buf_4, "fact");
                if (hasFactChunk) {
                    in.read(buf_4, 0, 4);
                    factLen = byteArrayToInt(buf_4);
                    if (factLen < 0 || factLen > buf.length) {
                        return null;
                    }
                    factHeaderLen = 8;
                    in.skip(factLen);
                    in.read(buf_4, 0, 4);
                }
                if (matchChunkID(buf_4, "data")) {
                    in.read(buf_4, 0, 4);
                    int len = byteArrayToInt(buf_4);
                    // offset of the sample data within buf: "WAVE", fmt chunk, data chunk header
                    long dataStart = 12L + fmtLen + 4 + 4;
                    // A fact chunk adds its 8-byte header and its body to the offset. E.g. fmtLen
                    // 16 gives 12+16+4+4 = 36 without fact, and 8+4+36 = 48 with a 4-byte fact
                    // body.
                    if (hasFactChunk)
                        dataStart = factHeaderLen + factLen + dataStart;
                    if (len < 0 || dataStart + len > buf.length) {
                        return null;
                    }
                    int bufPos = (int) dataStart;
                    // Bytes per second come from the fmt fields, e.g. 88200 data bytes at 44100
                    // Hz, 1 channel, 16 bits give 88200*1000/88200 = 1000 ms. The long cast keeps
                    // len*1000 from overflowing int.
                    this.duration = (int) ((long) len * 1000 / (samplesPerSec * channels * bitsPerSample / 8));
                    // The draft file name is the current time in milliseconds.
                    String path = FileUtils.getDraftFilePath(String.valueOf(System.currentTimeMillis()), ".wav");
                    FileOutputStream fout = new FileOutputStream(path);
                    BufferedOutputStream dataStr = new BufferedOutputStream(fout);
                    try {
                        // The header is rebuilt rather than copied, so a fact chunk never reaches
                        // the output, and the samples are copied straight from buf at bufPos.
                        byte[] wavHeaderBytes = getWavFileHeaderBytes(len, channels
                                , bitsPerSample, format, samplesPerSec, bytePerSec, blockAlign);
                        dataStr.write(wavHeaderBytes);
                        dataStr.write(buf, bufPos, len);
                        dataStr.flush();
                    } finally {
                        // The nested finally still closes fout when closing the buffered stream
                        // throws.
                        try {
                            dataStr.close();
                        } finally {
                            fout.close();
                        }
                    }
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Compares the bytes, decoded with the platform default charset, against s.
     */
    private boolean matchChunkID(byte[] buf_4, String s) {
        String chunkId = new String(buf_4);
        return chunkId.equals(s);
    }

    /**
     * RIFF size is dLen + 36, the header bytes after the RIFF size field, and the fmt size is
     * fixed at 16; multi-byte values are little-endian. The 2-byte fields keep only their low
     * byte, with the high byte written as 0.
     */
    private byte[] getWavFileHeaderBytes(int dLen, int channels, int bitsPerSample
            , int format, int samplesPerSec, int bytePerSec, int blockAlign) {
        byte[] headers = {
                //RIFF chunk
                'R', 'I', 'F', 'F',
                (byte) (dLen + 36 & 0xff),
                (byte) (dLen + 36 >> 8 & 0xff),
                (byte) (dLen + 36 >> 16 & 0xff),
                (byte) (dLen + 36 >> 24 & 0xff),
                //WAVE Chunk
                'W', 'A', 'V', 'E',
                //fmt Chunk (format chunk), 4 bytes (chunk size)
                'f', 'm', 't', ' ',
                (byte) 16,
                (byte) 0x00, (byte) 0x00, (byte) 0x00,
                //2 bytes (format)
                (byte) (format & 0xff), (byte) 0x00,
                //2 bytes (channels)
                (byte) (channels & 0xff), (byte) 0x00,
                //4 bytes (SampleRate)
                (byte) (samplesPerSec & 0xff),
                (byte) (samplesPerSec >> 8 & 0xff),
                (byte) (samplesPerSec >> 16 & 0xff),
                (byte) (samplesPerSec >> 24 & 0xff),
                //4 bytes (bytes per second)
                (byte) (bytePerSec & 0xff),
                (byte) (bytePerSec >> 8 & 0xff),
                (byte) (bytePerSec >> 16 & 0xff),
                (byte) (bytePerSec >> 24 & 0xff),
                //2 bytes (blockAlign)
                (byte) (blockAlign & 0xff),
                (byte) 0x00,
                //2 bytes (bitsPerSample)
                (byte) (bitsPerSample & 0xff),
                (byte) 0x00,
                /*
                 * DATA chunk
                 *
                 * 4 bytes (data)
                 */
                'd', 'a', 't', 'a',
                (byte) (dLen & 0xff),
                (byte) (dLen >> 8 & 0xff),
                (byte) (dLen >> 16 & 0xff),
                (byte) (dLen >> 24 & 0xff)
        };
        return headers;
    }

    /**
     * Little-endian 16-bit read of the first two bytes, e.g. {0x01,0x00} gives 1; the result is
     * never negative.
     */
    private int getShort(byte[] buf_8) {
        return ((buf_8[1] & 0xff) << 8) | (buf_8[0] & 0xff);
    }

    /**
     * Runs synchronously, so the listener is called on the caller's thread before this returns.
     */
    public void parse(String soundPath, ParseSoundListener listener) {
        File file = new File(soundPath);
        if (!file.exists()) {
            listener.notFound();
            return;
        }
        BufferedInputStream bis = null;
        ByteArrayInputStream bais = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            // Only files whose first two bytes are 255 and 216 are searched at all.
            if (bis.read() != 255 || bis.read() != 216) {
                //非图片文件
                listener.notFound();
                return;
            }
            //图片文件
            boolean hasAudio = false;
            int flag;
            // Stops with the stream just past the first "RIFF" tag; reaching end of file without
            // one means no audio.
            while ((flag = bis.read()) != -1) {
                if (flag == 'R' && bis.read() == 'I' && bis.read() == 'F' && bis.read() == 'F') {
                    //找到了RIFF数据
                    hasAudio = true;
                    break;
                }
            }
            if (!hasAudio) {
                listener.notFound();
                return;
            }
            //从此往后读取的为音频文件数据
            byte[] buf_4 = new byte[4];
            byte[] buf_8 = new byte[2];
            byte[] buf = null;
            String soundFilePath = null;
            bis.read(buf_4, 0, 4);
            int len = byteArrayToInt(buf_4);
            // Bounds the allocation by the file's size; a negative value means the size did not
            // fit a signed int.
            if (len < 0 || len > file.length()) {
                listener.notFound();
                return;
            }
            buf = new byte[len];
            bis.read(buf, 0, len);
            // The file stream is closed once the body is in memory and set to null, so the finally
            // block does not close it again.
            bis.close();
            bis = null;
            bais = new ByteArrayInputStream(buf);
            // Reads the form type into buf_4, which parseSound checks first.
            bais.read(buf_4, 0, 4);
            soundFilePath = parseSound(buf_8, buf_4, buf, bais);
            if (!TextUtils.isEmpty(soundFilePath)) {
                listener.getSoundPath(soundFilePath, duration);
            } else {
                listener.notFound();
            }
        } catch (FileNotFoundException e) {
            // Failures are only printed, and the listener gets no callback.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
