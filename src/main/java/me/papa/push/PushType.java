package me.papa.push;

public enum PushType {
	Like("Like"),
	Comment("Comment"),
	At("At"),
	Show("Show"),
	FollowSuggest("FollowSuggest"),
	Recommend("Recommend"),
	Timeline("Timeline"),
	Tag("Tag"),
	Following("Following"),
	PrivateMessage("PrivateMessage"),
	GotoPage("GotoPage"),
	ClearCache("ClearCache"),
	LoadUrl("LoadUrl"),
	Alert("Alert"),
	PushTypeLike("Like"),
	PushTypeAt("At"),
	PushTypeComment("Comment"),
	PushTypeFollowing("Following"),
	PushTypeFollowSuggest("FollowSuggest");

	/**
	 * Fixed ids 1001 to 1011, one per push kind. ClearCache and LoadUrl have no id here.
	 */
	public static final int PUSH_ID_LIKE = 1001;
	public static final int PUSH_ID_COMMENT = 1002;
	public static final int PUSH_ID_RECOMMEND = 1003;
	public static final int PUSH_ID_FOLLOW = 1004;
	public static final int PUSH_ID_AT = 1005;
	public static final int PUSH_ID_SUGGEST = 1006;
	public static final int PUSH_ID_PRIVATE = 1007;
	public static final int PUSH_ID_TIMELINE = 1008;
	public static final int PUSH_ID_SHOW = 1009;
	public static final int PUSH_ID_TAG = 1010;
	public static final int PUSH_ID_GO_TO_PAGE = 1011;

	/**
	 * The string value equals the constant's name, except that each PushType-prefixed constant
	 * carries the value of its plain twin (PushTypeLike is "Like"), the key its setting is kept under.
	 */
	private String value;

	private PushType(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
