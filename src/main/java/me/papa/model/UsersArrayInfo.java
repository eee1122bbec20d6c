/*
 * Holds a titled list of users and an optional page link. A streaming parser fills it and hands
 * each array element to UserInfo.fromJsonParser.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;

public class UsersArrayInfo {

	private ArrayList<UserInfo> users;
	private GotoPageInfo gotoPage;
	private String title;

	public GotoPageInfo getGotoPage() {
		return gotoPage;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<UserInfo> getUsers() {
		return users;
	}

	public void setGotoPage(GotoPageInfo gotoPage) {
		this.gotoPage = gotoPage;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUsers(ArrayList<UserInfo> users) {
		this.users = users;
	}

	/**
	 * Expects the parser on the object's START_OBJECT. It returns null for a JSON null or an empty
	 * object; on an exception it prints it and returns the partial result.
	 */
	public static UsersArrayInfo fromJsonParser(JsonParser jp) throws JsonParseException {
		UsersArrayInfo usersArray = null;
		try {
			if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {

				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					if (fieldName == null)
						continue;

					if (usersArray == null)
						usersArray = new UsersArrayInfo();

					if ("users".equals(fieldName)) {
						// nextToken lands on START_ARRAY. Each inner nextToken then lands on an
						// element's START_OBJECT, and UserInfo.fromJsonParser leaves the parser on
						// that element's END_OBJECT, so the next call reaches the next element or
						// END_ARRAY. For [{...}, null], the null element yields a null user and is
						// dropped.
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							// A repeated users key appends to the same list instead of replacing
							// it.
							if (usersArray.users == null) {
								usersArray.users = new ArrayList<UserInfo>();
							}
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								UserInfo userInfo = UserInfo.fromJsonParser(jp);
								if (userInfo != null)
									usersArray.users.add(userInfo);
							}
						}
					} else if ("gotoPage".equals(fieldName)) {
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							usersArray.gotoPage = GotoPageInfo.fromJsonParser(jp);
						}
					} else if ("title".equals(fieldName)) {
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							usersArray.title = jp.getText();
						}
					} else {
						jp.skipChildren();
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return usersArray;
	}
}
