/*
 * Carries an int page code, a parameter string and a statistics string read from one JSON object;
 * the class is Serializable with a fixed serialVersionUID.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

public class GotoPageInfo implements Serializable {

  private static final long serialVersionUID = -3981624197032009489L;

  /**
   * Positioned on START_OBJECT or VALUE_NULL; it returns null for VALUE_NULL or an empty object.
   * Each field checks for a JSON null before reading it, so a null keeps the default: 0 for
   * gotoPageName and null for the two strings. Unknown fields reach skipChildren on their value
   * token, which skips a nested object or array.
   */
  public static GotoPageInfo fromJsonParser(JsonParser jp) throws IOException {

    GotoPageInfo gotoPageInfo = null;

    if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
      while (jp.nextToken() != JsonToken.END_OBJECT) {

        String fieldName = jp.getCurrentName();

        if (fieldName != null) {

          if (gotoPageInfo == null) {
            gotoPageInfo = new GotoPageInfo();
          }

          if ("gotoPageName".equals(fieldName)) {
            if (jp.nextToken() != JsonToken.VALUE_NULL) {
              // Read with getIntValue, so a non-numeric value throws a parse exception out of
              // fromJsonParser instead of being ignored.
              gotoPageInfo.gotoPageName = jp.getIntValue();
            }
            continue;
          }

          if ("param".equals(fieldName)) {
            if (jp.nextToken() != JsonToken.VALUE_NULL) {
              gotoPageInfo.param = jp.getText();
            }
            continue;
          }

          if ("statistics".equals(fieldName)) {
            if (jp.nextToken() != JsonToken.VALUE_NULL) {
              gotoPageInfo.statistics = jp.getText();
            }
            continue;
          }

          jp.skipChildren();
        }
      }
    }
    return gotoPageInfo;
  }

  private int gotoPageName;

  private String param;

  private String statistics;

  /**
   * @return the gotoPageName
   */
  public int getGotoPageName() {
    return gotoPageName;
  }

  /**
   * @return the param
   */
  public String getParam() {
    return param;
  }

  /**
   * @return the statistics
   */
  public String getStatistics() {
    return statistics;
  }

  /**
   * @param gotoPageName the gotoPageName to set
   */
  public void setGotoPageName(int gotoPageName) {
    this.gotoPageName = gotoPageName;
  }

  /**
   * @param param the param to set
   */
  public void setParam(String param) {
    this.param = param;
  }

  /**
   * @param statistics the statistics to set
   */
  public void setStatistics(String statistics) {
    this.statistics = statistics;
  }

}
