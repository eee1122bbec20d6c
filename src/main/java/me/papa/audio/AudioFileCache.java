/*
 * Keeps one random-access cache file per audio id in the audio root directory. Beside it, a
 * serialized AudioCacheInfo sidecar records the total length and a map from start offset to each
 * byte range already stored. createCacheFile must run first: it sets the audio id, loads or resets
 * the record, and opens the file. Callers then seek with createRead or createWrite, read or write
 * bytes, and record written ranges through savaCacheFile or saveIndex, which merge adjacent ranges
 * and rewrite the sidecar. getTaskList turns the range map into an ordered plan of file reads and
 * server downloads from a playback position, and close persists the record before closing the
 * file.
 */
package me.papa.audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import me.papa.audio.model.AudioCacheInfo;
import me.papa.audio.AudioPartFileInfo;
import me.papa.audio.model.AudioTaskInfo;
import me.papa.audio.utils.AudioUtil;

/**
 * audio缓存文件
 */
public class AudioFileCache {

	/**
	 * Opened by createCacheFile and cleared by close; the seek and read methods use it without a
	 * null check, so they need createCacheFile to have succeeded first.
	 */
	private RandomAccessFile randomAccessFile = null;

	/**
	 * Working reference to the range map inside cacheInfo, reassigned on each saveIndex call.
	 */
	private ConcurrentHashMap<Long, AudioPartFileInfo> partMap;

	private String audioId;

	/**
	 * Holds the total length and the ranges map. It is reloaded from the sidecar by
	 * createCacheFile and written back by writeInfoFile.
	 */
	private AudioCacheInfo cacheInfo;

	public AudioFileCache() {
		File dir = new File(AudioUtil.getAudioDirRoot());
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Serializes cacheInfo with Java object serialization into the audio's info file, replacing
	 * its previous content; I/O errors are printed and swallowed.
	 */
	private void writeInfoFile() {
		try {
			File file = AudioUtil.getAudioFileInfoFile(audioId);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fout = new FileOutputStream(file);
			try {
				ObjectOutputStream out;

				out = new ObjectOutputStream(fout);

				out.writeObject(cacheInfo);
				out.close();
			} finally {
				fout.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every entry directly inside the audio root; File.delete fails on a non-empty
	 * subdirectory, so such directories remain.
	 */
	public static void deleteCache() {
		File file = new File(AudioUtil.getAudioDirRoot());
		File[] files = file.listFiles();
		if (files != null) {
			for (File delete : files) {
				delete.delete();
			}
		}
	}

	/**
	 * The range record is written before the file is closed, so the ranges written in this session
	 * stay described on disk.
	 */
	public synchronized void close() {
		writeInfoFile();
		try {
			if (randomAccessFile != null) {
				randomAccessFile.close();
				randomAccessFile = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When no record can be read for the id, any existing cache file is deleted, because its bytes
	 * would have no range map describing them. The file is then created if needed and opened
	 * read-write; false is returned if either step throws.
	 */
	public boolean createCacheFile(String audioID) {
		this.audioId = audioID;
		String cacheFileName = AudioUtil.getAudioCacheFileName(audioId);
		File cacheFile = new File(AudioUtil.getAudioDirRoot(), cacheFileName);
		cacheInfo = AudioUtil.readAudioFileInfo(audioId);
		if (cacheInfo == null) {
			cacheInfo = new AudioCacheInfo();
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
		}
		if (!cacheFile.exists()) {
			try {
				cacheFile.createNewFile();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
				return false;
			}
		}
		try {
			randomAccessFile = new RandomAccessFile(cacheFile, "rw");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void createRead(long anchor) {
		try {
			randomAccessFile.seek(anchor);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void createWrite(long anchor) {
		try {
			randomAccessFile.seek(anchor);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public File getCacheFile(String audioId) {
		String cacheFileName = AudioUtil.getAudioCacheFileName(audioId);
		File cacheFile = new File(AudioUtil.getAudioDirRoot(), cacheFileName);
		return cacheFile;
	}

	/**
	 * Clamps the end to the last byte. For example, length 1000, start 200 and end 5000 give
	 * "Content-Range: bytes 200-999/1000" followed by a newline.
	 */
	public String getContentRange(long start, long end) {
		StringBuilder sb = new StringBuilder();
		sb.append("Content-Range").append(": bytes ").append(start)
				.append("-")
				.append(end >= getFileLength() ? getFileLength() - 1 : end)
				.append("/").append(getFileLength()).append("\n");
		return sb.toString();
	}

	/**
	 * Falls back to 0 if the position cannot be read, including when no file is open, because the
	 * catch also takes the NullPointerException.
	 */
	public long getCurrentPointIndex() {
		long pointer;
		try {
			pointer = randomAccessFile.getFilePointer();
		} catch (Exception e) {
			e.printStackTrace();
			pointer = 0;
		}
		return pointer;
	}

	/**
	 * Scans range starts in ascending order and returns the end of the first range with start <=
	 * start < end, or -1. With ranges 0-99 and 200-299, start 250 returns 299 and start 150
	 * returns -1.
	 */
	public long getEndIndexByStart(long start) {
		if (cacheInfo.getMap() != null) {
			TreeSet<Long> keys = new TreeSet<Long>();
			keys.addAll(cacheInfo.getMap().keySet());
			for (Long key : keys) {
				AudioPartFileInfo partFileInfo = cacheInfo.getMap().get(key);
				if (key <= start && partFileInfo.getEndIndex() > start) {
					return partFileInfo.getEndIndex();
				}
			}
		}
		return -1;
	}

	public long getFileLength() {
		if (cacheInfo != null) {
			return cacheInfo.getFileLength();
		}
		return 0;
	}

	/**
	 * Returns the smallest range start greater than anchor, or 0 when none exists. With starts {0,
	 * 200, 500}, anchor 250 gives 500.
	 */
	public long getNextStartIndex(long anchor) {
		TreeSet<Long> ks = new TreeSet<Long>();
		if (cacheInfo.getMap() != null && !cacheInfo.getMap().isEmpty()) {
			ks.addAll(cacheInfo.getMap().keySet());
			for (Long key : ks) {
				if (key > anchor) {
					return key;
				}
			}
		}
		return 0;
	}

	/**
	 * Returns null when no range is recorded. Otherwise it returns, in offset order, LOADING_FILE
	 * tasks for cached ranges and DOWN_FROM_SERVER tasks for gaps, with a tail up to the file
	 * length. With ranges 0-99 and 200-299, length 500 and position 50, it yields: file 50-99,
	 * download 100-199, file 200-299, download 300-500.
	 */
	public ArrayList<AudioTaskInfo> getTaskList(long position) {
		if (cacheInfo.getMap() != null && !cacheInfo.getMap().isEmpty()) {
			ArrayList<AudioTaskInfo> taskInfos = new ArrayList<AudioTaskInfo>();
			TreeSet<Long> ks = new TreeSet<Long>();
			ks.addAll(cacheInfo.getMap().keySet());
			long startIndex = position;
			int index = 0;
			for (Long key : ks) {
				AudioPartFileInfo partFileInfo = cacheInfo.getMap().get(key);
				// Ranges ending before position are skipped and do not advance index.
				if (partFileInfo.getEndIndex() >= position) {
					// For the first relevant range, a gap from position up to the range start is
					// downloaded. If position falls inside the range, only the remainder from
					// position is read. If the range starts exactly at position, no extra task is
					// added and the whole range is read.
					if (index == 0) {
						if (key > position) {
							AudioTaskInfo prePartInfo = new AudioTaskInfo();
							AudioPartFileInfo preFileInfo = new AudioPartFileInfo();
							preFileInfo.setStartFileIndex(position);
							preFileInfo.setEndIndex(key - 1);
							prePartInfo.setPartFileInfo(preFileInfo);
							prePartInfo.setType(AudioTaskInfo.TaskType.DOWN_FROM_SERVER);
							taskInfos.add(prePartInfo);
						} else if (key < position) {
							AudioTaskInfo prePartInfo = new AudioTaskInfo();
							AudioPartFileInfo preFileInfo = new AudioPartFileInfo();
							preFileInfo.setStartFileIndex(position);
							preFileInfo.setEndIndex(partFileInfo.getEndIndex());
							prePartInfo.setPartFileInfo(preFileInfo);
							prePartInfo.setType(AudioTaskInfo.TaskType.LOADING_FILE);
							taskInfos.add(prePartInfo);
							startIndex = partFileInfo.getEndIndex() + 1;
							index++;
							continue;
						}
					} else {
						// Each later range is preceded by a download covering the gap since the
						// previous range's end + 1.
						AudioTaskInfo prePartInfo = new AudioTaskInfo();
						AudioPartFileInfo preFileInfo = new AudioPartFileInfo();
						preFileInfo.setStartFileIndex(startIndex);
						preFileInfo.setEndIndex(key - 1);
						prePartInfo.setPartFileInfo(preFileInfo);
						prePartInfo.setType(AudioTaskInfo.TaskType.DOWN_FROM_SERVER);
						taskInfos.add(prePartInfo);
					}

					AudioTaskInfo task = new AudioTaskInfo();
					task.setPartFileInfo(partFileInfo);
					task.setType(AudioTaskInfo.TaskType.LOADING_FILE);
					taskInfos.add(task);
					startIndex = partFileInfo.getEndIndex() + 1;
					index++;
				}
			}
			// A tail is added if at least one byte remains from startIndex.
			if (startIndex < getFileLength()) {
				AudioTaskInfo runtimePartInfo = new AudioTaskInfo();
				AudioPartFileInfo runtimeFileInfo = new AudioPartFileInfo();
				// The tail's end is set to the file length itself, not to length - 1.
				runtimeFileInfo.setEndIndex(getFileLength());
				runtimeFileInfo.setStartFileIndex(startIndex);
				runtimePartInfo.setPartFileInfo(runtimeFileInfo);
				runtimePartInfo.setType(AudioTaskInfo.TaskType.DOWN_FROM_SERVER);
				taskInfos.add(runtimePartInfo);
			}
			return taskInfos;
		}
		return null;
	}

	public boolean isValid(String audioID) {
		return false;
	}

	/**
	 * An I/O error also yields -1, the same value RandomAccessFile returns at end of file.
	 */
	public int read(byte[] buffer) {
		try {
			return randomAccessFile.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int read(byte[] buffer, int offset, int length) {
		try {
			return randomAccessFile.read(buffer, offset, length);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Records length bytes written from position. saveIndex takes length - 1 as an end relative to
	 * the start, so length 50 at position 100 becomes range 100-149. Nothing is recorded when no
	 * file is open.
	 */
	public void savaCacheFile(long position, long length) {
		if (randomAccessFile != null) {
			saveIndex(position, length - 1);
		}
	}

	/**
	 * A relative end below 1 is ignored, so a 1-byte write is never recorded.
	 */
	public void saveIndex(long startIndex, long endIndex) {

		if (endIndex >= 1) {
			partMap = cacheInfo.getMap();
			// The relative end is made absolute by adding startIndex, and the result is capped at
			// the file length. A write at an existing start replaces that range.
			if (startIndex + endIndex > getFileLength()) {
				endIndex = getFileLength();
			} else {
				endIndex += startIndex;
			}
			if (partMap == null) {
				partMap = new ConcurrentHashMap<Long, AudioPartFileInfo>();
				AudioPartFileInfo partFileInfo = new AudioPartFileInfo();
				partFileInfo.setEndIndex(endIndex);
				partFileInfo.setStartFileIndex(startIndex);
				partMap.put(startIndex, partFileInfo);
				cacheInfo.setMap(partMap);
				writeInfoFile();

			} else {
				AudioPartFileInfo partFileInfo = new AudioPartFileInfo();
				partFileInfo.setEndIndex(endIndex);
				partFileInfo.setStartFileIndex(startIndex);
				partMap.put(startIndex, partFileInfo);
				cacheInfo.setMap(partMap);
				TreeSet<Long> ks = new TreeSet<Long>();
				ks.addAll(cacheInfo.getMap().keySet());
				// merge adjacent parts into the part starting at key
				for (Long key : ks) {
					// Keys absorbed into an earlier range in this loop are no longer in the map
					// and are skipped.
					if (cacheInfo.getMap().containsKey(key)) {
						partFileInfo = cacheInfo.getMap().get(key);

						// Merging chains: if 0-99, 100-149 and 150-199 are present, key 0 absorbs
						// the range at 100 and then the range at 150, becoming 0-199. Only ranges
						// that start exactly at end + 1 are joined.
						while (cacheInfo.getMap().containsKey(
								partFileInfo.getEndIndex() + 1)) {
							partFileInfo.setEndIndex(cacheInfo.getMap().remove(
									partFileInfo.getEndIndex() + 1).getEndIndex());
							partFileInfo.setStartFileIndex(key);
							partMap.put(key, partFileInfo);
						}
					}
				}
				writeInfoFile();
			}
		}

	}

	/**
	 * cacheInfo is null until createCacheFile runs, so this must come after it.
	 */
	public void setFileLength(long fileLength) {
		cacheInfo.setFileLength(fileLength);
	}

	/**
	 * Writes at the current pointer set by createWrite; when no file is open the bytes are dropped
	 * without error.
	 */
	public void write(byte[] buffer, int offset, int length) {
		try {
			if (randomAccessFile != null) {
				randomAccessFile.write(buffer, offset, length);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
