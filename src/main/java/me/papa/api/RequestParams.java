package me.papa.api;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.papa.model.ParamsInfo;

/**
 * Parameters of one API call: text pairs in insertion order (a key may repeat when added through
 * put(List)), and stream or file parts that turn a POST into a multipart upload.
 */
public class RequestParams {

    private final List<ParamsInfo> params = new ArrayList<ParamsInfo>();

    private final Map<String, Object> files = new LinkedHashMap<String, Object>();

    private final Map<String, String> fileNames = new LinkedHashMap<String, String>();

    /**
     * A null value removes the key, so optional fields can be passed as they are.
     */
    public void put(String key, String value) {
        remove(key);
        if (value != null) {
            params.add(new ParamsInfo(key, value));
        }
    }

    /**
     * Each pair is added as it is, so one key can carry several values ("user=1&user=2").
     */
    public void put(List<ParamsInfo> list) {
        for (ParamsInfo info : list) {
            params.add(new ParamsInfo(info.getKey(), info.getValue()));
        }
    }

    public void put(String key, InputStream stream) {
        put(key, stream, key);
    }

    public void put(String key, InputStream stream, String fileName) {
        files.put(key, stream);
        fileNames.put(key, fileName);
    }

    public void put(String key, File file) {
        files.put(key, file);
        fileNames.put(key, file.getName());
    }

    public String get(String key) {
        for (ParamsInfo info : params) {
            if (info.getKey().equals(key)) {
                return info.getValue();
            }
        }
        return null;
    }

    public void remove(String key) {
        for (int i = params.size() - 1; i >= 0; i--) {
            if (params.get(i).getKey().equals(key)) {
                params.remove(i);
            }
        }
        files.remove(key);
        fileNames.remove(key);
    }

    public List<ParamsInfo> getParams() {
        return params;
    }

    public Map<String, Object> getFiles() {
        return files;
    }

    public String getFileName(String key) {
        return fileNames.get(key);
    }

    public boolean hasFiles() {
        return !files.isEmpty();
    }

    /**
     * The text pairs URL-encoded as a query string, without a leading '?': "a=1&b=x+y".
     */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        for (ParamsInfo info : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            try {
                sb.append(URLEncoder.encode(info.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(info.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getParamString();
    }
}
