/*
 * Loads and saves a per-user ReverseLinkedHashMap as a JSON file on a background worker thread.
 * startService queues an intent that carries a type code. onHandleIntent then either fills the map
 * held by AuthHelper from disk, when it holds none yet, or writes AuthHelper's current map back to
 * disk. Both paths locate the file through getDiskFilePath, which depends on the logged-in user
 * id, so nothing is read or written while no user id is set.
 */
package me.papa.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import me.papa.AppContext;
import me.papa.audio.utils.AudioUtil;
import me.papa.model.ReverseLinkedHashMap;

/**
 *Desc 反听列表的服务.读取和存储的类
 */
public class ReverseListStatusService extends IntentService {
    /**
     * Name passed to AudioUtil.getDiskCacheDir to pick the directory that holds the per-user file.
     */
    private static String cacheDirName = "data";
    public static final String ARGUMENTS_KEY_EXTRA_TYPE = "type";
    public static final int TYPE_READ = 100;
    public static final int TYPE_SAVE = 101;

    public ReverseListStatusService() {
        super("ReverseListStatusService");
    }

    public static void startService(int type) {
        Intent intent = new Intent(AppContext.getContext(), ReverseListStatusService.class);
        intent.putExtra(ARGUMENTS_KEY_EXTRA_TYPE, type);
        AppContext.getContext().startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // An intent without the extra yields 0, which matches neither TYPE_READ nor TYPE_SAVE
            // and is ignored.
            int type = intent.getIntExtra(ARGUMENTS_KEY_EXTRA_TYPE,0);
            switch (type) {
                case TYPE_READ:
                    // Disk is read only when no map is in memory, so a map that is already loaded,
                    // possibly with unsaved changes, is not replaced by older file contents.
                    ReverseLinkedHashMap reverseLinkedHashMap = AuthHelper.getInstance().getReverseListMap();
                    if (reverseLinkedHashMap == null) {
                        reverseLinkedHashMap = readFromDisk();
                        AuthHelper.getInstance().setReverseListMap(reverseLinkedHashMap);
                    }
                    break;
                case TYPE_SAVE:
                    saveToDisk();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * desc 从磁盘读取反听列表
     */
    public ReverseLinkedHashMap readFromDisk() {
        // A null path, meaning no user id or no usable directory, gives an empty map instead of an
        // error.
        String dataPath = getDiskFilePath();
        if (TextUtils.isEmpty(dataPath)) {
            return new ReverseLinkedHashMap();
        }
        File cacheFile = new File(dataPath);
        if (cacheFile.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(cacheFile);
                ObjectMapper objectMapper = new ObjectMapper();
                // The map-like type makes Jackson build a ReverseLinkedHashMap with String keys
                // and String values instead of a plain LinkedHashMap.
                ReverseLinkedHashMap data = objectMapper.readValue(inputStream, objectMapper.getTypeFactory().constructMapLikeType(ReverseLinkedHashMap.class, String.class, String.class));
                return data;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached after any read or parse exception, which is only logged, so a corrupt file
            // behaves like an empty list.
            return new ReverseLinkedHashMap();
        } else {
            return new ReverseLinkedHashMap();
        }
    }

    /**
     * desc 存储反听列表到磁盘
     *
     */
    private void saveToDisk() {
        // Nothing has been loaded or set, so there is nothing to persist and any existing file is
        // left as it is.
        ReverseLinkedHashMap reverseLinkedHashMap = AuthHelper.getInstance().getReverseListMap();
        if (reverseLinkedHashMap == null) {
            return;
        }
        String dataPath = getDiskFilePath();
        if (TextUtils.isEmpty(getDiskFilePath())) {
            return;
        }
        File cacheFile = new File(dataPath);
        FileOutputStream outputStream = null;
        if (!cacheFile.getParentFile().exists()) {
            cacheFile.getParentFile().mkdirs(); //先创建它上级目录.
        }

        try {
            // The old file is removed and recreated so that no bytes of a previous, longer list
            // remain after the write.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            cacheFile.createNewFile();
            outputStream = new FileOutputStream(cacheFile);
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson writes the map as a JSON object, the form readFromDisk parses back into
            // String keys and values.
            objectMapper.writeValue(outputStream, reverseLinkedHashMap);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The user id is appended directly to the directory path, so user "42" gives <dir>/42reverse.
     * If getDiskCacheDir throws an IOException, the app's internal cache directory is used
     * instead. Null is returned when the user id is empty or the fallback also fails.
     */
    public static String getDiskFilePath() {
        String userId = AuthHelper.getInstance().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            try {
                File file = AudioUtil.getDiskCacheDir(cacheDirName);
                return file.getPath() + File.separator +userId+ "reverse";
            } catch (IOException e) {
                try {
                    return AppContext.getContext().getCacheDir().getPath() + File.separator + userId+ "reverse";
                } catch (Exception exception) {
                    exception.printStackTrace();

                }
            }
        }
        return null;
    }

}
