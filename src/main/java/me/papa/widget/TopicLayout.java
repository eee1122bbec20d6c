/*
 * Edits a list of topic tags shown as a wrapping row of chips followed by a single-line text
 * field. The field always stays the last child, because init adds it first and addTag inserts each
 * chip just before it. Pressing Enter normalizes the field's text, skips duplicates, asks the
 * listener through onTagAdded, and creates a chip only if the listener accepts it. With an empty
 * field, one delete highlights the last chip and a second delete removes it. Touching a chip
 * toggles a shared highlight held in selectedIndex and selectedView; typing, touching the field or
 * touching empty space clears it.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.papa.R;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.StringUtils;

public class TopicLayout extends ViewGroup {
    private String hint;
    private Context context;

    /**
     * Called from the text watcher, the key handler and the chip touch handler without a null
     * check, so it must be set through setOnTopicSelectedListener before the user types or touches
     * a chip.
     */
    OnTopicChangedListener listener;
    /**
     * The highlighted chip, kept in step with selectedIndex, which holds its child position;
     * clearSelection, chip touch-up and delete reset both together.
     */
    TextView selectedView;
    // -1 while no tag is selected
    int selectedIndex;
    EditText editor;

    /**
     * Width cap for chips and the field, 0 until setEditorMaxWidth sets it; chips created while it
     * is 0 get no limit.
     */
    private int maxTagWidth;

    /**
     * Strips every run of whitespace and every '#', so "# my tag" becomes "mytag" and " # "
     * becomes empty; callers treat an empty result as nothing to add.
     */
    private static String normalizeTopic(final String text) {
        final Pattern pattern = Pattern.compile("(\\s+)|(#)");
        final Matcher matcher = pattern.matcher(text);

        return matcher.replaceAll("");
    }

    private void init(final Context context) {
        this.context = context;
        this.selectedIndex = -1;
        this.editor = new EditText(this.context);
        this.editor.setSingleLine(true);
        this.editor.setPadding(0, 0, 0, 0);
        this.editor.setTextSize(16.0f);
        this.editor.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.editor.setBackgroundResource(R.drawable.topic_editor);
        this.editor.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

            @Override
            public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Any edit drops the chip highlight, so the next delete key works on the text
                // again instead of removing a chip.
                TopicLayout.this.clearSelection();
            }

            @Override
            public final void afterTextChanged(final Editable s) {
                // Runs after every change, including the setText(null) calls in the key handler,
                // so the listener must already be set.
                TopicLayout.this.listener.onEditorChanged();
            }
        });
        this.editor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_DEL: {
                            // With no chip highlighted and text present, returning false lets the
                            // field delete a character; otherwise the key goes to onKeyDown, which
                            // highlights or removes a chip.
                            if(TopicLayout.this.selectedIndex == -1 && !TextUtils.isEmpty(TopicLayout.this.editor.getText())) {
                                return false;
                            }

                            TopicLayout.this.onKeyDown(keyCode, event);
                            return true;
                        }
                        case KeyEvent.KEYCODE_ENTER: {
                            String topic = TopicLayout.this.editor.getText().toString();

                            // An empty field is consumed without side effects; text that
                            // normalizes to empty, such as "##", is cleared instead.
                            if(TextUtils.isEmpty(topic)) {
                                return true;
                            }

                            topic = TopicLayout.normalizeTopic(topic);

                            if(TextUtils.isEmpty(topic)) {
                                TopicLayout.this.editor.setText(null);
                                return true;
                            }

                            boolean dupicated = false;
                            // Stops before the last child, which is the field itself; the
                            // comparison is exact after normalization, so typing "my tag" matches
                            // an existing "mytag" chip.
                            for(int i = 0; i < TopicLayout.this.getChildCount() - 1; ++i) {
                                final View view = TopicLayout.this.getChildAt(i);
                                if(view instanceof TextView && StringUtils.equals(((TextView)TopicLayout.this.getChildAt(i)).getText().toString(), topic)) {
                                    dupicated = true;
                                    break;
                                }
                            }

                            if(!dupicated) {
                                // The listener can veto the tag; on false the text stays in the
                                // field and no chip is made.
                                final boolean result = TopicLayout.this.listener.onTagAdded(topic);
                                if(result) {
                                    TopicLayout.this.editor.setText(null);
                                    TopicLayout.this.editor.setHint(null);

                                    TopicLayout.this.addTag(topic);
                                }
                            } else {
                                // A duplicate is simply cleared from the field, without any
                                // listener call.
                                TopicLayout.this.editor.setText(null);
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        this.editor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(final View v, final MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Touching the field ends any chip highlight; returning false lets the field
                    // still handle the touch itself.
                    TopicLayout.this.clearSelection();
                }
                return false;
            }
        });
        this.addView(this.editor);
        this.editor.requestFocus();
    }

    /**
     * Bulk add without listener calls or duplicate checks; the hint is hidden because chips now
     * exist, and a null or empty list changes nothing.
     */
    public final void addTags(final List<String> tags) {
        if(CollectionUtils.isEmpty(tags)) {
            return;
        }

        this.editor.setHint(null);

        for(final String tag : tags) {
            this.addTag(tag);
        }
    }

    /**
     * Builds one chip and inserts it at getChildCount() - 1, taken before insertion, which is just
     * before the field; with only the field present (count 1) the chip goes to position 0.
     */
    final void addTag(final String text) {
        final int index = this.getChildCount();
        final TextView view = new TextView(this.context);
        view.setText(text);
        view.setFocusable(false);
        view.setSingleLine(true);
        view.setTextSize(16.0f);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        view.setBackgroundResource(R.drawable.topic);
        if(this.maxTagWidth > 0) {
            view.setMaxWidth(this.maxTagWidth);
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            // The selectedIndex seen at this chip's last ACTION_DOWN, or -2 outside a press; it
            // lets ACTION_UP tell a tap on an already highlighted chip from a first tap.
            private int savedIndex = -2;

            @Override
            public final boolean onTouch(final View v, final MotionEvent event) {
                // Recomputed on every event because removing earlier chips shifts positions; index
                // - 1 is the chip's child position.
                final int index = TopicLayout.this.indexOfChild(view) + 1;
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        savedIndex = TopicLayout.this.selectedIndex;
                        // When nothing is highlighted, this chip is highlighted, the field's
                        // cursor is hidden and onEditorReset fires. When another chip was
                        // highlighted, the highlight just moves here without that notification.
                        if(savedIndex == -1) {
                            TopicLayout.this.selectedIndex = index - 1;
                            TopicLayout.this.selectedView = view;

                            TopicLayout.this.selectedView.setTextColor(Color.WHITE);
                            TopicLayout.this.selectedView.setBackgroundResource(R.drawable.topic_touch);
                            TopicLayout.this.listener.onEditorReset();
                            TopicLayout.this.editor.setCursorVisible(false);
                        } else {
                            if(savedIndex != index - 1) {
                                if(TopicLayout.this.selectedView != null) {
                                    TopicLayout.this.selectedView.setTextColor(Color.BLACK);
                                    TopicLayout.this.selectedView.setBackgroundResource(R.drawable.topic);
                                }
                                TopicLayout.this.selectedIndex = index - 1;
                                TopicLayout.this.selectedView = view;

                                TopicLayout.this.selectedView.setTextColor(Color.WHITE);
                                TopicLayout.this.selectedView.setBackgroundResource(R.drawable.topic_touch);
                                TopicLayout.this.editor.setCursorVisible(false);
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        TopicLayout.this.clearSelection();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Only a press that began on the chip that was already highlighted clears
                        // it, so taps toggle a chip: the first tap highlights it and the second
                        // clears it.
                        if(savedIndex == index - 1) {
                            if(TopicLayout.this.selectedView != null) {
                                TopicLayout.this.selectedView.setTextColor(Color.BLACK);
                                TopicLayout.this.selectedView.setBackgroundResource(R.drawable.topic);
                            }
                            TopicLayout.this.selectedIndex = -1;
                            TopicLayout.this.selectedView = null;
                            TopicLayout.this.editor.setCursorVisible(true);
                        }
                        savedIndex = -2;
                        break;
                    }
                }
                // Consumes every event, so the layout's own onTouchEvent, which would reset the
                // editor, never sees chip touches.
                return true;
            }
        });
        this.addView(view, index - 1);
    }

    /**
     * Undoes any chip highlight, then refocuses the field and shows its cursor even when nothing
     * was highlighted.
     */
    final void clearSelection() {
        if(this.selectedIndex != -1) {
            if(this.selectedView != null) {
                this.selectedView.setTextColor(Color.BLACK);
                this.selectedView.setBackgroundResource(R.drawable.topic);
            }
            this.selectedView = null;
            this.selectedIndex = -1;
        }

        if(this.editor != null) {
            this.editor.requestFocus();
            this.editor.setCursorVisible(true);
        }
    }

    /**
     * Unlike clearSelection, this also notifies the listener, and it tolerates an unset listener.
     */
    public final void resetEditor() {
        this.clearSelection();

        if(this.listener != null) {
            this.listener.onEditorReset();
        }
    }

    public final boolean hasText() {
        return this.editor != null && this.editor.length() > 0;
    }

    /**
     * Makes the field focusable again in both touch and non-touch mode before requesting focus,
     * then notifies the listener.
     */
    public final void focusEditor() {
        if(this.editor != null) {
            this.editor.setFocusable(true);
            this.editor.setFocusableInTouchMode(true);
            this.editor.requestFocus();
            this.editor.setCursorVisible(true);
        }

        if(this.listener != null) {
            this.listener.onEditorReset();
        }
    }

    /**
     * Pending field text in the form Enter would add, e.g. " a#b " gives "ab"; it is not checked
     * for duplicates.
     */
    public String getNormalText() {
        return TopicLayout.normalizeTopic(this.editor.getText().toString());
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = false;

        switch(keyCode) {
            case KeyEvent.KEYCODE_DEL: {
                // Second delete: removes the highlighted chip, passing its child position to
                // onTagRemoved before removal, and restores the hint once only the field is left.
                if(this.selectedIndex != -1) {
                    if(this.selectedIndex != -1 && this.selectedView != null) {
                        this.selectedView.getText().toString();
                        this.listener.onTagRemoved(this.selectedIndex);
                        this.removeView(this.selectedView);
                    }
                    if(this.getChildCount() == 1) {
                        this.editor.setHint(this.hint);
                    }
                    this.editor.setCursorVisible(true);

                    this.selectedView = null;
                    this.selectedIndex = -1;
                    result = true;
                    break;
                }
                // First delete with an empty field highlights the last chip, at getChildCount() -
                // 2 because the field is last; with 3 children that is position 1.
                if(this.getChildCount() > 1) {
                    this.selectedIndex = this.getChildCount() - 2;
                    this.selectedView = (TextView)this.getChildAt(this.selectedIndex);
                    this.selectedView.setTextColor(Color.WHITE);
                    this.selectedView.setBackgroundResource(R.drawable.topic_touch);
                    this.editor.setCursorVisible(false);
                    result = true;
                    break;
                }
            }
            // Reached by other keys, and by DEL when nothing is highlighted and only the field
            // remains.
            default: {
                result = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return result;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, int b) {
        // Places each child with a 13-pixel gap on its left and wraps when its right edge would
        // pass the width r - l; row tops step by the current child's height plus 15. With width
        // 300 and three children 100 wide and 40 high, the first two sit at x 13-113 and 126-226
        // on row 0 (top 15), and the third wraps to x 13-113 at top 70.
        int parentLeft = 0;
        int row = 0;

        for(int i = 0; i < this.getChildCount(); ++i) {
            final View child = this.getChildAt(i);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            parentLeft = parentLeft + childWidth + 13;
            int childTop = (childHeight + 15) * row + 15;

            if(parentLeft > r - l) {
                row++;
                parentLeft = childWidth + 13;
                childTop = (childHeight + 15) * row + 15;
            }

            child.layout(parentLeft - childWidth, childTop, parentLeft, childTop + childHeight);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int count = this.getChildCount();

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int parentLeft = this.getPaddingLeft();
        int childHeight = 0;
        int parentTop = this.getPaddingTop();
        int row = 0;

        for(int i = 0; i < count; ++i) {
            final View child = this.getChildAt(i);
            child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            final int childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();

            parentLeft = parentLeft + childWidth + 13;
            parentTop = row * (childHeight + 15) + 15;

            if(parentLeft > width) {
                parentLeft = this.getPaddingLeft() + (childWidth + 13);
                parentTop = ++row * (childHeight + 15) + 15;
            }
        }

        // Content height is the last row's top plus the child height plus 15; two 40-pixel rows
        // give 70 + 40 + 15 = 125, which the later -15 trims to 110 before top padding is added.
        if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = parentTop + childHeight + 15;
        } else if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            if(parentTop + childHeight + 15 < height) {
                height = parentTop + childHeight + 15;
            }
        }

        // The field is a child from init onward, so this subtraction applies even when no chips
        // exist.
        if(count > 0) {
            height -= 15;
        }

        Log.d("TagsLayout", "onMeasure() finish: width = " + width + " height = " + height);

        this.setMeasuredDimension(width, height + this.getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A press on empty space clears the highlight and notifies the listener; presses on chips
        // never arrive here because chips consume their own touches.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            this.resetEditor();
        }

        return super.onTouchEvent(event);
    }

    /**
     * The hint is shown only while no chips exist; onKeyDown brings it back after the last chip is
     * deleted.
     */
    public void setEditorHint(final String hint) {
        this.hint = hint;

        if(this.getChildCount() <= 1) {
            this.editor.setHint(this.hint);
        }
    }

    /**
     * Values of 26 or less are ignored. Otherwise the cap is maxWidth - 26, applied to the field
     * now and to chips created afterwards, but not to chips already shown.
     */
    public void setEditorMaxWidth(final int maxWidth) {
        if(this.editor != null && maxWidth > 26) {
            this.maxTagWidth = maxWidth - 26;
            this.editor.setMaxWidth(this.maxTagWidth);
        }
    }

    public void setOnTopicSelectedListener(final OnTopicChangedListener listener) {
        this.listener = listener;
    }

    public TopicLayout(final Context context) {
        super(context);
        this.init(context);
    }

    public TopicLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public TopicLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    /**
     * Callbacks to the owner. onTagAdded may reject a new tag, and onTagRemoved gets the removed
     * chip's child position. onEditorReset fires from resetEditor, from focusEditor and when a
     * chip becomes highlighted from none. onEditorChanged fires after each text edit.
     */
    public interface OnTopicChangedListener {
        void onTagRemoved(int index);
        boolean onTagAdded(String tag);
        void onEditorReset();
        void onEditorChanged();
    }
}
