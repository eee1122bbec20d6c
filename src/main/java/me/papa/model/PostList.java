/*
 * ArrayList of PostInfo with a default constructor and one that presizes the capacity.
 */
package me.papa.model;

import java.util.ArrayList;

public class PostList extends ArrayList<PostInfo> {
	private static final long serialVersionUID = -3097706703472200771L;
	
	public PostList() {
		super();
	}
	
	public PostList(int capacity) {
		super(capacity);
	}

}
