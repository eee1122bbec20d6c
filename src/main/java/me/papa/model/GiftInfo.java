/*
 * Describes a single gift (id, name, price, description and image) parsed from a JSON object with
 * the same token loop as the other model parsers. getImageLarge derives a PNG URL from the parsed
 * image the first time it is asked for and keeps it in imageLarge.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class GiftInfo {

  /**
   * Positioned on START_OBJECT or VALUE_NULL. It returns null for VALUE_NULL or for an object with
   * no fields. Unknown fields reach skipChildren on their value token, which skips any nested
   * object or array.
   */
  public static GiftInfo fromJsonParser(JsonParser jp) throws IOException {

    GiftInfo giftInfo = null;

    if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = jp.getCurrentName();
        if (fieldName != null) {
          if (giftInfo == null) {
            giftInfo = new GiftInfo();
          }

          if ("id".equals(fieldName)) {
            jp.nextToken();
            giftInfo.id = jp.getText();
            continue;
          }

          if ("name".equals(fieldName)) {
            jp.nextToken();
            giftInfo.name = jp.getText();
            continue;
          }

          if ("id".equals(fieldName)) {
            jp.nextToken();
            giftInfo.id = jp.getText();
            continue;
          }

          if ("price".equals(fieldName)) {
            jp.nextToken();
            giftInfo.price = jp.getLongValue();
            continue;
          }

          if ("image".equals(fieldName)) {
            jp.nextToken();
            // The image object is parsed by MultiImageInfo, which leaves the parser on its
            // END_OBJECT for the loop to move past.
            giftInfo.image = MultiImageInfo.fromJsonParser(jp);
            continue;
          }

          if ("description".equals(fieldName)) {
            // Only a non-null value is stored, so a JSON null leaves description as null.
            if (jp.nextToken() != JsonToken.VALUE_NULL) {
              giftInfo.description = jp.getText();
            }
            continue;
          }

          jp.skipChildren();
        }
      }
    }

    return giftInfo;
  }

  private String description;

  private String id;

  private MultiImageInfo image;
  /**
   * Never filled from JSON; set through setImageLarge or computed by getImageLarge.
   */
  private String imageLarge;

  private String name;

  private long price;

  public String getDescription() {
    return description;
  }

  public String getId() {
    return id;
  }

  public MultiImageInfo getImage() {
    return image;
  }

  public String getImageLarge() {
    // A value already held, whether computed earlier or given through setImageLarge, wins over the
    // image. Otherwise the image is asked for a PNG URL with size argument 200 and the result is
    // stored. While image is null it returns null, and it tries again on the next call.
    if (imageLarge != null) {
      return imageLarge;
    }

    if (image != null) {
      imageLarge =
          image.createImageUrlSize(MultiImageInfo.MultImageType.PNG,
              200);
    }
    return imageLarge;
  }

  public String getName() {
    return name;
  }

  public long getPrice() {
    return price;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setImage(MultiImageInfo image) {
    this.image = image;
  }

  public void setImageLarge(String imageLarge) {
    this.imageLarge = imageLarge;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPrice(long price) {
    this.price = price;
  }
}
