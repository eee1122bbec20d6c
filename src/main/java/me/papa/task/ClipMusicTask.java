/*
 * Copies the byte range from start up to end of a 16-bit PCM WAV's data into a new file. Offsets
 * are rounded down to even bytes and clamped to the stated data length and to the real file size.
 * The 44-byte header is copied with its RIFF and data sizes rewritten. onPostExecute passes the
 * result to onClipFinished, which subclasses override.
 */
package me.papa.task;

import java.io.File;
import java.io.RandomAccessFile;

import me.papa.utils.FileUtils;

/**
 * Cuts a piece out of a WAV file: params are the start and end offsets in the sample data and the
 * data length of the source. The piece is written with the source's header, its sizes updated.
 * The result tells whether the piece was written.
 */
public class ClipMusicTask extends BaseAsyncTask<Long, Void, Boolean> {
    private static final int WAV_HEADER_SIZE = 44;

    private final String sourcePath;
    private final String targetPath;

    public ClipMusicTask(String sourcePath, String targetPath) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    @Override
    protected Boolean doInBackground(Long... params) {
        long start = params[0];
        long end = params[1];
        // With only two params there is no data-length bound, and the file size checked below
        // limits end instead.
        long dataLength = params.length > 2 ? params[2] : Long.MAX_VALUE;
        // Whole 16-bit samples only.
        start = Math.max(0, start & ~1L);
        end = Math.min(end, dataLength) & ~1L;
        // Example: start 1001 and end 5001 become 1000 and 5000, a 4000-byte clip; an end not past
        // start gives false.
        if (end <= start) {
            return false;
        }
        RandomAccessFile in = null;
        RandomAccessFile out = null;
        try {
            File target = new File(targetPath);
            if (target.exists()) {
                // The previous target is removed even when the clip then fails.
                target.delete();
            }
            in = new RandomAccessFile(sourcePath, "r");
            // A source shorter than its stated data length has end clipped to the bytes actually
            // present.
            if (in.length() < WAV_HEADER_SIZE + end) {
                end = (in.length() - WAV_HEADER_SIZE) & ~1L;
                if (end <= start) {
                    return false;
                }
            }
            out = new RandomAccessFile(target, "rw");
            byte[] header = new byte[WAV_HEADER_SIZE];
            in.readFully(header);
            int length = (int) (end - start);
            // The RIFF chunk size at byte 4 is the file length minus 8: for a 4000-byte clip,
            // 4036.
            putInt(header, 4, length + WAV_HEADER_SIZE - 8);
            putInt(header, 40, length);
            out.write(header);
            in.seek(WAV_HEADER_SIZE + start);
            byte[] buffer = new byte[8192];
            long remaining = length;
            // Cancelling stops the copy with bytes left over, so the result is false.
            while (remaining > 0 && !isCancelled()) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (n <= 0) {
                    break;
                }
                out.write(buffer, 0, n);
                remaining -= n;
            }
            return remaining == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            FileUtils.closeSilently(in);
            FileUtils.closeSilently(out);
        }
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        // Little-endian, as WAV header fields are stored.
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onClipFinished(result);
    }

    protected void onClipFinished(Boolean result) {
    }
}
