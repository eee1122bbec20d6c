// Part of the stand-in for the app's API server: serves the uploaded files (with HTTP Range; a voice asked
// for as .mp3 is encoded to MP3 with jump3r) and the pictures, sounds and app package that its data file names.
package me.papa.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import de.sciss.jump3r.lowlevel.LameEncoder;

final class Media {

    private Media() {
    }

    static void serve(HttpExchange x, Store store, String path) throws IOException {
        String name = path.substring(path.indexOf('/', 1) + 1);
        x.getResponseHeaders().set("Connection", "close");
        byte[] data;
        String type;
        if (path.startsWith("/files/")) {
            Store.Upload upload;
            synchronized (store) {
                upload = store.uploads.get(name.contains(".") ? name.substring(0, name.indexOf('.')) : name);
            }
            if (upload == null) {
                x.sendResponseHeaders(404, -1);
                x.close();
                return;
            }
            boolean mp3 = name.endsWith(".mp3") && !upload.name.endsWith(".mp3");
            data = mp3 ? mp3(upload.data) : upload.data;
            type = type(mp3 ? name : upload.name);
        } else {
            // Names outside /files/ never read stored bytes: a .wav name gets a generated tone, an
            // .apk name a minimal archive and every other name a generated picture, in place of
            // real media files.
            data = name.endsWith(".wav") ? tone(name) : name.endsWith(".apk") ? apk() : picture(name);
            type = type(name);
        }
        int from = 0;
        int to = data.length - 1;
        String range = x.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split(",")[0].split("-", -1);
            if (ends[0].isEmpty()) {
                from = Math.max(0, data.length - Integer.parseInt(ends[1].trim()));
            } else {
                from = Integer.parseInt(ends[0].trim());
                to = ends[1].trim().isEmpty() ? to : Math.min(to, Integer.parseInt(ends[1].trim()));
            }
            if (from > to || from >= data.length) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                x.sendResponseHeaders(416, -1);
                x.close();
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = "HEAD".equals(x.getRequestMethod());
        x.sendResponseHeaders(range != null ? 206 : 200, head ? -1 : to - from + 1);
        if (!head) {
            OutputStream out = x.getResponseBody();
            out.write(data, from, to - from + 1);
            out.close();
        }
        x.close();
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            case "apk":
                return "application/vnd.android.package-archive";
            case "spx":
            case "ogg":
                return "audio/ogg";
            default:
                return "application/octet-stream";
        }
    }

    /** A square in a colour of its own name. */
    static byte[] picture(String name) throws IOException {
        // The picture ignores any real image: each name gives a 64 by 64 PNG in a single hue taken
        // from the low byte of the name's hash, so the same name always gets the same colour.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f)));
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The app's package as the update link serves it: a zip archive with its manifest entry. */
    static byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("AndroidManifest.xml"));
            // The archive holds only this one manifest entry naming the package, so it is not an
            // installable app.
            zip.write("<manifest package=\"me.papa\" />".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** Two seconds of 16-bit mono PCM at 8 kHz, a tone whose pitch comes from its name. */
    static byte[] tone(String name) {
        int rate = 8000;
        int samples = rate * 2;
        // The tone's pitch comes from the name's hash, not from any recorded sound.
        double pitch = 220 + (name.hashCode() & 0xff) * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * pitch * i / rate) * 8000));
        }
        return b.array();
    }

    /**
     * The length in whole seconds (at least 1) of an uploaded sound: from the WAV header, from the last
     * Ogg page's granule position and the Speex header's rate, else as MP3 at 128 kbit/s.
     */
    static int seconds(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        double seconds;
        String head = new String(data, 0, Math.min(data.length, 80), StandardCharsets.ISO_8859_1);
        if (head.startsWith("RIFF") && data.length > 44 && b.getInt(28) > 0) {
            seconds = (data.length - 44) / (double) b.getInt(28);
        } else if (head.startsWith("OggS") && head.contains("Speex   ")) {
            int rate = b.getInt(head.indexOf("Speex   ") + 36);
            int last = new String(data, StandardCharsets.ISO_8859_1).lastIndexOf("OggS");
            seconds = rate > 0 ? b.getLong(last + 6) / (double) rate : 0;
        } else {
            seconds = data.length * 8 / 128000.0;
        }
        return Math.max(1, (int) Math.ceil(seconds));
    }

    /**
     * An uploaded voice as MP3: its PCM (a WAV's samples as {@link #seconds} reads them, 16-bit mono at half
     * the header's byte rate; Ogg Speex through JSpeex's Java Sound reader), encoded by jump3r.
     */
    static byte[] mp3(byte[] data) throws IOException {
        AudioInputStream pcm;
        if (new String(data, 0, Math.min(data.length, 4), StandardCharsets.ISO_8859_1).equals("RIFF")) {
            int rate = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(28) / 2;
            pcm = new AudioInputStream(new ByteArrayInputStream(data, 44, data.length - 44),
                    new AudioFormat(rate, 16, 1, true, false), (data.length - 44) / 2);
        } else {
            try {
                pcm = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
                        AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
            } catch (UnsupportedAudioFileException e) {
                throw new IOException(e);
            }
        }
        LameEncoder lame = new LameEncoder(pcm.getFormat());
        byte[] in = new byte[lame.getPCMBufferSize()];
        byte[] frames = new byte[lame.getMP3BufferSize()];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n; (n = pcm.readNBytes(in, 0, in.length)) > 0; ) {
            out.write(frames, 0, lame.encodeBuffer(in, 0, n, frames));
        }
        out.write(frames, 0, lame.encodeFinish(frames));
        lame.close();
        return out.toByteArray();
    }
}
