/*
 * Describes a web template: its id, its HTML, its tags and the users it mentions, read from JSON
 * by a streaming parser. Mentioned users are parsed as UserInfo objects and reduced to AtInfo
 * entries that carry the id, the name, the UserTypeHelios label and the mid-size avatar URL. The
 * two erase methods remove from a caller's collection the tags or users this template already
 * carries, changing the argument in place.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;

public class WebTemplateInfo implements Serializable {
	private static final long serialVersionUID = 1044827037830736533L;
	private String id;

	private String html;

	private List<String> tags;

	private List<AtInfo> atUsers;

	/**
	 * Starts false and is not touched by the parser; only setLoadFinished changes it.
	 */
	private boolean loadFinished = false;

	public List<AtInfo> getAtUsers() {
		return atUsers;
	}

	public String getHtml() {
		return html;
	}

	public String getId() {
		return id;
	}

	public boolean isLoadFinished() {
		return loadFinished;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setAtUsers(List<AtInfo> atUsers) {
		this.atUsers = atUsers;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLoadFinished(boolean loadFinished) {
		this.loadFinished = loadFinished;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public static WebTemplateInfo fromJsonParser(JsonParser jp) throws JsonParseException {
		WebTemplateInfo templateInfo = null;

		try {
			if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				for (; jp.nextToken() != JsonToken.END_OBJECT;) {
					String field = jp.getCurrentName();
					if (field != null) {
						if (templateInfo == null)
							templateInfo = new WebTemplateInfo();

						if ("id".equals(field)) {
							jp.nextToken();
							templateInfo.id = jp.getText();
						} else if ("html".equals(field)) {
							jp.nextToken();
							templateInfo.html = jp.getText();
						} else if ("tags".equals(field)) {
							// Moves onto the START_ARRAY. The inner loop then adds the text of
							// each element token until END_ARRAY.
							jp.nextToken();
							if (templateInfo.tags == null)
								templateInfo.tags = new ArrayList<String>();

							for (; jp.nextToken() != JsonToken.END_ARRAY;) {
								String tag = jp.getText();
								if (tag != null) {
									templateInfo.tags.add(tag);
								}
							}
						} else if ("atUsers".equals(field)) {
							jp.nextToken();
							if (templateInfo.atUsers == null)
								templateInfo.atUsers = new ArrayList<AtInfo>();

							// Each element is parsed as a full user object, and entries that parse
							// to null are skipped.
							for (; jp.nextToken() != JsonToken.END_ARRAY;) {
								UserInfo userInfo = UserInfo.fromJsonParser(jp);
								AtInfo atInfo = null;
								if (userInfo != null) {
									atInfo = new AtInfo(userInfo.getId(), userInfo.getName(), UserInfo.UserType.UserTypeHelios.getValue(),
											userInfo.avatarMid(), null);
								}
								if (atInfo != null) {
									templateInfo.atUsers.add(atInfo);
								}
							}
						} else {
							jp.skipChildren();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateInfo;
	}

	/**
	 * Removes from the given set every entry equal to one of this template's tags: for tags [a, b]
	 * and a set {a, c}, the set becomes {c}. It returns at once if either side is empty.
	 */
	public void eraseWebTemplateTag(HashSet<String> tags) {
		if (CollectionUtils.isEmpty(this.tags))
			return;
		if (CollectionUtils.isEmpty(tags))
			return;

		for (String waterMarkTag : this.tags) {
			for (String qqWeTag : tags) {
				if (StringUtils.equals(waterMarkTag, qqWeTag)) {
					// The break right after the removal stops iterating the set that was just
					// changed; continuing would raise ConcurrentModificationException on the next
					// step.
					tags.remove(qqWeTag);
					break;
				}
			}
		}
	}

	/**
	 * Removes from the given list the users whose id matches a user mentioned in this template. At
	 * most one list entry is removed per template user, so duplicate ids in the list can remain.
	 */
	public void eraseWebTemplateAtUser(List<AtInfo> atSinaUsers) {
		if (CollectionUtils.isEmpty(atUsers))
			return;

		for (AtInfo waterMarkUser : atUsers) {
			for (AtInfo sinaUser : atSinaUsers) {
				if (StringUtils.equals(waterMarkUser.getId(), sinaUser.getId())) {
					// Same reason for the break as in eraseWebTemplateTag: the list must not be
					// iterated further after an element is removed.
					atSinaUsers.remove(sinaUser);
					break;
				}
			}
		}
	}
}
