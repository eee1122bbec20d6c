/*
 * Stores and loads single objects as files through Java serialization. Every checked failure is
 * printed and swallowed instead of thrown. The read methods return null when the file is absent or
 * cannot be deserialized, so callers cannot tell a missing cache from an unreadable one. All write
 * methods pass through cacheObject, so each write replaces the file's previous contents.
 */
package me.papa.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class CacheObjectUtil {

	/**
	 * A missing path gives null before any stream is opened.
	 */
	public static Object readObject(String filePath) {
		File f = new File(filePath);
		if (!f.exists()) {
			return null;
		}
		return readObject(f);
	}

	public static Object readObject(File f) {
		Object obj = null;
		if (f.exists()) {
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				ois = new ObjectInputStream(fis);
				// Only the first object written to the file is read back, and the caller must cast
				// it. A class that is no longer on the classpath ends up as a printed exception
				// and a null result.
				obj = ois.readObject();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
					if (ois != null) {
						ois.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}

	public static void cacheObject(File f, Object content) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// Opening the stream truncates any existing file, so the previously cached object is
			// gone before the new one is written.
			fos = new FileOutputStream(f);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(content);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (oos != null) {
					oos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static boolean removeCache(String cacheFile){
		File file = new File(cacheFile);
		if(file.exists()){
			// False covers both a missing file and a failed delete.
			return file.delete();
		}
		return false;
	}

	public static void saveObject(File f, Object content) {
		cacheObject(f, content);
	}

	public static void writeObject(String filePath, Object content) {
		cacheObject(new File(filePath), content);
	}
}
