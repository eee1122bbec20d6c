/*
 * Represents one hot tag, with its text and an optional GotoPageInfo, parsed from JSON.
 * loadSerializedList reads a cached JSON file into a BaseListResponse. The response's anonymous
 * subclass turns each element into a HotTagInfo through fromJsonParser, and "tags" is passed to
 * parseCache as the key.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import me.papa.model.response.BaseListResponse;

public class HotTagInfo {

  /**
   * Positioned on START_OBJECT or VALUE_NULL; it returns null for VALUE_NULL or an empty object. A
   * JSON null for tag or gotoPage leaves that field null without calling getText or the nested
   * parser.
   */
  public static HotTagInfo fromJsonParser(JsonParser jp) throws IOException {

    HotTagInfo hotTagInfo = null;

    if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
      while (jp.nextToken() != JsonToken.END_OBJECT) {

        String fieldName = jp.getCurrentName();

        if (fieldName != null) {
          if (hotTagInfo == null) {
            hotTagInfo = new HotTagInfo();
          }

          if ("tag".equals(fieldName)) {
            if (jp.nextToken() != JsonToken.VALUE_NULL) {
              hotTagInfo.tag = jp.getText();
            }
            continue;
          }

          if ("gotoPage".equals(fieldName)) {
            if (jp.nextToken() != JsonToken.VALUE_NULL) {
              hotTagInfo.gotoPage = GotoPageInfo.fromJsonParser(jp);
            }
            continue;
          }
          jp.skipChildren();
        }
      }
    }

    return hotTagInfo;
  }

  /**
   * Returns the parsed list, or null after any exception, including a missing file; errors are
   * only printed. The finally block closes the buffered stream and then the file stream on every
   * path. Each close has its own try, so a failure closing one does not stop the other.
   */
  public static BaseListResponse<HotTagInfo> loadSerializedList(File cacheFile) {
    FileInputStream serviceFileIS = null;
    BufferedInputStream reader = null;
    try {
      serviceFileIS = new FileInputStream(cacheFile);
      reader = new BufferedInputStream(serviceFileIS, 8192);
      JsonFactory jf = new JsonFactory();
      JsonParser jp = jf.createJsonParser(reader);
      BaseListResponse<HotTagInfo> ret = new BaseListResponse<HotTagInfo>() {

        @Override
        public void initModelInfo(HotTagInfo obj) {

        }

        @Override
        public HotTagInfo getModelInfo(JsonParser jp) {
          try {
            return HotTagInfo.fromJsonParser(jp);
          } catch (JsonParseException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
          return null;
        }
      };
      ret.parseCache(jp, "tags");
      // Reached only when parseCache finishes; on failure the parser is not closed here, but the
      // finally block still closes both streams beneath it.
      jp.close();
      return ret;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (serviceFileIS != null) {
        try {
          serviceFileIS.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Reached only after one of the catch blocks has run.
    return null;
  }

  private GotoPageInfo gotoPage;

  private String tag;

  /**
   * @return the gotoPage
   */
  public GotoPageInfo getGotoPage() {
    return gotoPage;
  }

  /**
   * @return the tag
   */
  public String getTag() {
    return tag;
  }

  /**
   * @param gotoPage the gotoPage to set
   */
  public void setGotoPage(GotoPageInfo gotoPage) {
    this.gotoPage = gotoPage;
  }

  /**
   * @param tag the tag to set
   */
  public void setTag(String tag) {
    this.tag = tag;
  }
}
