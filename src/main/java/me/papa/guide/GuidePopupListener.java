/*
 * Callback contract for checking, showing and dismissing guide popups identified by string keys.
 */
package me.papa.guide;

public interface GuidePopupListener {
    boolean isNeedShowPopup(String guideKey);
    void dismissPopup(String guideKey);
    void showGuidePopup();
}
