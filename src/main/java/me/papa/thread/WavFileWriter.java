/*
 * Consumes PCM frames queued by pushData on a thread of its own, writing each to a .spx file
 * through the Speex encoder. When RecordUtil.isNeedWriteWavFile() is true, each frame also goes to
 * a .wav file as 16-bit little-endian samples. The producer calls setEncoding(true) before
 * starting the thread, pushes frames, then calls setEncoding(false) and joins. run then drains the
 * queue, flushes the byte buffer, updates the wav header with the byte count and closes the Speex
 * objects. One lock serialises pushData, frame processing and the flag.
 */
package me.papa.thread;

import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import me.papa.model.ReadData;
import me.papa.speex.JSpeexWriter;
import me.papa.speex.Speex;
import me.papa.utils.FileUtils;
import me.papa.utils.RecordUtil;

/**
 * Write audio data to PCM in wav file and encode it to spx
 */
public class WavFileWriter implements Runnable {

    private final Object lock = new Object();
    private JSpeexWriter speexWriter;
    private volatile boolean encoding;
    private Speex speex;
    private byte[] buffer;
    private List queue;
    private String wavFilePath;
    private String speexFilePath;

    /**
     * The .spx output is opened here rather than in run, and the encoder frame size is published
     * to JSpeexWriter.frameSize, which the reader uses to size its buffer.
     */
    public WavFileWriter(String wavPath, String speexPath) {
        this.wavFilePath = wavPath;
        this.speexFilePath = speexPath;
        queue = Collections.synchronizedList(new LinkedList());
        speex = new Speex();
        speex.init();
        JSpeexWriter.frameSize = speex.getFrameSize();
        this.speexWriter = new JSpeexWriter();
        speexWriter.open(this.speexFilePath);
        buffer = new byte[JSpeexWriter.frameSize];
    }

    /**
     * Copies only the first length samples into a fresh ReadData, so the caller can reuse its
     * array for the next read without changing frames still queued.
     */
    public final void pushData(short[] data, int length) {
        synchronized (lock) {
            ReadData readData = new ReadData();
            readData.size = length;
            System.arraycopy(data, 0, readData.samples, 0, length);
            queue.add(readData);
        }
    }

    public boolean isEncoding() {
        synchronized (lock) {
            return encoding;
        }
    }

    @Override
    public void run() {
        RandomAccessFile randomAccessFile = null;
        // Total bytes written to the wav data section, passed to updateWavHeader at the end.
        int cache;
        cache = 0;
        try {
            if (RecordUtil.isNeedWriteWavFile()) {
                randomAccessFile = new RandomAccessFile(wavFilePath, "rw");
                FileUtils.writeWavHeader(randomAccessFile);
            }
            // 8192 bytes hold 4096 samples; each sample adds exactly 2 bytes, so offset lands on
            // the length and the equality test is enough to trigger a flush.
            byte byteBuffer[] = new byte[8192];
            int offset = 0;
            while (isEncoding()) {
                if (queue.size() == 0) {
                    continue;
                }
                if (queue.size() > 0) { // 在 buffer 中存在数据
                    synchronized (lock) {
                        ReadData data = (ReadData) (queue.remove(0));

                        if (RecordUtil.isNeedWriteWavFile()) {
                            //write wav
                            for (int i = 0; i < data.size; i++) {
                                // Low byte first, then the high byte by arithmetic shift: sample
                                // -2 (0xFFFE) becomes 0xFE then 0xFF.
                                byteBuffer[offset++] = (byte) (data.samples[i] & 0xFF);
                                byteBuffer[offset++] = (byte) (data.samples[i] >> 8);

                                if (offset == byteBuffer.length) {
                                    randomAccessFile.write(byteBuffer, 0, offset);
                                    cache += offset;
                                    offset = 0;
                                }
                            }
                        }

                        int encodeCount = speex.encode(data.samples, 0, buffer, data.size);
                        speexWriter.writePacket(buffer, encodeCount);
                    }
                }
            }

            // 结束写端缓存文件的线程, 但是还有数据在缓冲区中没有编码完.
            while (queue.size() > 0) {
                // Same per-frame work as the main loop, for frames queued before encoding turned
                // false.
                synchronized (lock) {
                    ReadData data = (ReadData) (queue.remove(0));

                    if (RecordUtil.isNeedWriteWavFile()) {
                        //write wav
                        for (int i = 0; i < data.size; i++) {
                            byteBuffer[offset++] = (byte) (data.samples[i] & 0x00FF);
                            byteBuffer[offset++] = (byte) (data.samples[i] >> 8);

                            if (offset == byteBuffer.length) {
                                randomAccessFile.write(byteBuffer, 0, offset);
                                cache += offset;
                                offset = 0;
                            }
                        }
                    }

                    int encodeCount = speex.encode(data.samples, 0, buffer, data.size);
                    speexWriter.writePacket(buffer, encodeCount);
                }
            }
            //write wav file
            if (RecordUtil.isNeedWriteWavFile() && offset != 0) {
                randomAccessFile.write(byteBuffer, 0, offset);
                cache += offset;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //write head for wav
            if (randomAccessFile != null) {
                // Runs even after an exception, so the header records the bytes actually written
                // and both Speex objects are closed.
                FileUtils.updateWavHeader(randomAccessFile, cache);
            }
            speexWriter.close();
            this.speex.close();
        }
    }

    public void setEncoding(boolean encoding) {
        synchronized (lock) {
            this.encoding = encoding;
        }
    }

}
