/*
 * Response metadata (status, code, request, msg) parsed from a Jackson object, with both numbers
 * read from token text through NumberUtils.toInt. META_CODE_OK holds 1 for comparing against code.
 */
package me.papa.model;

import java.io.IOException;
import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import me.papa.utils.NumberUtils;

public class Meta {
	
	public static int META_CODE_OK = 1;
	
	private int status;
	private int code;
	private String request;
	private String msg;
	
	public static Meta fromJsonParser(Context context, JsonParser jp) throws IOException {
		Meta holder = null;
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				// A null field name does not skip the pass here; holder is created once a
				// non-empty name is seen, and in an object the first token read is always a field
				// name.
				if (!TextUtils.isEmpty(fieldName) && holder == null) {
					holder = new Meta();
				}
				
				if ("code".equals(fieldName)) {
					jp.nextToken();
					// getText gives "1" for both 1 and "1", so the value is converted the same way
					// whichever JSON type arrives.
					holder.code = NumberUtils.toInt(jp.getText());
				}
				else if ("status".equals(fieldName)) {
					jp.nextToken();
					holder.status = NumberUtils.toInt(jp.getText());
				}
				else if ("request".equals(fieldName)) {
					jp.nextToken();
					holder.request = jp.getText();		
				}
				else if ("msg".equals(fieldName)) {
					jp.nextToken();
					holder.msg = jp.getText();		
				}
				else {
					// An unknown field advances to its value and skips any nested value.
					jp.nextToken();
					// Without the preceding nextToken, skipChildren would run on the name token
					// and not skip a nested object or array.
					jp.skipChildren();
				}
			}
		}
		
		return holder;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getRequest() {
		return request;
	}

	public int getStatus() {
		return status;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// code is not printed here.
		return "Meta [status=" + status + ", request=" + request + ", msg="
				+ msg + "]";
	}
}
