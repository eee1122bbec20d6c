/*
 * Encodes microphone frames to Speex on its own thread and, when RecordUtil asks for it, also
 * writes them as PCM into a WAV file. The recorder's thread calls putData to copy frames into a
 * synchronized queue, and controls the writer's lifetime through setEncoding and setNeedPublish.
 * run drains the queue while encoding is on, then drains what remains after it is cleared. The
 * constructor opens the Speex output and sets the shared frame size, so it must run before the
 * recorder sizes its read buffer. When done, run finalizes the WAV header, closes the encoder and
 * reports to the upload listener only if publishing is still wanted.
 */
package me.papa.runnable;

import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import me.papa.audio.utils.AudioUtil;
import me.papa.jni.NativeBridge;
import me.papa.libaudio.AudioLibC;
import me.papa.listener.RecordUploadListener;
import me.papa.model.ReadData;
import me.papa.model.RecordInfo;
import me.papa.speex.JSpeexWriter;
import me.papa.utils.CollectionUtils;
import me.papa.utils.RecordUtil;

public class RecordFileWriter implements Runnable {
    private RecordInfo recordInfo;
    private RecordUploadListener uploadListener;
    private RandomAccessFile wavFile;

    private AudioLibC audioLib;
    private byte[] speexBuffer;
    private volatile boolean needPublish;
    private volatile boolean encoding;
    private List<ReadData> dataQueue;

    private JSpeexWriter speexWriter;

    private int writtenBytes;

    public RecordFileWriter(RecordInfo recordInfo, RecordUploadListener listener) {
        super();
        this.recordInfo = recordInfo;
        this.uploadListener = listener;
        dataQueue = Collections.synchronizedList(new LinkedList<ReadData>());

        audioLib = new AudioLibC();
        audioLib.init();
        try {
            // If the native call fails, the previous frame size is kept instead of aborting
            // construction.
            JSpeexWriter.SPEEX_FRAME_SIZE = NativeBridge.getFrameSizeOfSpeex();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        speexWriter = new JSpeexWriter();
        speexWriter.start(this.recordInfo.getProcessedFilePath());
        speexBuffer = new byte[JSpeexWriter.SPEEX_FRAME_SIZE];
    }

    public boolean isEncoding() {
        return encoding;
    }

    public boolean isNeedPublish() {
        return needPublish;
    }

    /**
     * Copies the samples so the recorder can refill its buffer at once; size must fit within the
     * ReadData sample array.
     */
    public void putData(short[] readBuffer, int size, float max) {
        ReadData readData = new ReadData();
        readData.count = size;
        readData.level = max;
        System.arraycopy(readBuffer, 0, readData.samples, 0, size);
        this.dataQueue.add(readData);
    }

    @Override
    public void run() {
        writtenBytes = 0;
        wavFile = null;
        try {
            if (RecordUtil.isNeedWriteWavFile()) {
                wavFile = new RandomAccessFile(recordInfo.getRawAudioFilePath(), "rw");
                // A file shorter than the 44-byte header gets a fresh header, while a longer file
                // is resumed, with its data length taken as the size past the header; for example,
                // 44 + 32000 bytes gives writtenBytes 32000.
                if (wavFile.length() < 44) {
                    AudioUtil.writeWaveHeader(wavFile);
                } else {
                    writtenBytes = (int) (wavFile.length() - 44);
                }
            }

            // PCM bytes are staged here and written in 8192-byte blocks, which hold 4096 samples;
            // writtenBytes counts only bytes already written to the file.
            byte[] writeBuffer = new byte[8192];
            int writeCount = 0;
            while (isEncoding()) {
                if (!CollectionUtils.isEmpty(dataQueue)) {
                    ReadData readData = dataQueue.remove(0);
                    if (RecordUtil.isNeedWriteWavFile()) {
                        // Each block is appended at the current end of the file, wherever the file
                        // pointer was left.
                        if (wavFile.length() > 0) {
                            wavFile.seek(wavFile.length());
                        }

                        for (int i = 0; i < readData.count; i++) {
                            readData.samples[i] *= 1F;
                            // Each 16-bit sample is stored low byte first, which is the
                            // little-endian order WAV PCM uses.
                            writeBuffer[writeCount++] = (byte) readData.samples[i];
                            writeBuffer[writeCount++] = (byte) (readData.samples[i] >> 8);
                            if (writeCount == writeBuffer.length) {
                                wavFile.write(writeBuffer, 0, writeCount);
                                writtenBytes += writeCount;
                                writeCount = 0;
                            }
                        }
                    }

                    int speexBytesSize = NativeBridge.encodeBySpeex(readData.samples, 0, speexBuffer, readData.count);
                    speexWriter.writeTag(speexBuffer, speexBytesSize);
                }
            }

            // Once encoding is cleared the loop above ends, so frames queued just before are
            // drained here and still reach both outputs.
            while (dataQueue.size() > 0) {
                ReadData readData = dataQueue.remove(0);
                if (RecordUtil.isNeedWriteWavFile()) {
                    wavFile.seek(wavFile.length());
                    for (int i = 0; i < readData.count; i++) {
                        writeBuffer[writeCount++] = (byte) readData.samples[i];
                        writeBuffer[writeCount++] = (byte) (readData.samples[i] >> 8);
                        if (writeCount == writeBuffer.length) {
                            wavFile.write(writeBuffer, 0, writeCount);
                            writtenBytes += writeCount;
                            writeCount = 0;
                        }
                    }
                }
                int speexBytesSize = NativeBridge.encodeBySpeex(readData.samples, 0, speexBuffer, readData.count);
                speexWriter.writeTag(speexBuffer, speexBytesSize);
            }
            // The partly filled staging block is flushed last, so writtenBytes covers every sample
            // before the header is finalized.
            if (RecordUtil.isNeedWriteWavFile()) {
                if (writeCount != 0) {
                    wavFile.seek(wavFile.length());
                    wavFile.write(writeBuffer, 0, writeCount);
                    writtenBytes += writeCount;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // This runs even after an error, so the header and the Speex file are finalized for
            // whatever was written.
            writeBackToHeader(true);
            speexWriter.stop();
            try {
                NativeBridge.closeSpeex();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // needPublish is read only here, after the loops, which is why the recorder sets it
            // before clearing encoding.
            if (needPublish) {
                if (uploadListener != null) {
                    uploadListener.onRecordFinished(this.recordInfo);
                }
            }
        }
    }

    public void setEncoding(boolean encoding) {
        this.encoding = encoding;
    }

    public void setNeedPublish(boolean needPublish) {
        this.needPublish = needPublish;
    }

    /**
     * Does nothing before any bytes are written or when no WAV file is open; the recorder calls it
     * with false as an interim update while recording is not active.
     */
    public void writeBackToHeader(boolean encodeFinished) {
        if (wavFile != null && writtenBytes > 0) {
            AudioUtil.writeBackToHeader(wavFile, writtenBytes, encodeFinished);
        }
    }

}
