/*
 * Model for a co-publish draft: id, image, audio, creation time, tags, owning user and photo
 * template id. fromJsonParser streams a JSON object and hands the nested image, audio and user
 * objects to their own parsers. getUser consults AuthHelper: when the stored user is the logged-in
 * one, it swaps in the AuthHelper's current-user object and keeps it.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;

import me.papa.service.AuthHelper;

public class CoPublishDraftInfo {
	private String id;
	private MultiImageInfo image;
	private AudioInfo audio;
	private long createTime;
	private List<String> tags;
	private UserInfo user;
	private String photoTemplateId;

	/**
	 * Uses the same contract as the other streaming parsers: it starts on START_OBJECT or a null
	 * value and returns null for a null value or an empty object. Each known key's value is read
	 * only when it is not JSON null, so a null value leaves the field at its default: null, or 0
	 * for createTime.
	 */
	public static CoPublishDraftInfo fromJsonParser(JsonParser jp) throws IOException {
		CoPublishDraftInfo r = null;
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL){
			return r;
		}
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if (r == null) {
					r = new CoPublishDraftInfo();
				}
				if ("id".equals(fieldname)) {
					JsonToken jt = jp.nextToken();
					if (jt != JsonToken.VALUE_NULL) {
						r.id = jp.getText();
					}
				} else if ("image".equals(fieldname)) {
					JsonToken jt = jp.nextToken();
					if (jt != JsonToken.VALUE_NULL) {
						r.image = MultiImageInfo.fromJsonParser(jp);
					}
				} else if ("audio".equals(fieldname)) {
					JsonToken jt = jp.nextToken();
					if (jt != JsonToken.VALUE_NULL) {
						r.audio = AudioInfo.fromJsonParser(jp);
					}
				} else if ("createTime".equals(fieldname)) {
					JsonToken jt = jp.nextToken();
					if (jt != JsonToken.VALUE_NULL) {
						r.createTime = jp.getLongValue();
					}
				} else if ("tags".equals(fieldname)) {
					JsonToken jt = jp.nextToken();
					if (jt != JsonToken.VALUE_NULL) {
						// A fresh list replaces any earlier one for each "tags" key, and each
						// element's text is appended in array order.
						r.tags = new ArrayList<String>();
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							r.tags.add(jp.getText());
						}
					}
				} else if ("user".equals(fieldname)) {
					JsonToken jt = jp.nextToken();
					if (jt != JsonToken.VALUE_NULL) {
						r.user = UserInfo.fromJsonParser(jp);
					}
				} else if ("photoTemplateId".equals(fieldname)) {
					JsonToken jt = jp.nextToken();
					if (jt != JsonToken.VALUE_NULL) {
						r.photoTemplateId = jp.getText();
					}
				}

				else {
					jp.skipChildren();
				}
			}
		}
		return r;
	}

	public AudioInfo getAudio() {
		return audio;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getId() {
		return id;
	}

	public MultiImageInfo getImage() {
		return image;
	}

	public String getPhotoTemplateId() {
		return photoTemplateId;
	}

	public List<String> getTags() {
		return tags;
	}

	public UserInfo getUser() {
		// The replacement is written back into user, so later calls hand out the AuthHelper object
		// directly. The check runs again on every call while user is non-null.
		if (user != null && AuthHelper.getInstance().isCurrentUser(user.getId())) {
			user = AuthHelper.getInstance().getCurrentUser();
		}
		return user;
	}

	public void setAudio(AudioInfo audio) {
		this.audio = audio;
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

	public void setPhotoTemplateId(String photoTemplateId) {
		this.photoTemplateId = photoTemplateId;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}

}
