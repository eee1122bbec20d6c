/*
 * Holds a single flag for the tag subscription guide, false until set; no JSON parsing here.
 */
package me.papa.model;

public class GuideInfo {

  private boolean needTagSubscribeGuide;

  public boolean isNeedTagSubscribeGuide() {
    return needTagSubscribeGuide;
  }

  public void setNeedTagSubscribeGuide(boolean needTagSubscribeGuide) {
    this.needTagSubscribeGuide = needTagSubscribeGuide;
  }
}
