/*
 * Encodes queued ReadData frames with Speex and writes each result as a packet to one .spx file.
 * run() polls the queue every 20 ms while the encoding flag is set, then drains what remains and
 * closes the writer and encoder. setEncoding(true) must come before run starts, or run closes the
 * files at once. The lock serialises encodeNext with the flag accessors.
 */
package me.papa.thread;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import me.papa.model.ReadData;
import me.papa.speex.JSpeexWriter;
import me.papa.speex.Speex;

/**
 * Encode queued audio data and write it to a spx file
 */
public class SpeexFileWriter implements Runnable {

    private final Object lock = new Object();
    private volatile boolean encoding;
    private Speex speex;
    private byte[] buffer;
    private JSpeexWriter speexWriter;
    private List queue;

    /**
     * Opens the .spx output now and publishes the encoder's frame size to JSpeexWriter.frameSize,
     * as WavFileWriter does.
     */
    public SpeexFileWriter(String speexPath) {
        queue = Collections.synchronizedList(new LinkedList());
        speex = new Speex();
        speex.init();
        JSpeexWriter.frameSize = speex.getFrameSize();
        speexWriter = new JSpeexWriter();
        speexWriter.open(speexPath);
        buffer = new byte[JSpeexWriter.frameSize];
    }

    /**
     * Takes the oldest frame first, so packets keep queue order; callers must check the queue is
     * non-empty, as remove(0) throws on an empty list.
     */
    private void encodeNext() {
        synchronized (lock) {
            ReadData data = (ReadData) (queue.remove(0));

            if (speex != null) {
                int encodedCount = speex.encode(data.samples, 0, buffer, data.size);
                speexWriter.writePacket(buffer, encodedCount);
            }
        }
    }

    public boolean isEncoding() {
        synchronized (lock) {
            return encoding;
        }
    }

    @Override
    public void run() {

        while (isEncoding()) {
            if (queue.size() == 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (queue.size() > 0) { // 在 buffer 中存在数据
                    encodeNext();
                }
            }
        }

        // 结束写端缓存文件的线程, 但是还有数据在缓冲区中没有编码完.
        while (queue.size() > 0) {
            encodeNext();
        }
        speexWriter.close();
        speex.close();
    }

    public void setEncoding(boolean encoding) {
        synchronized (lock) {
            this.encoding = encoding;
        }
    }
}
