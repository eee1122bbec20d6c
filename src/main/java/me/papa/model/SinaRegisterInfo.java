/*
 * Carries a name, large avatar and description used when registering through a Sina account.
 */
package me.papa.model;

import lombok.Getter;
import lombok.Setter;

public class SinaRegisterInfo {
	/** 名字 */
	@Setter
	@Getter
	private String name;
	/** 大头像 */
	@Setter
	@Getter
	private String avatar_large;
	/** 描述 */
	@Setter
	@Getter
	private String description;
}
