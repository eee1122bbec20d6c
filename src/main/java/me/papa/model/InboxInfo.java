/*
 * Models one inbox message. The sender, text, rich text, image, type string, id and creation time
 * come from JSON. The send status, local image Uri, recipient id, show-time flag and meta code are
 * never read from JSON and change only through setters. Serialization is custom: the Uri field is
 * transient and is written as a string by the writeObject and readObject hooks. getSender replaces
 * a sender who is the signed-in user with AuthHelper's current-user object.
 */
package me.papa.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

import me.papa.service.AuthHelper;

public class InboxInfo implements Serializable {

  private static final long serialVersionUID = 1886120029656680505L;

  /**
   * Positioned on START_OBJECT or VALUE_NULL; it returns null for VALUE_NULL or for an object with
   * no fields. Nested sender and image objects go to their own parsers, which leave the parser on
   * their END_OBJECT. Unknown fields reach skipChildren on their value token, which skips any
   * nested object or array.
   */
  public static InboxInfo fromJsonParser(JsonParser jp) throws IOException {

    InboxInfo inboxInfo = null;

    if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
      while (jp.nextToken() != JsonToken.END_OBJECT) {

        String fieldName = jp.getCurrentName();

        if (fieldName != null) {

          if (inboxInfo == null) {
            inboxInfo = new InboxInfo();
          }

          if ("sender".equals(fieldName)) {
            jp.nextToken();
            inboxInfo.sender = UserInfo.fromJsonParser(jp);
            continue;
          }

          if ("msg".equals(fieldName)) {
            jp.nextToken();
            // Checks the value token first so a JSON null stays a Java null rather than being read
            // as text.
            inboxInfo.msg = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText();
            continue;
          }

          if ("richText".equals(fieldName)) {
            jp.nextToken();
            inboxInfo.richText = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText();
            continue;
          }

          if ("createTime".equals(fieldName)) {
            jp.nextToken();
            // getValueAsLong converts where it can, so a quoted "42" becomes 42, and gives 0
            // rather than throwing when the value is not numeric.
            inboxInfo.createTime = jp.getValueAsLong();
            continue;
          }

          if ("id".equals(fieldName)) {
            jp.nextToken();
            inboxInfo.id = jp.getText();
            continue;
          }

          if ("type".equals(fieldName)) {
            jp.nextToken();
            inboxInfo.type = jp.getText();
            continue;
          }

          if ("image".equals(fieldName)) {
            jp.nextToken();
            inboxInfo.image = MultiImageInfo.fromJsonParser(jp);
            continue;
          }

          jp.skipChildren();
        }
      }
    }
    return inboxInfo;
  }

  private long createTime;

  private String id;

  private MultiImageInfo image;
  /**
   * Left out of default serialization; writeObject and readObject carry it as its string form
   * instead.
   */
  private transient Uri localImageUri;

  private void writeObject(ObjectOutputStream out) throws IOException {
    // Writes the default fields first, then the Uri string or null; readObject must read them back
    // in this same order.
    out.defaultWriteObject();
    out.writeObject(localImageUri == null ? null : localImageUri.toString());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Mirrors writeObject: the default fields, then one object that is either a String or null,
    // turned back into a Uri with Uri.parse.
    in.defaultReadObject();
    String uri = (String) in.readObject();
    localImageUri = uri == null ? null : Uri.parse(uri);
  }

  private int metaCode;

  private String msg;

  private String richText;

  /**
   * Starts as Success, so a message built by fromJsonParser reports Success until
   * setSendMessageStatus changes it.
   */
  private SendMessageStatus sendMessageStatus = SendMessageStatus.Success;

  private UserInfo sender;

  private boolean showTime;

  private String toUserId;

  private String type;

  public long getCreateTime() {
    return createTime;
  }

  public String getId() {
    return id;
  }

  public MultiImageInfo getImage() {
    return image;
  }

  public Uri getLocalImageUri() {
    return localImageUri;
  }

  public int getMetaCode() {
    return metaCode;
  }

  public String getMsg() {
    return msg;
  }

  public String getRichText() {
    return richText;
  }

  public SendMessageStatus getSendMessageStatus() {
    return sendMessageStatus;
  }

  public UserInfo getSender() {
    // When the sender has the signed-in user's id, the field is replaced for good with
    // AuthHelper's current-user object, so this and later calls return that object itself.
    if (this.sender != null && AuthHelper.getInstance().isCurrentUser(this.sender.getId())) {
      this.sender = AuthHelper.getInstance().getCurrentUser();
    }
    return sender;
  }

  public String getToUserId() {
    return toUserId;
  }

  public String getType() {
    return type;
  }

  public boolean isShowTime() {
    return showTime;
  }

  public void setCreateTime(long createTime) {
    this.createTime = createTime;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setImage(MultiImageInfo image) {
    this.image = image;
  }

  public void setLocalImageUri(Uri uri) {
    this.localImageUri = uri;
  }

  public void setMetaCode(int metaCode) {
    this.metaCode = metaCode;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public void setRichText(String richText) {
    this.richText = richText;
  }

  public void setSendMessageStatus(SendMessageStatus sendMessageStatus) {
    this.sendMessageStatus = sendMessageStatus;
  }

  public void setSender(UserInfo sender) {
    this.sender = sender;
  }

  public void setShowTime(boolean showTime) {
    this.showTime = showTime;
  }

  public void setToUserId(String toUserId) {
    this.toUserId = toUserId;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Maps each message kind to a lowercase string through getValue; the type field itself holds the
   * plain string read from JSON, not this enum.
   */
  public enum InboxInfoType {
    TEXT("text"), IMAGE("image");

    private String value;

    private InboxInfoType(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Three send states; new instances start at Success through the field initializer above.
   */
  public enum SendMessageStatus {
    Failure, Sending, Success
  }
}
