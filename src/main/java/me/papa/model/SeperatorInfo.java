/*
 * Describes a list separator with a title, a subtitle and its kind, either hot topics or history.
 */
package me.papa.model;

import lombok.Getter;
import lombok.Setter;

public class SeperatorInfo {
	public enum Type {
		HotTopic, History
	}

	@Getter
	@Setter
	private String title;
	@Getter
	@Setter
	private String subTitle;
	@Getter
	@Setter
	private Type type;

}
