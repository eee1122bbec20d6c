package me.papa.model;

import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;

/**
 * Holds one BaseListResponse, which stays null until set, or, for the lists that cache only
 * their page, one LooseListResponse.
 */
public class DiskCacheResult<T> {
  private BaseListResponse<T> baseListResponse;
  private LooseListResponse<T> looseListResponse;

  public BaseListResponse<T> getBaseListResponse()
  {
    return this.baseListResponse;
  }

  public void setBaseListResponse(BaseListResponse<T> baseListResponse)
  {
    this.baseListResponse = baseListResponse;
  }

  public LooseListResponse<T> getLooseListResponse()
  {
    return this.looseListResponse;
  }

  public void setLooseListResponse(LooseListResponse<T> looseListResponse)
  {
    this.looseListResponse = looseListResponse;
  }
}
