package me.papa.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads through to a stream and writes everything read into a file as well, so a response can be
 * parsed and cached in one pass. The file holds the whole stream once it has been read to the
 * end; closing the wrapper closes both.
 */
public class InputStreamWrapper extends FilterInputStream {
    private OutputStream copy;

    public InputStreamWrapper(InputStream in, File file) throws IOException {
        super(in);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        copy = new FileOutputStream(file);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            copy.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int read = super.read(buffer, offset, count);
        if (read > 0) {
            copy.write(buffer, offset, read);
        }
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes would be missing from the copy, so they are read instead.
        byte[] buffer = new byte[8192];
        long skipped = 0;
        while (skipped < n) {
            int read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (read <= 0) {
                break;
            }
            skipped += read;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            FileUtils.closeSilently(copy);
        }
    }
}
