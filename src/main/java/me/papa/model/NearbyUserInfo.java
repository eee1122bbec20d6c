/*
 * Holds one nearby-user entry, made of an id, a UserInfo and an integer distance, and fills it by
 * streaming a JSON object through fromJsonParser. loadSerializedList opens a cached file and hands
 * an anonymous BaseListResponse a callback that calls fromJsonParser once per element found under
 * the "users" key. It returns the list, or null after printing any failure. getUser swaps in
 * AuthHelper's signed-in user object whenever the stored user's id matches it.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import me.papa.model.response.BaseListResponse;
import me.papa.service.AuthHelper;

public class NearbyUserInfo {
	private String userId;
	private UserInfo user;
	private int distance;
    
    /**
     * Expects the parser to sit on the object's opening token and reads field names until
     * END_OBJECT. It returns null for a JSON null, and also for an empty object, because the
     * instance is only created on the first named field. Unknown fields are skipped whole with
     * skipChildren, so a nested value cannot throw the loop off.
     */
    public static NearbyUserInfo fromJsonParser(JsonParser jp) throws JsonParseException, IOException  {
		NearbyUserInfo lInfo = null;
		JsonToken lToken = jp.getCurrentToken();
		if(lToken != JsonToken.VALUE_NULL) {
			while(jp.nextToken() != JsonToken.END_OBJECT) {
				String lKey = jp.getCurrentName();
				if(lKey == null) {
					continue;
				}
				if(lInfo == null) {
					lInfo = new NearbyUserInfo();
				}
				if("id".equals(lKey)) {
					// Step from the field name onto its value before reading it.
					jp.nextToken();
					lInfo.setId(jp.getText());
				} else if("user".equals(lKey)) {
					jp.nextToken();
					// The nested user object is handed to UserInfo.fromJsonParser with the parser
					// on its value token.
					lInfo.setUser(UserInfo.fromJsonParser(jp));
				} else if("distance".equals(lKey)) {
					jp.nextToken();
					lInfo.setDistance(jp.getIntValue());
				} else {
					jp.skipChildren();
				}
			}
		}
		return lInfo;
	}
    
    /**
     * Errors are printed, not thrown: a missing, unreadable or malformed file yields null instead
     * of a list.
     */
    public static BaseListResponse<NearbyUserInfo> loadSerializedList(File aFile) {
		BaseListResponse<NearbyUserInfo> result = null;
		InputStream lInStream = null;
		BufferedInputStream lBufInStream = null;
		try {
			lInStream = new FileInputStream(aFile);
			lBufInStream = new BufferedInputStream(lInStream,8192);
			JsonFactory factory = new JsonFactory();
			JsonParser jp = factory.createJsonParser(lBufInStream);
			result = new BaseListResponse<NearbyUserInfo>() {

				@Override
				public NearbyUserInfo getModelInfo(JsonParser jp) {
					NearbyUserInfo lInfo = null;
					try {
						lInfo = NearbyUserInfo.fromJsonParser(jp);
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return lInfo;
				}

				@Override
				public void initModelInfo(NearbyUserInfo aInfo) {
				}
			};
			result.parseCache(jp,"users");
			jp.close();
			return result;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Closes whichever streams were opened, the buffered wrapper first and then the file
			// stream, on both the success and the failure path.
			if(lBufInStream != null) {
				try {
					lBufInStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(lInStream != null) {
				try {
					lInStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after an exception, since the success path returns inside the try.
		return null;
	}
    
    public int getDistance() {
    	return distance;
    }
    
    public String getId() {
    	return userId;
    }
    
    public UserInfo getUser() {
    	// When the parsed user is the signed-in user, the field is replaced with AuthHelper's
    	// current-user object and the replacement is kept. Later calls then return that shared
    	// object rather than the copy parsed from the list.
    	if(user != null && AuthHelper.getInstance().isCurrentUser(user.getId())) {
    		user = AuthHelper.getInstance().getCurrentUser();
    	}
    	return user;
    }
    
    public void setDistance(int aDistance) {
    	distance = aDistance;
    }
    
    public void setId(String anId) {
    	userId = anId;
    }
    
    public void setUser(UserInfo aUser) {
    	user = aUser;
    }
}
