/*
 * Every reader first asks exists, so a null node, a missing field or a JSON null gives the
 * default. Present values go through Jackson's as* coercion, so the text "12" read by asInt gives
 * 12.
 */
package me.papa.utils;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads fields of a JSON tree. A missing or null field gives null, 0 or false.
 */
public class JsonUtil {

    public static boolean exists(JsonNode node, String name) {
        return node != null && node.has(name) && !node.get(name).isNull();
    }

    public static String asText(JsonNode node, String name) {
        return exists(node, name) ? node.get(name).asText() : null;
    }

    public static int asInt(JsonNode node, String name) {
        return exists(node, name) ? node.get(name).asInt() : 0;
    }

    public static long asLong(JsonNode node, String name) {
        return exists(node, name) ? node.get(name).asLong() : 0L;
    }

    public static boolean asBoolean(JsonNode node, String name) {
        return exists(node, name) && node.get(name).asBoolean();
    }
}
