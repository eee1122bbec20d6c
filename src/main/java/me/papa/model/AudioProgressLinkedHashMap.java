/*
 * A LinkedHashMap from string keys to long values that evicts its eldest entry once it holds more
 * than maxEntries, which is 20.
 */
package me.papa.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class AudioProgressLinkedHashMap extends LinkedHashMap<String, Long> {

    private static final long serialVersionUID = 9007230335274347318L;
    
    private static int maxEntries = 20;

    public static int getMaxEntries() {
    
        return maxEntries;
    }
    
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {

        return this.size() > maxEntries;
    }
}
