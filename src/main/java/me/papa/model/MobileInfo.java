/*
 * Serializable holder of one mobile string, parsed from a Jackson object; JSON null or an object
 * with no fields returns null.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

public class MobileInfo implements Serializable {
	private static final long serialVersionUID = 5982418661480884417L;
	private String mobile;
	
	public static MobileInfo fromJsonParser(JsonParser jp) throws IOException {	
		MobileInfo holder = null;
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				if (fieldName == null) {
					continue;
				}
				
				if (holder == null) {
					holder = new MobileInfo();
				}
				
				if ("mobile".equals(fieldName)) {
					jp.nextToken();
					// getText takes whatever token follows, so a JSON number is stored as its
					// digits.
					holder.mobile = jp.getText();			
				} 
				else {
					// An unknown name is handled twice: skipChildren does nothing on the name,
					// then the value, under the same name, is skipped whole next pass.
					jp.skipChildren();
				}
			}
		}
		
		return holder;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
