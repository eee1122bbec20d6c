/*
 * Generic holder that keeps one cached BaseListResponse of type T, set and read through its
 * accessors.
 */
package me.papa.model;

import me.papa.model.response.BaseListResponse;

public class DiskCache <T> {
    private BaseListResponse<T> response;

    public BaseListResponse<T> getResponse() {
        return response;
    }

    public void setResponse(BaseListResponse<T> response) {
        this.response = response;
    }
}
