/*
 * Keeps string key/value pairs in insertion order in two parallel lists that must stay the same
 * length. Keys may repeat, and lookups by key see only the first match.
 */
package me.papa.thirdparty;

import android.text.TextUtils;

import java.util.ArrayList;

public class ThirdParams {
    private ArrayList<String> keys = new ArrayList<String>();
    private ArrayList<String> values = new ArrayList<String>();

    private int indexOfKey(String key) {
        return keys.contains(key) ? keys.indexOf(key) : -1;
    }

    public void add(String key, int value) {
        keys.add(key);
        values.add(String.valueOf(value));
    }

    public void add(String key, long value) {
        keys.add(key);
        values.add(String.valueOf(value));
    }

    /**
     * Drops the pair when key or value is null or empty, unlike the numeric overloads, which
     * always append.
     */
    public void add(String key, String value) {
        if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            keys.add(key);
            values.add(value);
        }
    }

    /**
     * Appends rather than replacing, so putting one key twice leaves two entries.
     */
    public void put(String key, String value) {
        add(key, value);
    }

    /**
     * Goes through the string add, so copied pairs with an empty key or value are dropped.
     */
    public void addAll(ThirdParams thirdParams) {
        for(int i=0; i<thirdParams.size(); i++) {
            add(thirdParams.getKey(i), thirdParams.getValue(i));
        }
    }

    public void clear() {
        keys.clear();
        values.clear();
    }

    /**
     * An out-of-range index yields an empty string here but null from getValue.
     */
    public String getKey(int index) {
        return index >= 0&&index < keys.size() ? keys.get(index) : "";
    }

    public String getValue(int index) {
        return index >= 0&&index < keys.size() ? values.get(index) : null;
    }

    public String getValue(String key) {
        int index = indexOfKey(key);
        return index >= 0&&index < keys.size() ? values.get(index) : null;
    }

    public void remove(int index) {
        if(index<keys.size()) {
            keys.remove(index);
            values.remove(index);
        }
    }

    /**
     * Removes only the first pair with this key.
     */
    public void remove(String key) {
        int index = keys.indexOf(key);
        if(index>=0) {
            keys.remove(index);
            values.remove(index);
        }
    }

    public int size() {
        return keys.size();
    }
}
