/*
 * Reads one album out of a cached JSON answer. loadCacheContent opens the file and calls
 * parseCache, which passes the "response" value to parse, and parse builds the AlbumInfo from the
 * "album" key. After a successful parse the given pid is handed to the PreviewController singleton
 * before the album is returned.
 */
package me.papa.model.response;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import me.papa.controller.PreviewController;
import me.papa.model.AlbumInfo;

public class AlbumDetailResponse {

	private AlbumInfo album;

	/**
	 * Returns null if anything thrown during reading or parsing is caught, and the pid is then not
	 * set. With no "response" key the album stays null; with a response that lacks "album", the
	 * blank AlbumInfo made at the start of parse comes back.
	 */
	public static AlbumInfo loadCacheContent(final File cacheFile,
            final String pid) {
        AlbumInfo result = null;
        InputStream inputStream = null;
        BufferedInputStream bis = null;
        try {
            inputStream = new FileInputStream(cacheFile);
            bis = new BufferedInputStream(inputStream, 8192);
            JsonParser parser = new JsonFactory().createJsonParser(bis);

            AlbumDetailResponse response = new AlbumDetailResponse();
            response.parseCache(parser);
            parser.close();
            PreviewController.getInstance().setPid(pid);
            result = response.getAlbum();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {

            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

	public AlbumInfo getAlbum() {
		return album;
	}

	public void parse(JsonParser jp) throws IOException {
		album = new AlbumInfo();
		jp.nextToken();

		if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
			return;

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if (name == null) {
				continue;
			}
			if ("album".equals(name)
					&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				jp.nextToken();
				album = AlbumInfo.fromJsonParser(jp);
			} else {
				jp.skipChildren();
			}
		}

	}

	public void parseCache(JsonParser jp) throws IOException {
		// hasCurrentToken ends the loop when input runs out, for a file that stops before the root
		// object's closing brace.
		while (jp.nextToken() != JsonToken.END_OBJECT && jp.hasCurrentToken()) {
			String name = jp.getCurrentName();
			if (name == null) {
				continue;
			}
			if ("response".equals(name)) {
				parse(jp);
			}
			jp.skipChildren();
		}
	}

	public void setAlbum(AlbumInfo album) {
		this.album = album;
	}
}
