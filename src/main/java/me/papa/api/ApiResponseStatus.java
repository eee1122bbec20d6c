/*
 * Four API response states, each tied to a fixed int code from 0 to 3 that getValue returns.
 */
package me.papa.api;

public enum ApiResponseStatus {
  ApiResponseStatusLoading(0), ApiResponseStatusOk(1), ApiResponseStatusObjectNotFound(2), ApiResponseStatusError(3);

  private int value;
  private ApiResponseStatus(int _value){
    value = _value;
  }
  
  public final int getValue(){
    return value;
  }
}
