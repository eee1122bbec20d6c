/*
 * Resolves storage locations for audio. The static block and initDirs pick a download directory
 * and an audio cache root from external or internal storage, and the per-URL helpers name files by
 * a 16-character slice of the URL's MD5 hex digest. Downloading and downloaded files live under
 * hidden subfolders of the download directory, and offline JSON lives under its offlines folder.
 * readCacheInfo deserializes the segment index saved beside a cache file, and getCompleteCachePath
 * uses it to return the cache file only when one segment spans the whole file.
 */
package me.papa.audio;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.player.audioplayer.AudioFetcher;
import me.papa.utils.Utils;

public class AudioUtils
{

    /**
     * These defaults are replaced by initDirs when the class loads and again before each download
     * path is built.
     */
    private static String downloadDir = "/data/data/me.papa/cache/download";
    private static String audioRootDir = "/mnt/sdcard/Android/me.papa/cache";

    static
    {
    	initDirs();
    }
    

    /**
     * Get a usable cache directory (external if available, internal otherwise).
     * 
     * @param uniqueName
     *         A unique directory name to append to the cache dir
     * @return The cache dir
     */
    public static File getCacheFile(String uniqueName) throws IOException {
        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
    	String cachePath;
        // Internal cache is used only when external storage is not mounted and is removable;
        // otherwise the external cache dir is used, falling back to internal, with an IOException
        // if neither exists.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                Utils.isExternalStorageRemovable())
        {
        	cachePath = AppContext.getContext().getCacheDir().getPath();
        }
        else
        {
        	File externalPath = Utils.getExternalCacheDir(AppContext.getContext());
        	if (externalPath == null) {
        		externalPath = AppContext.getContext().getCacheDir();
        	}
        	if (externalPath == null) {
        		throw new IOException("Unable to open storage");
        	}
        	cachePath = externalPath.getPath();
        }

        // Only the path is returned; the named subfolder is not created here.
        return new File(cachePath + File.separator + uniqueName);
    }
    
    

	/**
	 * Applies the same storage rule as getCacheFile, but the download directory uses the external
	 * files dir, and a missing directory keeps the previous value instead of throwing. The audio
	 * root becomes the audios cache subfolder and keeps its old value if that lookup fails.
	 */
	public static void initDirs() {
		// Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                Utils.isExternalStorageRemovable())
        {
        	downloadDir = AppContext.getContext().getCacheDir().getPath();
        }
        else
        {
        	File externalPath = Utils.getExternalFilesDir(AppContext.getContext());
        	if (externalPath == null) {
        		externalPath = AppContext.getContext().getCacheDir();
        	}
        	if (externalPath != null) {
        		downloadDir = externalPath.getPath();
        	}
        }
        
        try {
			audioRootDir = getCacheFile("audios").getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
    
    /**
     * 获取本地信息文件
     */
    public static File getCacheInfoFile(String url) {
        // The index file sits beside the cache file with a .dat suffix.
        return new File(audioRootDir, getCacheFileName(url) + ".dat");
    }

    
    /**
     * 获取缓存文件名
     */
    public static String getCacheFileName(final String url) {
    	return "cache_" + md5Hex(url);
    }

    
    /**
     * 获取正在下载文件存储路径
     */
    public static String getDownloadingPath(String url) {
    	// Directories are resolved again on each call, and the .downloading folder is created if
    	// missing.
    	initDirs();
        File dir = new File(downloadDir + "/.downloading");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath() + "/down_" + md5Hex(url);
    }
    
    /**
     * 获得文件路径
     * 
     * @param url
     */
    public static String getPlayablePath(String url)
    {
    	// Prefers the fetcher's cached path, then falls back to the finished download; when
    	// neither exists, the fetcher's empty result is returned.
    	String localPath = AudioFetcher.getCachedPath(url);
    	
    	if (TextUtils.isEmpty(localPath)) {
    		final File currentFile = AudioUtils.getDownloadedFile(url);
	    	if (currentFile.exists()) {
	    		localPath = currentFile.getPath();
	    	}
    	}
    	
    	if (TextUtils.isEmpty(localPath))
    	{
    		final File currentFile = AudioUtils.getDownloadedFile(url);
    		if (currentFile.exists()) {
    			localPath = currentFile.getPath();
    		}
    	}
    	
    	return localPath;
    }
    
    /**
     * 获取下载完成后文件的文件路径
     */
    public static File getDownloadedFile(String url)
    {
    	// Only the path is built; the file itself is not created, so callers check exists().
    	initDirs();
        File dir = new File(downloadDir + "/.downloaded");
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        String filename = dir.getPath() + "/down_" + md5Hex(url);
        File tmpDownloadFile = new File(filename);
        return tmpDownloadFile;
    }
    
    /**
     * Static synchronized, so calls run one at a time. It returns null when the cache file is
     * missing, deleting any leftover index. When the file exists without an index, it returns an
     * empty AudioFileCacheInfo whose map is null. Otherwise it returns the deserialized index, and
     * any read or cast failure is printed and yields null.
     */
    public static synchronized AudioFileCacheInfo readCacheInfo(String url) 
    {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        AudioFileCacheInfo cacheInfo = null;
        try {
			// The cache file has no suffix and lies in the audio root, while its index adds .dat.
			final File cacheFile = new File(AudioUtils.getAudioDirRoot(), AudioUtils.getCacheFileName(url));
			final File cacheInfoFile = AudioUtils.getCacheInfoFile(url);

	        if (!cacheFile.exists()) {
	        	if (cacheInfoFile.exists()) {
	        		cacheInfoFile.delete();
	        	}

	        	return null;
	        }

	        if (!cacheInfoFile.exists()) {
	        	return new AudioFileCacheInfo();
	        }

			fis = new FileInputStream(cacheInfoFile);
			ois = new ObjectInputStream(fis);
			Object object = ois.readObject();
			if (object != null)
			    cacheInfo = (AudioFileCacheInfo) object;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
        	e.printStackTrace();
		} catch (IOException e) {
        	e.printStackTrace();
		} catch (ClassNotFoundException e) {
        	e.printStackTrace();
		} catch (StackOverflowError er) {
			er.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            try {
            	if (ois != null) {
            	    ois.close();
            	}
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
            	if (fis != null) {
            	    fis.close();
            	}
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cacheInfo;
    }
    
    /**
	 * 本地存储目录
	 */
	public static String getAudioDirRoot() {
		return audioRootDir;
	}


	/**
	 * Created on demand under the current download directory.
	 */
	public static File getOfflineJsonDir() {
    	initDirs();
        File dir = new File(downloadDir + "/offlines");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
    
    /**
	 * 存在完整的缓存文件，返回整体的路径
	 * 
	 */
	public static String getCompleteCachePath(String url) {
		// Complete means exactly one segment that starts at 0 and ends at or after fileLength-1.
		// Example: fileLength 1000 with one segment 0..999 returns the path, while segments 0..499
		// and 500..999 return null. A null index or map also returns null.
		AudioFileCacheInfo cacheInfo = readCacheInfo(url);
		boolean hasCacheFile = false;
		if (cacheInfo != null) {
			ConcurrentHashMap<String, AudioPartFileInfo> infoMap = cacheInfo
					.getMap();

			if (infoMap != null && infoMap.size() == 1) {
				Enumeration<AudioPartFileInfo> elements = infoMap
						.elements();
				AudioPartFileInfo nextElement = elements.nextElement();
				if (nextElement.getStartFileIndex() == 0
						&& nextElement.getEndIndex() >= (cacheInfo
								.getFileLength() - 1)) {

					hasCacheFile = true;
				}
			}
		}

		if (hasCacheFile) {
			StringBuilder builder = new StringBuilder();
			builder.append(audioRootDir);
			builder.append("/");
			builder.append(getCacheFileName(url));
			return builder.toString();
		}
		return null;
	}
    
    /**
     * Hex-encodes the MD5 of the URL's default-charset bytes with two digits per byte, then keeps
     * characters 8 to 23, the 16-character middle of the 32-character digest. If MD5 is
     * unavailable, the URL itself is returned.
     */
    private static String md5Hex(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(url.getBytes());

            byte[] bytes = digest.digest();
            StringBuffer buffer = new StringBuffer("");
            for (int i = 0; i < bytes.length; ++i) {
                int value = bytes[i];
                // Maps the signed byte into 0..255; for example -1 becomes 255 and is written as
                // ff.
                if (value < 0) {
                    value += 256;
                }

                if (value < 16) {
                    buffer.append("0");
                }

                buffer.append(Integer.toHexString(value));
            }

            url = buffer.toString().substring(8, 24);
            return url;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return url;
    }
    
    /**
     * Sets the root used by getAudioDirRoot and the cache helpers until initDirs runs again and
     * resets it.
     */
    public static void setAudioRootDir(String audioRootDir) {
		AudioUtils.audioRootDir = audioRootDir;
	}
}
