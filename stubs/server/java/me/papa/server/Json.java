// Part of the stand-in for the app's API server: builds the JSON answers as maps and lists.
package me.papa.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class Json {

    private Json() {
    }

    /** An ordered object of key, value pairs; null values are left out. */
    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                map.put((String) keyValues[i], keyValues[i + 1]);
            }
        }
        return map;
    }

    static Map<String, Object> with(Map<String, Object> map, Object... keyValues) {
        map.putAll(map(keyValues));
        return map;
    }

    /** The items of a JSON array from the data file. */
    static List<Object> list(com.fasterxml.jackson.databind.JsonNode array) {
        List<Object> list = new ArrayList<Object>();
        array.forEach(list::add);
        return list;
    }

    static <T> List<Object> each(Collection<T> items, Function<T, Object> render) {
        List<Object> list = new ArrayList<Object>();
        for (T item : items) {
            Object value = item == null ? null : render.apply(item);
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }
}
