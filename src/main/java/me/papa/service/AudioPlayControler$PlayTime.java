package me.papa.service;

/**
 * 播放定时类型
 */
public enum AudioPlayControler$PlayTime {
    /**
     * The default, and the value resetPlayTime restores.
     */
    PLAYER_TIMER_SHUTDOWN, // 播放定时关闭
    PLAYER_TIMER_FIVE_MINITES, // 5分钟
    PLAYER_TIMER_TEN_MINITES, // 10分钟
    PLAYER_TIMER_FIFTEEN_MINITES, // 15分钟
    PLAYER_TIMER_THIRTY_MINITES, // 30分钟
    PLAYER_TIMER_FORTYFIVE_MINITES, // 45分钟
    PLAYER_TIMER_ONE_HOUR, // 1小时
    PLAYER_TIMER_UNTIL_OVER; // 播放完成
}
