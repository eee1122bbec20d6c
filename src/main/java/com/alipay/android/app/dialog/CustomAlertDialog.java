/*
 * Builds and shows a styled alert dialog with up to two buttons. The Builder gathers the title,
 * message, icon, custom view, button texts and listeners into one AlertParams object, which the
 * dialog keeps. create() turns the button listeners into Messages aimed at a main-looper
 * ButtonHandler and stores them in those params. onCreate inflates the layout and sets up the
 * views from params. A button click posts a copy of its Message and then a dismiss message to the
 * handler.
 */
package com.alipay.android.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alipay.android.app.lib.ResourceMap;

import java.lang.ref.WeakReference;

/**
 * 自定义风格的对话框
 * 
 */
public class CustomAlertDialog extends Dialog implements DialogInterface {

	/** 当前选中的条目 */
	private int selectedIndex = -1;
	/** 左边的按钮 */
	private Button leftButton;
	/** 右边的按钮 */
	private Button rightButton;
	/** 按钮的状态栏 */
	private View buttonPanel;
	/** 标题 */
	private TextView titleView;
	/** 标题分割线 */
	private ImageView dividerView;
	/** 提示内容 */
	private TextView messageView;
	/** 用户的自定义内容 */
	private FrameLayout contentContainer;
	/** 2个按钮之间的分割线 */
	private View buttonDivider;
	/** 是否大于等于3.0的版本 */
	private boolean isAtLeastHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	/** 存放该对话框的属性 */
	private AlertParams params;
	/** 对话框的引用 */
	private DialogInterface dialogInterface;
	/** 消息管理 */
	private Handler handler;

	/**
	 * Runs button callbacks and dismissal on the main thread. It holds the dialog weakly so queued
	 * messages do not keep it alive; a collected dialog reaches the listener as null.
	 */
	private static final class ButtonHandler extends Handler {

		private WeakReference<DialogInterface> dialogRef;

		public ButtonHandler(DialogInterface dialog) {
			super(Looper.getMainLooper());
			dialogRef = new WeakReference<DialogInterface>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			// The what values -1, -2 and -3 are the platform button ids and carry an
			// OnClickListener in obj; what 1 carries the dialog to dismiss.
			switch (msg.what) {
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_NEGATIVE:
				((OnClickListener) msg.obj).onClick(dialogRef.get(), msg.what);
				break;
			case 1:
				((DialogInterface) msg.obj).dismiss();
				break;
			default:
				break;
			}
		}

	}

	/** 按钮的点击事件 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the Message set by setupButtons. Null means the button had neither a
			// listener nor a message, so a click only dismisses.
			Message m = (Message) v.getTag();
			if (m == null) {
				dismiss();
			} else {
				// Sends a copy because sendToTarget hands the message to the queue, which recycles
				// it after dispatch; the tagged template must stay intact for later clicks.
				Message msg = Message.obtain(m);
				if (msg != null) {
					msg.sendToTarget();
				}
				// This is queued after the listener message, so when both target this handler the
				// listener runs before the dialog closes.
				handler.obtainMessage(1, dialogInterface).sendToTarget();
			}
		}
	};

	public CustomAlertDialog(AlertParams params) {
		// The params object is kept by reference, so later writes through setButton or the Builder
		// change what onCreate reads.
		super(params.context, ResourceMap.getStyle_alert_dialog());
		this.params = params;
		dialogInterface = this;
		handler = new ButtonHandler(dialogInterface);
	}

	/**
	 * 设置标题
	 */
	private void setupTitle() {
		// An empty or null title hides both the title and its divider line. The icon is shown only
		// with a title, as a left compound drawable.
		if (TextUtils.isEmpty(params.title)) {
			titleView.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			dividerView.setVisibility(View.VISIBLE);
			if (params.icon != null) {
				titleView.setCompoundDrawablesWithIntrinsicBounds(params.icon, null, null, null);
			}
			titleView.setText(params.title);
		}
	}

	/**
	 * 设置提示内容
	 */
	private void setupMessage() {
		// A custom view takes the message's place: the text is hidden whenever customView is set,
		// even if a message was given.
		boolean showMessage = (!TextUtils.isEmpty(params.message) && params.customView == null);
		if (showMessage) {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(params.message);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置自定义的内容
	 */
	private void setupCustomView() {
		if (null != params.customView) {
			// Clears the container first so the custom view is its only child.
			contentContainer.removeAllViews();
			contentContainer.addView(params.customView);
		}
	}

	/**
	 * 根据版本设置相应的按钮
	 * 
	 * @return 是否有按钮
	 */
	private boolean setupButtons() {
		// From API 11 (Honeycomb) the positive action goes on the right button and the negative on
		// the left; older versions use the reverse order.
		Button firstButton = isAtLeastHoneycomb ? rightButton : leftButton;
		Button secondButton = isAtLeastHoneycomb ? leftButton : rightButton;
		int buttonsCount = 0;

		if (TextUtils.isEmpty(params.positiveText)) {
			firstButton.setVisibility(View.GONE);
		} else {
			firstButton.setVisibility(View.VISIBLE);
			firstButton.setText(params.positiveText);
			firstButton.setOnClickListener(buttonClickListener);
			firstButton.setTag(params.positiveMessage);
			buttonsCount++;
		}
		if (TextUtils.isEmpty(params.negativeText)) {
			secondButton.setVisibility(View.GONE);
		} else {
			secondButton.setVisibility(View.VISIBLE);
			secondButton.setText(params.negativeText);
			secondButton.setOnClickListener(buttonClickListener);
			secondButton.setTag(params.negativeMessage);
			buttonsCount++;
		}
		// The divider shows only when both buttons are shown, and the whole panel hides when
		// neither is.
		buttonDivider.setVisibility(buttonsCount > 1 ? View.VISIBLE : View.GONE);
		buttonPanel.setVisibility(buttonsCount == 0 ? View.GONE : View.VISIBLE);

		return buttonsCount == 0 ? false : true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be looked up before the setup calls, which use them. setButton only updates
		// params, which these calls read when the dialog is first created.
		setContentView(ResourceMap.getLayout_alert_dialog());
		leftButton = (Button) findViewById(ResourceMap.getId_left_button());
		rightButton = (Button) findViewById(ResourceMap.getId_right_button());
		buttonDivider = findViewById(ResourceMap.getId_dialog_split_v());
		titleView = (TextView) findViewById(ResourceMap.getId_dialog_title());
		messageView = (TextView) findViewById(ResourceMap.getId_dialog_message());
		dividerView = (ImageView) findViewById(ResourceMap.getId_dialog_divider());
		contentContainer = (FrameLayout) findViewById(ResourceMap.getId_dialog_content_view());
		buttonPanel = findViewById(ResourceMap.getId_dialog_button_group());
		setupTitle();
		setupMessage();
		setupCustomView();
		setupButtons();
	}

	/**
	 * 设置对话框的某个按钮
	 * 
	 * @param whichButton
	 * @param text
	 * @param listener
	 * @param msg
	 */
	public void setButton(int whichButton, CharSequence text, OnClickListener listener, Message msg) {

		// With no Message but a listener, wraps the listener in a handler message whose what is
		// the button id, e.g. BUTTON_POSITIVE (-1). With neither, the stored null makes a click
		// just dismiss.
		if (msg == null && listener != null) {
			msg = handler.obtainMessage(whichButton, listener);
		}

		// Only the positive and negative ids are accepted; BUTTON_NEUTRAL or any other id throws
		// IllegalArgumentException.
		switch (whichButton) {
		case DialogInterface.BUTTON_NEGATIVE:
			params.negativeText = text;
			params.negativeMessage = msg;
			break;
		case DialogInterface.BUTTON_POSITIVE:
			params.positiveText = text;
			params.positiveMessage = msg;
			break;
		default:
			throw new IllegalArgumentException("Button does not exist");
		}
	}

	public static class Builder {

		private final AlertParams params;

		public Builder(Context context) {
			params = new AlertParams();
			params.context = context;
		}

		/**
		 * 创建该对话框并且设置该对话框的显示内容
		 * 
		 * @return 该该对话框
		 */
		public CustomAlertDialog create() {
			// The dialog shares this Builder's params object, so apply() writes the generated
			// Messages into it.
			CustomAlertDialog dialog = new CustomAlertDialog(params);
			apply(dialog);
			// Touches outside never cancel. Back-key cancel follows params.cancelable, which
			// defaults to false.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(params.cancelable);
			dialog.setOnCancelListener(params.cancelListener);
			if (params.keyListener != null) {
				dialog.setOnKeyListener(params.keyListener);
			}
			return dialog;
		}

		/**
		 * 设置对话框的显示内容
		 */
		public void apply(CustomAlertDialog dialog) {
			// Checks for null, not empty: an empty text still gets a Message here, but
			// setupButtons hides that button.
			if (params.positiveText != null) {
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, params.positiveText, params.positiveListener, null);
			}
			if (params.negativeText != null) {
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, params.negativeText, params.negativeListener, null);
			}
		}

		/**
		 * Returns void, so it cannot be chained like the other setters.
		 */
		public void setCancelable(boolean cancel) {
			params.cancelable = cancel;
		}

		public Builder setIcon(int iconId) {
			return setIcon(params.context.getResources().getDrawable(iconId));
		}

		public Builder setIcon(Drawable icon) {
			params.icon = icon;
			return this;
		}

		public Builder setMessage(int messageId) {
			params.message = params.context.getText(messageId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			params.message = message;
			return this;
		}

		public Builder setNegativeButton(int textId, final OnClickListener listener) {
			return setNegativeButton(params.context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, final OnClickListener listener) {
			params.negativeText = text;
			params.negativeListener = listener;
			return this;
		}

		public void setOnKeyListener(OnKeyListener onKeyListener) {
			params.keyListener = onKeyListener;
		}

		public Builder setPositiveButton(int textId, final OnClickListener listener) {
			// getString returns plain text, dropping any styling that the getText-based overloads
			// keep.
			return setPositiveButton(params.context.getString(textId), listener);
		}

		public Builder setPositiveButton(CharSequence text, final OnClickListener listener) {
			params.positiveText = text;
			params.positiveListener = listener;
			return this;
		}

		public Builder setSingleChoiceItems(ListAdapter listAdapter, int checkedItem, OnClickListener lisitener) {

			params.hasCheckedItem = true;
			params.listAdapter = listAdapter;
			params.itemListener = lisitener;
			params.checkedItem = checkedItem;
			return this;
		}

		public Builder setTitle(int titleId) {
			return setTitle(params.context.getText(titleId));
		}

		public Builder setTitle(CharSequence title) {
			params.title = title;
			return this;
		}

		public Builder setView(View view) {
			params.customView = view;
			return this;
		}

		/**
		 * Each call creates a fresh dialog from the current params and shows it.
		 */
		public CustomAlertDialog show() {
			CustomAlertDialog dialog = create();
			dialog.show();
			return dialog;
		}

	}

	/**
	 * Mutable holder that the Builder fills and the dialog it creates then reads and updates.
	 */
	private static class AlertParams {
		public CharSequence title;
		public CharSequence message;
		public Drawable icon;
		public Context context;

		public CharSequence positiveText;
		public CharSequence negativeText;

		public Message positiveMessage;
		public Message negativeMessage;

		public OnClickListener positiveListener;
		public OnClickListener negativeListener;
		public OnCancelListener cancelListener;
		public OnKeyListener keyListener;
		boolean cancelable = false;
		public ListAdapter listAdapter;

		/**
		 * LISTITEM RELATED
		 */
		public OnClickListener itemListener;
		/**
		 * -1 means no item is checked.
		 */
		public int checkedItem = -1;
		boolean hasCheckedItem = false;
		View customView;
	}

}
