/*
 * Maps each command constant to a fixed integer code, 10 or 11, which getValue returns.
 */
package me.papa.live.mode;

public enum LiveCommand {
  JOIN_ROOM(10), CHAT_TO_ROOM(11);

  private final int value;

  private LiveCommand(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }

}
