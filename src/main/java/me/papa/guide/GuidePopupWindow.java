/*
 * Wraps an Android PopupWindow that shows a short guide hint with a given text and background. The
 * constructor inflates the layout, configures a non-focusable window, and measures the text, so
 * callers can read its size before choosing where to show it. Any touch release on the window
 * dismisses it. Every dismissal writes the guide key to Preferences. The show methods delegate to
 * the wrapped window and then call update().
 */
package me.papa.guide;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import me.papa.Preferences;
import me.papa.R;
import me.papa.utils.ViewUtils;

public class GuidePopupWindow {
    private Context context;
    private PopupWindow popupWindow;
    private ViewGroup popupLayout;
    private TextView contentView;

    //for transferring condition to preference
    private String guideKey;

    /**
     * Padded size of the measured text, filled in by the constructor; both stay 0 only if
     * measuring yields nothing.
     */
    private int height = 0;
    private int width = 0;

    public GuidePopupWindow(Context ctx, String guideKey, int strId, int bgId) {
        this.guideKey = guideKey;
        this.context = ctx;

        LayoutInflater inf = LayoutInflater.from(this.context);
        View v = inf.inflate(R.layout.guide_popup_window, null);

        this.popupLayout = (ViewGroup) v.findViewById(R.id.guide_popup_layout);
        this.popupLayout.setBackgroundResource(bgId);

        this.contentView = (TextView) this.popupLayout.findViewById(R.id.guide_popup_content);
        this.contentView.setText(strId);
        this.contentView.setTextSize(13);

        // At this point in the constructor the field is still null, so a new PopupWindow is always
        // created here.
        if(this.popupWindow == null) {
            this.popupWindow = new PopupWindow(this.context);
        }

        this.popupWindow.setContentView(popupLayout);
        this.popupWindow.setAnimationStyle(R.style.PopupAnimation);
        this.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setFocusable(false);
        this.popupWindow.setOutsideTouchable(false);
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // An ACTION_UP anywhere on the window dismisses it and consumes the event; every other
        // action returns false so normal touch handling goes on.
        this.popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on each dismissal, whether it comes from dismiss() or from the touch
                // interceptor, so the key is written either way.
                Preferences.getInstance().putGuideKey(guideKey, false, true);
            }
        });

        // UNSPECIFIED lets the text take its natural size; the margins are then added, e.g. a
        // 200x40 px text with margins of 8 and 16 px gives height 48 and width 216.
        this.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        this.height = this.contentView.getMeasuredHeight() + ViewUtils.getDimenPx(R.dimen.normal_small_margin);
        this.width = this.contentView.getMeasuredWidth() + ViewUtils.getDimenPx(R.dimen.normal_large_margin);
    }

    /**
     * Does nothing when no window exists; the dismiss listener above fires through this path too.
     */
    public void dismiss() {
        if(this.popupWindow != null) this.popupWindow.dismiss();
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public boolean isShowing() {
        return this.popupWindow != null ? this.popupWindow.isShowing() : false;
    }

    public void showAsDropDown(View v) {
        if(this.popupWindow != null) {
            this.popupWindow.showAsDropDown(v);
            this.popupWindow.update();
        }
    }

    /**
     * xoff and yoff shift the popup from its default spot below the anchor, in pixels.
     */
    public void showAsDropDown(View v, int xoff, int yoff) {
        if(this.popupWindow != null) {
            this.popupWindow.showAsDropDown(v, xoff, yoff);
            this.popupWindow.update();
        }
    }

    /**
     * x and y are offsets applied relative to the gravity within the parent's window.
     */
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if(this.popupWindow != null) {
            this.popupWindow.showAtLocation(parent, gravity, x, y);
            this.popupWindow.update();
        }
    }
}
