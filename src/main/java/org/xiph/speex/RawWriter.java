/*
 * Writes audio packets to a file as raw bytes with no header, since writeHeader does nothing. The
 * open methods must run before writePacket or close, because they set the output stream; opening
 * deletes any existing file first, so old contents are replaced and never appended to.
 */
package org.xiph.speex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RawWriter extends AudioFileWriter {

    private OutputStream out;

    public RawWriter() {

    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void open(File file) throws FileNotFoundException {
        file.delete();
        out = new FileOutputStream(file);
    }

    @Override
    public void open(String path) throws FileNotFoundException {
        open(new File(path));
    }

    @Override
    public void writeHeader(String comment) {

    }

    @Override
    public void writePacket(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
    }
}
