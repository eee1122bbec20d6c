/*
 * Holds one page of a cursor-paged list: the items, the cursor for the next page and a more-pages
 * flag, all filled in by parsers through the setters.
 */
package me.papa.model;

import java.io.Serializable;
import java.util.List;

public class LooseListResponse<T> implements Serializable {

	private static final long serialVersionUID = 6764211085156147771L;

	private List<T> list;
	
	private String nextCursorId;
	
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
