/*
 * Names the status codes the API layer works with, taking the standard ones from Apache's
 * HttpStatus and adding app-level six-digit codes. The fields are public static but not final, so
 * any code can reassign them at runtime.
 */
package me.papa.api;

import org.apache.http.HttpStatus;

public class HttpResponseCode {
    public static int OK = HttpStatus.SC_OK;
    public static int UNAUTHORIZED = HttpStatus.SC_UNAUTHORIZED;
    public static int STATUS_CODE_OK = HttpStatus.SC_OK;
    public static int STATUS_CODE_NOT_MODIFIED = HttpStatus.SC_NOT_MODIFIED;
    public static int STATUS_CODE_BAD_REQUEST = HttpStatus.SC_BAD_REQUEST;
    public static int STATUS_CODE_UNAUTHORIZED = HttpStatus.SC_UNAUTHORIZED;
    public static int STATUS_CODE_FORBIDDEN = HttpStatus.SC_FORBIDDEN;
    public static int STATUS_CODE_NOT_FOUND = HttpStatus.SC_NOT_FOUND;
    public static int STATUS_CODE_INTERNAL_ERROR = HttpStatus.SC_INTERNAL_SERVER_ERROR;
    public static int STATUS_CODE_SERVICE_UNAVAILABLE = HttpStatus.SC_SERVICE_UNAVAILABLE;
 
    /**
     * Six-digit values lie outside the three-digit HTTP status range, so they never equal any
     * standard code above.
     */
    public static int STATUS_CODE_VERIFY_CODE_LIMITED = 400000;
    public static int STATUS_CODE_FOLLOW_LIMITED = 401000;
    public static int STATUS_CODE_MOBILE_ALREADY_BINDED = 400002;
    
    public static int STATUS_CODE_MOBILE_NOT_BINDED = 404000;
    
    //某个实体不存在
    public static int STATUS_CODE_NOT_EXIST = 400001;
}
