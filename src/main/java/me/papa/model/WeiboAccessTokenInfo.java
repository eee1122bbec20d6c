/*
 * Holds one access-token reply, with the success fields (token, remind, expiry, uid, request) and
 * the error fields (error, code, description, uri) side by side; nothing here checks which group
 * is filled. The accessors use underscore names such as getAccess_token and getExpires_in, so a
 * bean-style mapper such as Jackson sees properties named access_token, expires_in, error_code and
 * so on, while the fields stay camelCase.
 */
package me.papa.model;

public class WeiboAccessTokenInfo {

	private String accessToken;

	private String remindIn;

	private long expiresIn;

	private String uid;

	private String request;
	
	private String error;
	
	/**
	 * errorCode and expiresIn are primitives, so a reply that does not carry them reads as 0, not
	 * null.
	 */
	private int errorCode;
	
	private String errorDescription;
    
	private String errorUri;
		
	public String getAccess_token() {
		return accessToken;
	}
	
	public String getError() {
		return error;
	}
	
	public int getError_code() {
		return errorCode;
	}
	
	public String getError_description() {
		return errorDescription;
	}
	
	public String getError_uri() {
		return errorUri;
	}

	public long getExpires_in() {
		return expiresIn;
	}

	public String getRemind_in() {
		return remindIn;
	}

	public String getRequest() {
		return request;
	}

	public String getUid() {
		return uid;
	}

	public void setAccess_token(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public void setError(String error) {
		this.error = error;
	}
	
	public void setError_code(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public void setError_description(String errorDescription) {
		this.errorDescription = errorDescription;
	}
	
	public void setError_uri(String errorUri) {
		this.errorUri = errorUri;
	}

	public void setExpires_in(long expiresIn) {
		this.expiresIn = expiresIn;
	}

	public void setRemind_in(String remindIn) {
		this.remindIn = remindIn;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
