/*
 * Pulls a WAV sound out of a file that must begin with the JPEG start marker. It scans for the
 * embedded RIFF tag and loads the RIFF body into memory, then walks the WAVE form, the fmt chunk,
 * an optional fact chunk and the data chunk. From these it writes a new WAV file with a 44-byte
 * header, holding only the fmt fields and the data samples. The file is read and written on the
 * caller's thread. The result goes to a ParseSoundListener: onParsed with the new path and the
 * duration in milliseconds, or onError when the file is missing, the marker or RIFF tag is absent,
 * a size is out of range, or a chunk is not found. An exception gives no callback at all.
 */
package me.papa.cropimage;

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

import me.papa.AppContext;
import me.papa.utils.FileUtils;

public class AudioPicParser {

    /**
     * Duration in milliseconds of the last data chunk parsed, passed to onParsed.
     */
    private int duration;

    /**
     * Reads four bytes little-endian, masking each so the sign does not spread: {0x10,0,0,0} gives
     * 16 and {0,1,0,0} gives 256. Values above Integer.MAX_VALUE come out negative, and the
     * callers reject negative sizes.
     */
    private static int readInt(byte[] buffer) {
        return (buffer[3] & 0xFF) << 24 | (buffer[2] & 0xFF) << 16
                | (buffer[1] & 0xFF) << 8 | (buffer[0] & 0xFF) << 0;
    }

    /**
     * Decodes the four bytes with the platform default charset and compares the whole result with
     * the tag.
     */
    private static boolean matchesTag(byte[] buffer, String tag) {
        final String decoded = new String(buffer);
        return decoded.equals(tag);
    }

    /**
     * Reads two bytes little-endian as an unsigned value from 0 to 65535; {0x44,0xAC} gives 44100.
     */
    private static int readShort(byte[] buffer) {
        return ((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff);
    }

    /**
     * The listener must be non-null, since every outcome except an exception calls it.
     */
    public final void parse(String filePath, ParseSoundListener listener) {


        final File tmp = new File(filePath);
        if (tmp.exists()) {

            InputStream is = null;
            BufferedInputStream fileStream = null;

            ByteArrayInputStream bais = null;
            try {

                fileStream = new BufferedInputStream(new FileInputStream(tmp));

                boolean wavFileDetected = false;

                // the file has to start with the JPEG start-of-image marker
                if (fileStream.read() != 0xFF
                        || fileStream.read() != 0xD8) {
                    listener.onError();
                    return;
                }
                int i = 0;
                // look for the "RIFF" tag of the embedded sound
                while ((i = fileStream.read()) != -1) {
                    if (i == 0x52 && fileStream.read() == 0x49
                            && fileStream.read() == 0x46 && fileStream.read() == 0x46) {
                        wavFileDetected = true;
                        break;
                    }
                }

                if (wavFileDetected) {

                    byte[] buffer = new byte[4];
                    byte[] shortBuffer = new byte[2];
                    fileStream.read(buffer, 0, buffer.length);
                    // The RIFF size counts the bytes after the size field, starting with the form
                    // type. Requiring it to be no larger than the file limits the allocation
                    // below.
                    final int totalSize = readInt(buffer);
                    if (totalSize < 0 || totalSize > tmp.length()) {
                        listener.onError();
                        return;
                    }
                    final byte[] riffData = new byte[totalSize];
                    // riffData starts at the form type, and all later offsets into it are counted
                    // from there.
                    fileStream.read(riffData, 0, totalSize);
                    fileStream.close();
                    bais = new ByteArrayInputStream(riffData);

                    is = bais;

                    String parsedFilePath = null;
                    is.read(buffer, 0, buffer.length);
                    if (matchesTag(buffer, "WAVE")) {

                        is.read(buffer, 0, buffer.length);
                        if (matchesTag(buffer, "fmt ")) {

                            is.read(buffer, 0, buffer.length);
                            // The fmt size is bounded by riffData before the array is allocated.
                            // Reading the whole body skips any bytes past the six fields read
                            // below.
                            int sizeoffmt = readInt(buffer);
                            if (sizeoffmt < 0 || sizeoffmt > riffData.length) {
                                listener.onError();
                                return;
                            }
                            byte fmtarray[] = new byte[sizeoffmt];
                            is.read(fmtarray, 0, fmtarray.length);
                            final ByteArrayInputStream bas = new ByteArrayInputStream(fmtarray);

                            // The six fields come in this order, each little-endian: format,
                            // channel count, sample rate, byte rate, block align and bits per
                            // sample.
                            bas.read(shortBuffer, 0, 2);
                            final int format = readShort(shortBuffer);
                            bas.read(shortBuffer, 0, 2);
                            final int channelscount = readShort(shortBuffer);
                            bas.read(buffer, 0, buffer.length);
                            final int samplerate = readInt(buffer);
                            bas.read(buffer, 0, buffer.length);
                            final int byterate = readInt(buffer);
                            bas.read(shortBuffer, 0, 2);
                            final int block_align = readShort(shortBuffer);
                            bas.read(shortBuffer, 0, 2);
                            final int bit_per_sample = readShort(shortBuffer);

                            // This is where the samples start in riffData if the chunk after fmt
                            // is data. With a 16-byte fmt body: form type at 0-3, fmt tag at 4-7,
                            // size at 8-11, body at 12-27, data tag at 28-31, data size at 32-35,
                            // so samples begin at 36.
                            int offset = sizeoffmt + 12 + 4 + 4;
                            int subChunkSize = offset;
                            is.read(buffer, 0, buffer.length);


                            // A fact chunk has its body skipped, and its 8-byte header plus body
                            // move the start of the samples. With a 4-byte fact body after a
                            // 16-byte fmt body, 36 + 12 gives 48.
                            boolean factfound = matchesTag(buffer, "fact");
                            if (factfound) {
                                is.read(buffer, 0, buffer.length);
                                int sizeoffact = readInt(buffer);

                                is.skip(sizeoffact);
                                int skipbytes = sizeoffact + 8;
                                subChunkSize = skipbytes + offset;
                                // tag of the chunk after "fact"
                                is.read(buffer, 0, buffer.length);
                            }


                            boolean matchdata = matchesTag(buffer, "data");
                            if (matchdata) {

                                is.read(buffer, 0, buffer.length);
                                int size = readInt(buffer);
                                // The sum is taken as a long so a large size cannot wrap around
                                // and pass. The check keeps the later copy of size bytes from
                                // subChunkSize inside riffData.
                                if (size < 0 || subChunkSize < 0
                                        || (long) subChunkSize + size > riffData.length) {
                                    listener.onError();
                                    return;
                                }

                                // Channels times sample rate times bits gives bits per second;
                                // divided by 8 that is bytes per second. For 2 channels, 44100 Hz
                                // and 16 bits this is 176400 bytes per second, so 352800 data
                                // bytes last 2000 ms. The long cast keeps size * 1000 from
                                // overflowing.
                                int sampleBits = channelscount * samplerate * bit_per_sample;
                                duration = (int) ((long) size * 1000 / (sampleBits / 8));

                                long now = System.currentTimeMillis();

                                // The output file is named after the current time in milliseconds,
                                // with a .wav ending.
                                final String wavFilePath = FileUtils.getFilePath(AppContext.getContext(), String.valueOf(now), ".wav");

                                FileOutputStream fos = new FileOutputStream(wavFilePath);

                                BufferedOutputStream bos = new BufferedOutputStream(
                                        fos);

                                byte totalDatasize[] = new byte[4];
                                totalDatasize[0] = (byte) (size & 0xFF);
                                totalDatasize[1] = (byte) (size >> 8 & 0xFF);
                                totalDatasize[2] = (byte) (size >> 16 & 0xFF);
                                totalDatasize[3] = (byte) (size >> 24 & 0xFF);

                                // The RIFF length counts the 36 header bytes after this field plus
                                // the samples, so a size of 1000 gives 1036.
                                byte totalDataLen[] = new byte[4];
                                totalDataLen[0] = (byte) ((size + 36) & 0xFF);
                                totalDataLen[1] = (byte) ((size + 36) >> 8 & 0xFF);
                                totalDataLen[2] = (byte) ((size + 36) >> 16 & 0xFF);
                                totalDataLen[3] = (byte) ((size + 36) >> 24 & 0xFF);

                                byte RIFF[] = new byte[4];
                                RIFF[0] = 0x52;
                                RIFF[1] = 0x49;
                                RIFF[2] = 0x46;
                                RIFF[3] = 0x46;

                                byte WAVE[] = new byte[4];
                                WAVE[0] = 0x57;
                                WAVE[1] = 0x41;
                                WAVE[2] = 0x56;
                                WAVE[3] = 0x45;

                                byte fmt[] = new byte[4];
                                fmt[0] = 0x66;
                                fmt[1] = 0x6d;
                                fmt[2] = 0x74;
                                fmt[3] = 0x20;

                                // The fmt chunk size: the 16 bytes of the PCM fmt body written below.
                                byte fmtextra[] = new byte[4];
                                fmtextra[0] = 16;
                                fmtextra[1] = 0x00;
                                fmtextra[2] = 0x00;
                                fmtextra[3] = 0x00;

                                // Format, channels, block align and bits per sample are written as
                                // their low byte followed by a zero high byte.
                                byte fmtPcmPackBlockSize[] = new byte[2];
                                fmtPcmPackBlockSize[0] = (byte) (format & 0xFF);
                                fmtPcmPackBlockSize[1] = 0x00;

                                byte fmtchannels[] = new byte[2];
                                fmtchannels[0] = (byte) (channelscount & 0xFF);
                                fmtchannels[1] = 0x00;

                                byte fmtSpeed[] = new byte[4];
                                fmtSpeed[0] = (byte) (samplerate & 0xFF);
                                fmtSpeed[1] = (byte) (samplerate >> 8 & 0xFF);
                                fmtSpeed[2] = (byte) (samplerate >> 16 & 0xFF);
                                fmtSpeed[3] = (byte) (samplerate >> 24 & 0xFF);

                                byte fmtBPS[] = new byte[4];
                                fmtBPS[0] = (byte) (byterate & 0xFF);
                                fmtBPS[1] = (byte) (byterate >> 8 & 0xFF);
                                fmtBPS[2] = (byte) (byterate >> 16 & 0xFF);
                                fmtBPS[3] = (byte) (byterate >> 24 & 0xFF);

                                byte fmtDataBlockSize[] = new byte[2];
                                fmtDataBlockSize[0] = (byte) (block_align & 0xFF);
                                fmtDataBlockSize[1] = 0x00;

                                byte fmtBitPerSubSample[] = new byte[2];
                                fmtBitPerSubSample[0] = (byte) (bit_per_sample & 0xFF);
                                fmtBitPerSubSample[1] = 0x00;

                                byte data[] = new byte[4];
                                data[0] = 0x64;
                                data[1] = 0x61;
                                data[2] = 0x74;
                                data[3] = 0x61;

                                // Header order: the RIFF tag, its length, the form type, the fmt
                                // tag, the fmt size, the six fields, the data tag and the data
                                // size, then size bytes of samples copied from riffData at
                                // subChunkSize. The nested finally closes fos even if closing bos
                                // throws.
                                try {
                                    bos.write(RIFF);
                                    bos.write(totalDataLen);
                                    bos.write(WAVE);

                                    bos.write(fmt);
                                    bos.write(fmtextra);
                                    bos.write(fmtPcmPackBlockSize);
                                    bos.write(fmtchannels);
                                    bos.write(fmtSpeed);
                                    bos.write(fmtBPS);
                                    bos.write(fmtDataBlockSize);
                                    bos.write(fmtBitPerSubSample);

                                    bos.write(data);
                                    bos.write(totalDatasize);

                                    bos.write(riffData, subChunkSize, size);
                                    bos.flush();
                                } finally {
                                    try {
                                        bos.close();
                                    } finally {
                                        fos.close();
                                    }
                                }

                                // The path is set only after the whole file is written; if it
                                // stays null, the listener gets onError.
                                parsedFilePath = wavFilePath;

                            }
                        }
                    }


                    if (!TextUtils.isEmpty(parsedFilePath)) {
                        // here call method from delegate
                        listener.onParsed(parsedFilePath, duration);

                    } else {
                        listener.onError();

                    }

                } else {
                    listener.onError();
                }

            } catch (FileNotFoundException ex) {
                // Exceptions are only printed, and the listener receives no callback.
                ex.printStackTrace();

            } catch (Exception e) {

                e.printStackTrace();

            } finally {
                // bais and is are the same stream, and fileStream may already be closed; closing
                // these stream types again has no effect.
                try {

                    if (bais != null) {
                        bais.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (fileStream != null) {
                        fileStream.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            listener.onError();
        }
    }

    /**
     * Receives the result of parse: the written WAV path with its duration in milliseconds, or an
     * error with no details.
     */
    public interface ParseSoundListener {
        public abstract void onParsed(String path, int duration);

        public abstract void onError();

    }
}
