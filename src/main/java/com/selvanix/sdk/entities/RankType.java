package com.selvanix.sdk.entities;

/**
 * Renaming a constant changes the string that name() returns and that valueOf() accepts.
 */
public enum RankType {
	music_all,
	// 热门欧美新歌
	music_oumei,
	music_ri,
	music_han,
	//华语
	music_huayu,
	// 新歌榜
	newmusic_all,
	// 新歌欧美榜
	newmusic_oumei,
	newmusic_ri,
	newmusic_han,
	// 新歌华语榜
	newmusic_huayu,
	// hito流行音乐質感榜
	hito,
	// 劲歌流行榜
	jingge,
	// uk榜
	uk,
	// 美国榜
	billboard,
	// 日本榜
	oricon,
	// 韩国榜
	mnet,
	//原创专区
	music_original,
	//电台demo
	music_demo,

}
