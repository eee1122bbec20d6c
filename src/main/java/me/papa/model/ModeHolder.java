/*
 * Pairs an int type tag with an untyped Object payload; readers cast the payload themselves,
 * picking the class by the tag.
 */
package me.papa.model;

/**
 * 封装型的数据模型
 */
public class ModeHolder {

	private int type;
	
	private Object object;
	
	public ModeHolder(int type, Object object) {
		setType(type);
		setObject(object);
	}
	
	public Object getObject() {
		return object;
	}
	
	public int getType() {
		return type;
	}
	
	public void setObject(Object object) {
		this.object = object;
	}
	
	public void setType(int type) {
		this.type = type;
	}
}
