/*
 * Holds one comment, either text or audio, with its author, time and the users it @-mentions.
 * fromJsonParser fills it from a streaming JSON parser and passes the nested author, audio and
 * mention objects to the UserInfo and AudioInfo parsers. getAuthor swaps in the logged-in user's
 * object when the ids match.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;

import me.papa.service.AuthHelper;

public class CommentInfo {

	private String id;
	private AudioInfo audio;
	private UserInfo author;
	private long commentTime;
	private String type;
	private String comment;
	/**
	 * Stays null unless the JSON has an "at" field. After that it is a list, possibly empty.
	 */
	private List<UserInfo> atList;
	/** Whether the reply being written @-mentions this comment's author; set by the detail page. */
	private boolean atOrNot;


	public List<UserInfo> getAtList() {
		return atList;
	}

	public void setAtList(List<UserInfo> atList) {
		this.atList = atList;
	}

	public boolean isAtOrNot() {
		return atOrNot;
	}

	public void setAtOrNot(boolean atOrNot) {
		this.atOrNot = atOrNot;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public AudioInfo getAudio() {
		return audio;
	}

	public void setAudio(AudioInfo audio) {
		this.audio = audio;
	}

	/**
	 * When the author is the logged-in user, the field is replaced with the session's user object,
	 * so every later call returns that object. A null author stays null.
	 */
	public UserInfo getAuthor() {
		if (null != author && AuthHelper.getInstance().isCurrentUser(author.getId())) {
			author = AuthHelper.getInstance().getCurrentUser();
		}
		return author;
	}

	public void setAuthor(UserInfo author) {
		this.author = author;
	}

	public long getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(long commentTime) {
		this.commentTime = commentTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Each constant carries its text form, e.g. CommentTypeTEXT.getValue() is "TEXT". The type
	 * field itself holds a plain String.
	 */
	public static enum CommentType {
        CommentTypeAUDIO("AUDIO"),
        CommentTypeTEXT("TEXT");

        private String value;

        CommentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

	/**
	 * Expects the parser on START_OBJECT or VALUE_NULL. Returns null for JSON null and for an
	 * empty object. Unlike CoPublishTemplateInfo, no field but "at" checks for a JSON null value
	 * before using it.
	 */
	public static CommentInfo fromJsonParser (JsonParser jp) throws IOException {
		// The model is created at the first field name, so an empty object gives null.
		CommentInfo model = null;
		String fieldname = null;

		if ( jp.getCurrentToken() == JsonToken.VALUE_NULL)
			return model;

		while ( jp.nextToken() != JsonToken.END_OBJECT) {
			fieldname = jp.getCurrentName();
			// Tokens with no current name (such as the value tokens of an array element) are
			// passed over.
			if ( fieldname == null)
				continue;
			
			if (model == null) 
				model = new CommentInfo();
			
			if ("id".equals(fieldname)) {
				jp.nextToken();
				model.setId (jp.getText());
			}
			else if ("audio".equals(fieldname)) {
				jp.nextToken();
				model.setAudio(AudioInfo.fromJsonParser(jp));
			}
			else if ("author".equals(fieldname)) {
				jp.nextToken();
				model.setAuthor(UserInfo.fromJsonParser(jp));
			}
			else if ("commentTime".equals(fieldname)) {
				jp.nextToken();
				model.setCommentTime(jp.getLongValue());
			}
			else if ("type".equals(fieldname)) {
				jp.nextToken();
				model.setType(jp.getText());
			}
			else if ("at".equals(fieldname)) {
				// The list is created on the first "at" field and kept, so a repeated "at" appends
				// to it. A value that is not an array leaves the list empty, and null entries from
				// UserInfo are dropped.
				jp.nextToken();
				if(model.getAtList() == null){
					model.setAtList(new ArrayList<UserInfo>());
				}
				UserInfo info = null;
				if (jp.getCurrentToken() == JsonToken.START_ARRAY)
				while(jp.nextToken() != JsonToken.END_ARRAY) {
					info = UserInfo.fromJsonParser(jp);
					if(info != null){
						model.getAtList().add(info);
					}
				}
			}
			else if ("comment".equals(fieldname)) {
				jp.nextToken();
				model.setComment(jp.getText());
			}
			else {
				// skipChildren does nothing on the field name itself. The next pass lands on the
				// value, which still carries this name, so this branch runs again and skips any
				// nested object or array.
				jp.skipChildren();
			}
		}
		return model;
	}
}
