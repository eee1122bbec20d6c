package me.papa.model;

/**
 * Holds one BaseListResponse, which stays null until set.
 */
public class DiskCacheResult<T> {
  private BaseListResponse<T> baseListResponse;

  public BaseListResponse<T> getBaseListResponse()
  {
    return this.baseListResponse;
  }

  public void setBaseListResponse(BaseListResponse<T> baseListResponse)
  {
    this.baseListResponse = baseListResponse;
  }
}
