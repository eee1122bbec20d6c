/*
 * Holds an error string and a description string; the description is read and written through
 * getError_description and setError_description.
 */
package me.papa.model;

public class HttpError {

  private String error;

  private String errorDescription;

  public String getError() {
    return error;
  }

  public String getError_description() {
    return errorDescription;
  }

  public void setError(String error) {
    this.error = error;
  }

  public void setError_description(String errorDescription) {
    this.errorDescription = errorDescription;
  }
}
