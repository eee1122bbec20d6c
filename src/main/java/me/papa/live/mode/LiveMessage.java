/*
 * Immutable pair of an integer command code and a string payload; both fields are final and set
 * only in the constructor, and toString prints both.
 */
package me.papa.live.mode;

public class LiveMessage {

  private final int command;

  private final String payload;

  public LiveMessage(int command, String payload) {
    this.command = command;
    this.payload = payload;
  }

  public int getCommand() {
    return command;
  }

  public String getPayload() {
    return payload;
  }

  @Override
  public String toString() {
    return "LiveMessage [command=" + command + ", payload=" + payload + "]";
  }

}
