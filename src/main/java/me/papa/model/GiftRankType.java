/*
 * Lists the gift ranking variants, sent or received over a daily, weekly, monthly or all-time
 * span, each carrying the relative path string that getValue returns.
 */
package me.papa.model;

public enum GiftRankType {

  SEND_DAILY("gift/user/rank/send/daily"), SEND_WEEKLY("gift/user/rank/send/weekly"), SEND_MONTHLY(
      "gift/user/rank/send/monthly"), RECEIVE_DAILY("gift/user/rank/receive/daily"), RECEIVE_WEEKLY(
      "gift/user/rank/receive/weekly"), RECEIVE_MONTHLY("gift/user/rank/receive/monthly"), RECEIVE_ALLTIME(
      "gift/user/rank/receive/alltime"), SEND_ALLTIME("gift/user/rank/send/alltime");

  private String value;

  private GiftRankType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
