/*
 * Holds one list row of up to a few items, plus gap and separator flags and an int type chosen by
 * the caller.
 */
package me.papa.model;

import java.util.ArrayList;
import java.util.List;

public class RowInfo<T> {

	private List<T> list;

	private boolean gap;// 分隔

	private boolean separator;

	private int type;

	/**
	 * The default capacity is 2, which only sizes the backing list and does not limit add.
	 */
	public RowInfo(){
		list = new ArrayList<T>(2);
	}

	public RowInfo(int maxSize){
		list = new ArrayList<T>(maxSize);
	}

	public RowInfo(int maxSize,int type){
		list = new ArrayList<T>(maxSize);
		this.type = type;
	}

	public void add(T t){
		list.add(t);
	}

	public List<T> getList() {
		return list;
	}

	public int getType() {
		return type;
	}

	public boolean isGap() {
		return gap;
	}

	public boolean isSeparator() {
		return separator;
	}

	public int listSize(){
		return list.size();
	}

	public void setGap(boolean gap) {
		this.gap = gap;
	}

	/**
	 * This replaces the backing list; add and listSize then work on the new list, so passing null
	 * makes them throw.
	 */
	public void setList(List<T> list) {
		this.list = list;
	}

	public void setSeparator(boolean separator) {
		this.separator = separator;
	}

	public void setType(int type) {
		this.type = type;
	}

}
