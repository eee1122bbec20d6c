/*
 * A compound view that inflates layout_icon_text into itself and drives three of its children: an
 * icon image, a text label and a separator. The XML constructors read the PaIconText styled
 * attributes. Text colour, text and size are applied as each attribute is met, and the icon is
 * applied once after all of them are read. setIcon picks what the image shows from an integer mode
 * matching IconMode's values. A null drawable falls back to a built-in resource chosen by
 * whiteStyle, which is read only when setIcon runs.
 */
package me.papa.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.papa.R;

public class PaIconText extends LinearLayout {
    
    /**
     * The values match the integer cases in setIcon, so callers pass getValue() because setIcon
     * takes an int, not the enum.
     */
    public static enum IconMode {
        DISABLE(0),
        PLAY_COUNT(1),
        POST_COUNT(2),
        USER_COUNT(3),
        FAVOR_COUNT(4),
        COMMENT_COUNT(5),
        SHARE(6),
        DOWNLOAD(7);
        
        private IconMode(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
        
        private int value;
    }

    /**
     * Only inflates the children, so no text, icon mode or separator is applied until the setters
     * are called.
     */
    public PaIconText(Context context) {
        super(context);

        initViews(context);
    }

    public PaIconText(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        applyAttributes(context, attrs);
    }

    public PaIconText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }
    
    /**
     * Inflating with this as root attaches the layout's children to this view, so the returned
     * view is this and findViewById searches the new children. Every other method uses these
     * fields, so each constructor runs this first.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_icon_text, this);
        this.imageView = (ImageView)view.findViewById(R.id.icon);
        this.textView = (TextView)view.findViewById(R.id.text);
        this.separator = view.findViewById(R.id.seperator);
    }
    
    private void applyAttributes(Context context, AttributeSet attrs) {
        // Must come before reading attributes so that textView exists when colour, text and size
        // are applied.
        initViews(context);        
        
        TypedArray ta =
            context.obtainStyledAttributes(attrs, R.styleable.PaIconText);
        if (ta != null) {
            ColorStateList textColor = null;
            String text = null;
            // -1 marks that no iconMode attribute was given; setIcon is then skipped and the image
            // keeps its inflated state.
            int iconMode = -1;
            boolean hasSeparator = false;
            float textSize = 0;
            Drawable icon = null;
            // getIndexCount and getIndex visit only the attributes actually present, so anything
            // absent keeps its initial value above.
            for (int i=0; i<ta.getIndexCount(); i++) {
                int attr = ta.getIndex(i);
                // Attribute indices within R.styleable.PaIconText
                switch(attr) {
                case 0:
                    textColor = ta.getColorStateList(attr);
                    if (this.textView != null) {
                        this.textView.setTextColor(textColor);
                    }
                    break;
               
                case 1:
                    text = ta.getString(1);
                    if (!TextUtils.isEmpty(text)) {
                        this.textView.setText(text);
                    }
                    break;
                    
                case 2:
                    icon = ta.getDrawable(attr);
                    break;
                    
                case 3:
                    // getDimension already returns pixels, hence COMPLEX_UNIT_PX; a result of 0 is
                    // treated as unset and the layout's size is kept.
                    textSize = ta.getDimension(3, 0.0F);
                    if (textSize != 0.0F) {
                        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                    break;
                    
                case 4:
                    iconMode = ta.getInt(4, -1);
                    break;
                    
                case 5:
                    hasSeparator = ta.getBoolean(5, false);
                    break;
                }
            }
            // Done after the loop so the drawable and separator flag are used whatever order the
            // attributes arrive in. whiteStyle is still false during construction, so a null icon
            // gets the non-white resource, e.g. icon_play_gray for mode 1.
            if ((-1) != iconMode) {
                this.setIcon(icon, iconMode, hasSeparator);
            }
        }
        ta.recycle();
    }
    
    public boolean isWhiteStyle() {
        return whiteStyle;
    }

    public void setIcon(int iconMode, boolean hasSeparator) {
        this.setIcon(null, iconMode, hasSeparator);
    }

    /**
     * The image is made visible first and only mode 0 hides it again, so a call with any other
     * mode undoes an earlier hide. The separator follows hasSeparator for every mode. A mode
     * outside 0–7 leaves the previous drawable showing. For example, mode 4 with a null icon and
     * whiteStyle true shows icon_like_white.
     */
    public void setIcon(Drawable icon, int iconMode, boolean hasSeparator) {
        this.imageView.setVisibility(View.VISIBLE);
        this.separator.setVisibility(hasSeparator ? View.VISIBLE : View.GONE);
        
        switch(iconMode) {
        case 0:
            this.imageView.setVisibility(View.GONE);
            break;
            
        case 1:
            if (null == icon) {
                int res = isWhiteStyle() ? R.drawable.icon_play_white : R.drawable.icon_play_gray;
                this.imageView.setImageResource(res);
            } else {
                this.imageView.setImageDrawable(icon);
            }
            break;
            
        case 2:
            if (null == icon) {
                int res = isWhiteStyle() ? R.drawable.icon_channel_post : R.drawable.icon_channel_post;
                this.imageView.setImageResource(res);
            } else {
                this.imageView.setImageDrawable(icon);
            }
            break;
        
        case 3:
            if (null == icon) {
                int res = isWhiteStyle() ? R.drawable.icon_user_white : R.drawable.icon_user_gray;
                this.imageView.setImageResource(res);
            } else {
                this.imageView.setImageDrawable(icon);
            }
            break;
            
        case 4:
            if (null == icon) {
                int res = isWhiteStyle() ? R.drawable.icon_like_white : R.drawable.icon_like_gray;
                this.imageView.setImageResource(res);
            } else {
                this.imageView.setImageDrawable(icon);
            }
            break;
            
        case 5:
            if (null == icon) {
                int res = isWhiteStyle() ? R.drawable.icon_comment_white : R.drawable.icon_comment_gray;
                this.imageView.setImageResource(res);
            } else {
                this.imageView.setImageDrawable(icon);
            }
            break;
            
        case 6:
            if (null == icon) {
                int res = isWhiteStyle() ? R.drawable.icon_share_white : R.drawable.icon_share_gray;
                this.imageView.setImageResource(res);
            } else {
                this.imageView.setImageDrawable(icon);
            }
            break;
            
        case 7:
            if (null == icon) {
                int res = isWhiteStyle() ? R.drawable.offline_white : R.drawable.offline_gray;
                this.imageView.setImageResource(res);
            } else {
                this.imageView.setImageDrawable(icon);
            }
            break;
        }
    }

    public void setText(int strId) {
        this.textView.setText(strId);
    }
    
    public void setText(String str) {
        this.textView.setText(str);
    }
    
    /**
     * Only stored: the icon already shown does not change until setIcon is called again.
     */
    public void setWhiteStyle(boolean white) {
        this.whiteStyle = white;
    }
    
    private ImageView imageView;
    private TextView textView;
    private View separator;
    private boolean whiteStyle;
}
