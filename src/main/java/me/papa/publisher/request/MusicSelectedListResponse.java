/*
 * A list response of MusicInfo items that can be filled from the network or rebuilt from a cached
 * JSON file. loadSerializedList opens the file and passes a parser to parseCache, which reads only
 * the "response" field through the inherited parse with the "musics" key. Each item is built by
 * getModelInfo via MusicInfo.fromJsonParser.
 */
package me.papa.publisher.request;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import me.papa.model.response.BaseListResponse;
import me.papa.model.MusicInfo;

public class MusicSelectedListResponse extends BaseListResponse<MusicInfo> {
    /**
     * Reads through an 8192-byte buffer. Any exception is printed and null is returned, and both
     * streams are closed in the finally block whatever the outcome.
     */
    public static MusicSelectedListResponse loadSerializedList(File file) {
        BufferedInputStream bis = null;
        InputStream ins = null;
        try {
            ins = new FileInputStream(file);
            bis = new BufferedInputStream(ins, 8192);
            JsonFactory jsonFactory = new JsonFactory();
            JsonParser jp = jsonFactory.createJsonParser(bis);
            MusicSelectedListResponse musicSelectedListResponse = new MusicSelectedListResponse();
            musicSelectedListResponse.parseCache(jp);
            jp.close();

            return musicSelectedListResponse;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
    @Override
    public MusicInfo getModelInfo(JsonParser jp) {
        try {
            return MusicInfo.fromJsonParser(jp);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void initModelInfo(MusicInfo t) {
    }

    /**
     * Stops at the end of input or at the first END_OBJECT reached at this level. Only the
     * "response" field is parsed; skipChildren then steps over the nested object or array of any
     * other field, and does nothing on scalar values.
     */
    public void parseCache(JsonParser jp) throws IOException {
        JsonToken token;
        while ((token = jp.nextToken()) != null && token != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName != null) {
                if ("response".equals(fieldName)) {
                    parse(jp, "musics");
                }
                jp.skipChildren();
            }
        }
    }
}
