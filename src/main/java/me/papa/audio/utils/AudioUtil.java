package me.papa.audio.utils;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import me.papa.audio.AudioPartFileInfo;
import me.papa.audio.AudioUtils;
import me.papa.audio.model.AudioCacheInfo;
import me.papa.jni.NativeBridge;
import me.papa.libaudio.AudioLibC;
import me.papa.speex.JSpeexWriter;
import me.papa.utils.FileUtils;

/**
 * Audio file helpers: the WAV header of the recorder's PCM (16 kHz mono 16-bit), the offline
 * download paths (the same files AudioUtils names), the stream cache of AudioFileCache, and WAV to
 * Speex transcoding.
 */
public class AudioUtil {

	private static final int WAV_HEADER_SIZE = 44;
	private static final int DEFAULT_BYTE_RATE = 16000 * 2;

	/**
	 * Writes the header with empty sizes at the start of the file; writeBackToHeader fills them
	 * in once the samples are written.
	 */
	public static void writeWaveHeader(RandomAccessFile file) throws IOException {
		FileUtils.writeWavHeader(file);
	}

	/**
	 * Sets the RIFF and data sizes for dataLength PCM bytes after the header. The file pointer is
	 * left in the header; finished closes the file.
	 */
	public static void writeBackToHeader(RandomAccessFile file, int dataLength, boolean finished) {
		try {
			file.seek(4);
			file.write(littleEndian(dataLength + WAV_HEADER_SIZE - 8));
			file.seek(40);
			file.write(littleEndian(dataLength));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (finished) {
				FileUtils.closeSilently(file);
			}
		}
	}

	private static byte[] littleEndian(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/**
	 * Milliseconds of PCM after the header, at the byte rate the header gives (16 kHz mono 16-bit
	 * when it gives none). 0 when the file can't be read.
	 */
	public static int getWavFileDuration(File file) {
		if (file == null || !file.isFile() || file.length() <= WAV_HEADER_SIZE) {
			return 0;
		}
		int byteRate = DEFAULT_BYTE_RATE;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			byte[] header = new byte[WAV_HEADER_SIZE];
			raf.readFully(header);
			if (header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F') {
				int rate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
				if (rate > 0) {
					byteRate = rate;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileUtils.closeSilently(raf);
		}
		return (int) ((file.length() - WAV_HEADER_SIZE) * 1000L / byteRate);
	}

	/**
	 * True for a readable file that starts with an ID3 tag or an MPEG audio frame header.
	 */
	public static boolean isMp3File(String path) {
		if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
			return false;
		}
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			byte[] head = new byte[3];
			if (in.read(head) != 3) {
				return false;
			}
			if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
				return true;
			}
			return (head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			FileUtils.closeSilently(in);
		}
	}

	/**
	 * Hex MD5 of the string (UTF-8), used as a file key.
	 */
	public static String getMd5(String value) {
		if (value == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(value.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : bytes) {
				builder.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Encodes a 16-bit mono WAV to an Ogg Speex file, frame by frame as the recorder does. False
	 * when nothing could be encoded.
	 */
	public static boolean wavToSpeex(String wavPath, String speexPath) {
		if (TextUtils.isEmpty(wavPath) || TextUtils.isEmpty(speexPath) || !new File(wavPath).isFile()) {
			return false;
		}
		JSpeexWriter speexWriter = new JSpeexWriter();
		InputStream in = null;
		int frames = 0;
		try {
			new AudioLibC().init();
			JSpeexWriter.SPEEX_FRAME_SIZE = NativeBridge.getFrameSizeOfSpeex();
			int frameSize = JSpeexWriter.SPEEX_FRAME_SIZE;
			short[] samples = new short[frameSize];
			byte[] pcm = new byte[frameSize * 2];
			byte[] encoded = new byte[frameSize];
			speexWriter.start(speexPath);
			in = new BufferedInputStream(new FileInputStream(wavPath));
			in.skip(WAV_HEADER_SIZE);
			int read;
			while ((read = readFully(in, pcm)) > 0) {
				int count = read / 2;
				for (int i = 0; i < frameSize; i++) {
					samples[i] = i < count ? (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) : 0;
				}
				int size = NativeBridge.encodeBySpeex(samples, 0, encoded, frameSize);
				speexWriter.writeTag(encoded, size);
				frames++;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			frames = 0;
		} finally {
			speexWriter.stop();
			FileUtils.closeSilently(in);
			try {
				NativeBridge.closeSpeex();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return frames > 0;
	}

	private static int readFully(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		int n;
		while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) > 0) {
			total += n;
		}
		return total;
	}

	public static File getDiskCacheDir(String uniqueName) throws IOException {
		return AudioUtils.getCacheFile(uniqueName);
	}

	public static File getOfflineJsonDir() {
		return AudioUtils.getOfflineJsonDir();
	}

	/**
	 * The offline download in progress; getOfflineDownLoadedFilePath is the finished file.
	 */
	public static String getOfflineDownLoadingFilePath(String url) {
		return AudioUtils.getDownloadingPath(url);
	}

	public static File getOfflineDownLoadedFilePath(String url) {
		return AudioUtils.getDownloadedFile(url);
	}

	public static String getDownLoadingPath(String url) {
		return AudioUtils.getDownloadingPath(url);
	}

	public static File getDownLoadedPath(String url) {
		return AudioUtils.getDownloadedFile(url);
	}

	public static File getDownloadedFile(String url) {
		return AudioUtils.getDownloadedFile(url);
	}

	/**
	 * Folder of the stream cache that AudioFileCache keeps.
	 */
	public static String getAudioDirRoot() {
		return AudioUtils.getAudioDirRoot();
	}

	public static String getAudioCacheFileName(String audioId) {
		return "stream_" + getMd5(audioId);
	}

	/**
	 * The serialized AudioCacheInfo (cached ranges and length) beside the cache file.
	 */
	public static File getAudioFileInfoFile(String audioId) {
		return new File(getAudioDirRoot(), getAudioCacheFileName(audioId) + ".info");
	}

	/**
	 * Null when the cache file is missing (a leftover info file is deleted) or the info can't be
	 * read.
	 */
	public static synchronized AudioCacheInfo readAudioFileInfo(String audioId) {
		File cacheFile = new File(getAudioDirRoot(), getAudioCacheFileName(audioId));
		File infoFile = getAudioFileInfoFile(audioId);
		if (!cacheFile.exists()) {
			if (infoFile.exists()) {
				infoFile.delete();
			}
			return null;
		}
		if (!infoFile.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(infoFile));
			Object object = in.readObject();
			return object instanceof AudioCacheInfo ? (AudioCacheInfo) object : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			FileUtils.closeSilently(in);
		}
	}

	/**
	 * A complete local copy of the audio in any of its forms: the whole stream cached by
	 * AudioFileCache, the player's cache or a finished offline download. Null when there is none.
	 */
	public static String getAllCaseAudioCacheFile(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		AudioCacheInfo info = readAudioFileInfo(url);
		if (info != null && info.getMap() != null && info.getFileLength() > 0) {
			for (Map.Entry<Long, AudioPartFileInfo> entry : info.getMap().entrySet()) {
				if (entry.getKey() == 0 && entry.getValue().getEndIndex() >= info.getFileLength() - 1) {
					return new File(getAudioDirRoot(), getAudioCacheFileName(url)).getPath();
				}
			}
		}
		String path = AudioUtils.getPlayablePath(url);
		return TextUtils.isEmpty(path) ? null : path;
	}
}
