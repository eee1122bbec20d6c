/*
 * A TextView styled as a favor button with 13 sp centered text, a white action background and a
 * left icon that setFavorButtonStyle switches between the normal and selected drawables.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import me.papa.R;
import me.papa.utils.ViewUtils;

public class FavorButton extends TextView {

    /**
     * Read once from dimensions so every style change applies the same horizontal insets.
     */
    private int leftPadding;
    private int rightPadding;

    public FavorButton(Context context) {
        super(context);
        initView(context);
    }

    public FavorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FavorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);

        leftPadding = ViewUtils.getDimenPx(R.dimen.normal_middle_margin);
        rightPadding = ViewUtils.getDimenPx(R.dimen.normal_margin);
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.timeline_favor_normal, 0, 0, 0);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.action_button_white);
        setPadding(leftPadding, 0, rightPadding, 0);
    }

    /**
     * Sets the icon gap, then picks the icon by state; padding is applied again in both branches,
     * so the insets stay the same after the icon changes.
     */
    public void setFavorButtonStyle(boolean isFavored) {
        setCompoundDrawablePadding(ViewUtils.getDimenPx(R.dimen.feed_icon_padding));
        if (isFavored) {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.timeline_favor_selected, 0, 0, 0);
            setPadding(leftPadding, 0, rightPadding, 0);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.timeline_favor_normal, 0, 0, 0);
            setPadding(leftPadding, 0, rightPadding, 0);
        }
    }
}
