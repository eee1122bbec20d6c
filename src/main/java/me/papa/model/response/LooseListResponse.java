/*
 * Holds one page of a cursor-paged list: the items, the cursor for fetching the next page, and
 * whether more pages exist. It is Serializable so that holders such as InviteInternalListResponse
 * can be serialized along with it.
 */
package me.papa.model.response;

import java.io.Serializable;
import java.util.List;

public class LooseListResponse<T> implements Serializable{
	private static final long serialVersionUID = 6764211085156147771L;
	private String nextCursorId;
	private List<T> list;
	
	/**
	 * Defaults to false when a response omits "hasMore".
	 */
	private boolean hasMore;
	public boolean getHasMore() {
		return hasMore;
	}
	
	
	public List<T> getList() {
		return list;
	}

	public String getNextCursorId() {
		return nextCursorId;
	}
	
	
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
	public void setList(List<T> list) {
		this.list = list;
	}
	
	public void setNextCursorId(String nextCursorId) {
		this.nextCursorId = nextCursorId;
	}

}
