/*
 * Keeps per-user audio playback progress between runs as a JSON file. start queues an intent
 * carrying TYPE_READ or TYPE_SAVE, and IntentService handles them one at a time on its worker
 * thread, so a read and a save never overlap. A read merges the file into the AudioProgressStore's
 * current info and stores the result back; a save writes that info out through CustomObjectMapper.
 * Both use getDiskFilePath, which gives no path when AuthHelper has no user id.
 */
package me.papa.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import me.papa.AppContext;
import me.papa.audio.AudioProgressStore;
import me.papa.audio.utils.AudioUtil;
import me.papa.model.AudioProgressInfo;
import me.papa.model.AudioProgressLinkedHashMap;

public class AudioProgressStoreService extends IntentService {
	/**
	 * Subdirectory name passed to AudioUtil.getDiskCacheDir.
	 */
	private static String cacheDirName = "data";
	public static final String ARGUMENTS_KEY_EXTRA_TYPE = "type";
	public static final int TYPE_READ = 100;
	public static final int TYPE_SAVE = TYPE_READ + 1;

	public AudioProgressStoreService() {
		super("AudioProgressSaveService");
	}

	private void saveToDisk() {
		AudioProgressInfo info = AudioProgressStore.getInstance()
				.getAudioProgressInfo();
		// Nothing is written when the store holds no info or there is no user id to name the file.
		if (info == null) {
			return;
		}

		String path = getDiskFilePath();
		if (TextUtils.isEmpty(getDiskFilePath())) {
			return;
		}
		File outputFile = new File(path);
		if (!outputFile.getParentFile().exists()) {
			outputFile.getParentFile().mkdirs();
		}
		FileOutputStream fos = null;
		try {
			// Deleted and recreated so the file holds only this write. Any failure while writing
			// is logged and not rethrown, and the stream is closed in finally.
			if (outputFile.exists()) {
				outputFile.delete();
			}
			outputFile.createNewFile();
			fos = new FileOutputStream(outputFile);
			CustomObjectMapper.getInstance().writeValue(fos, info);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the disk cache dir path plus "/cache_playProgressInfo_" plus the user id, so id 42
	 * gives .../cache_playProgressInfo_42. If getDiskCacheDir throws IOException, the app cache
	 * dir is used instead; a missing user id returns null.
	 */
	public static String getDiskFilePath() {
		String path = null;
		String id = AuthHelper.getInstance().getUserId();
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		try {
			path = AudioUtil.getDiskCacheDir(cacheDirName).getPath()
					+ "/cache_playProgressInfo_" + id;
		} catch (IOException e) {
			try {
				path = AppContext.getContext().getCacheDir().getPath()
						+ "/cache_playProgressInfo_" + id;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return path;
	}

	/**
	 * The older name of start; MainFragmentActivity passes TYPE_READ.
	 */
	public static void setStoreInterval(int type) {
		start(type);
	}

	public static void start(int type) {
		Intent intent = new Intent(AppContext.getContext(),
				AudioProgressStoreService.class);
		intent.putExtra(ARGUMENTS_KEY_EXTRA_TYPE, type);
		AppContext.getContext().startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent without the extra reads 0 and falls to default, doing nothing.
		int type = intent.getIntExtra(ARGUMENTS_KEY_EXTRA_TYPE, 0);
		switch (type) {
		case TYPE_READ:
			AudioProgressStore
					.getInstance().setAudioProgressInfo(readFromDisk());
			break;
		case TYPE_SAVE:
			saveToDisk();
			break;
		default:
			break;
		}
	}

	public AudioProgressInfo readFromDisk() {
		String path = getDiskFilePath();
		AudioProgressInfo obj = null;
		// Every path returns a non-null info: a fresh empty one when there is no path, no file or
		// any read error.
		if (TextUtils.isEmpty(path)) {
			obj = new AudioProgressInfo();
		} else {
			File inputFile = new File(path);
			if (!inputFile.exists()) {
				obj = new AudioProgressInfo();
			} else {
				FileInputStream is = null;
				try {
					is = new FileInputStream(inputFile);
					ObjectMapper objectMapper = new ObjectMapper();

					JsonNode root = objectMapper.readTree(is);

					JsonNode offlineNode = root
							.get("offlinePlayInfo");
					JsonNode playNode = root.get("playInfo");

					// Starts from the info already in memory, so entries added before this read
					// are kept, while entries from the file overwrite ones with the same key.
					obj = AudioProgressStore.getInstance()
							.getAudioProgressInfo();

					if (obj == null) {
						obj = new AudioProgressInfo();
					}

					if (offlineNode != null) {
						Iterator<Map.Entry<String, JsonNode>> iterator = offlineNode
								.fields();
						if (iterator != null) {
							LinkedHashMap<String, Long> map = obj
									.getOfflinePlayInfo();
							if (map == null) {
								map = new LinkedHashMap<String, Long>();
							}

							while (iterator.hasNext()) {
								Map.Entry<String, JsonNode> entry = iterator.next();
								// JsonNode.asLong gives 0 for values it cannot read as a number.
								map.put(entry.getKey(), entry.getValue()
										.asLong());
							}
							obj.setOfflinePlayInfo(map);
						}
					}
					if (playNode != null) {
						Iterator<Map.Entry<String, JsonNode>> iterator = playNode
								.fields();
						if (iterator != null) {
							AudioProgressLinkedHashMap map = obj.getPlayInfo();
							if (map == null) {
								map = new AudioProgressLinkedHashMap();
							}
							while (iterator.hasNext()) {
								Map.Entry<String, JsonNode> entry = iterator.next();
								map.put(entry.getKey(), entry.getValue()
										.asLong());
							}
							obj.setPlayInfo(map);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					obj = new AudioProgressInfo();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return obj;
	}
}
