package me.papa.widget.text;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

import me.papa.model.AtInfo;
import me.papa.model.UserInfo;
import me.papa.utils.CaptionUtil;

/**
 * Caption text folded to a few lines with an ellipsis at the end; mentions in it become links to
 * the users.
 */
public class EllipsizeText extends TextView {

	private static final int MAX_LINES = 4;

	public EllipsizeText(Context context) {
		super(context);
		init();
	}

	public EllipsizeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EllipsizeText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setMaxLines(MAX_LINES);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * Shows the caption markup with its mentions as links.
	 */
	public void filterAts(FragmentActivity activity, String caption, List<UserInfo> atFriends, List<AtInfo> atTags) {
		new CaptionUtil(activity).filterAts(this, caption, atFriends, atTags);
	}
}
