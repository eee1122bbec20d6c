/*
 * Holds one ranked gift entry, made of a user, a gift, a rank, a price and a count, built from a
 * streaming Jackson parser. fromJsonParser walks the fields of one object. It hands the nested
 * user and gift objects to the UserInfo and GiftInfo parsers and reads the numbers directly.
 * getUser swaps in the signed-in user's own record when the ids match.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import me.papa.service.AuthHelper;

public class GiftIndexInfo {

  /**
   * Expects the parser on the object's START_OBJECT or on VALUE_NULL; on VALUE_NULL it returns
   * null and consumes nothing. It also returns null for an empty object, because the instance is
   * only created at the first named field. An unknown field passes through the loop twice: once on
   * its name, where skipChildren does nothing, and once on its value, where skipChildren jumps
   * past a nested object or array.
   */
  public static GiftIndexInfo fromJsonParser(JsonParser jp) throws IOException {

    GiftIndexInfo giftIndexInfo = null;

    if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
      while (jp.nextToken() != JsonToken.END_OBJECT) {

        String fieldName = jp.getCurrentName();

        if (fieldName != null) {

          if (giftIndexInfo == null) {
            giftIndexInfo = new GiftIndexInfo();
          }

          if ("user".equals(fieldName)) {
            jp.nextToken();
            // The nested parser stops on the nested END_OBJECT, so the outer loop's next nextToken
            // moves on to the following field instead of ending early.
            giftIndexInfo.user = UserInfo.fromJsonParser(jp);
            continue;
          }

          if ("gift".equals(fieldName)) {
            jp.nextToken();
            giftIndexInfo.gift = GiftInfo.fromJsonParser(jp);
            continue;
          }

          if ("rank".equals(fieldName)) {
            jp.nextToken();
            giftIndexInfo.rank = jp.getIntValue();
            continue;
          }

          if ("price".equals(fieldName)) {
            jp.nextToken();
            giftIndexInfo.price = jp.getLongValue();
            continue;
          }

          if ("count".equals(fieldName)) {
            jp.nextToken();
            giftIndexInfo.count = jp.getLongValue();
            continue;
          }

          jp.skipChildren();
        }
      }
    }
    return giftIndexInfo;
  }
  
  private long count;

  private GiftInfo gift;
  private long price;

  private int rank;

  private UserInfo user;
  /**
   * Not read from JSON; starts false and changes only through setVisited.
   */
  private boolean visited;

  public long getCount() {
    return count;
  }

  public GiftInfo getGift() {
    return gift;
  }

  public long getPrice() {
    return price;
  }

  public int getRank() {
    return rank;
  }

  public UserInfo getUser() {
    // When the stored user has the signed-in user's id, the field is replaced for good with
    // AuthHelper's current-user object, so this and later calls return that object itself.
    if(this.user != null && AuthHelper.getInstance().isCurrentUser(this.user.getId())){
      this.user = AuthHelper.getInstance().getCurrentUser();
    }
    
    return user;
  }

  public boolean isVisited() {
    return visited;
  }

  public void setCount(long count) {
    this.count = count;
  }

  public void setGift(GiftInfo gift) {
    this.gift = gift;
  }

  public void setPrice(long price) {
    this.price = price;
  }

  public void setRank(int rank) {
    this.rank = rank;
  }

  public void setUser(UserInfo user) {
    this.user = user;
  }

  public void setVisited(boolean visited) {
    this.visited = visited;
  }
}
