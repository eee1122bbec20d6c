/*
 * Builds a one-field text dialog whose input is capped by a 40-unit CustomLengthFilter that toasts
 * when the limit is hit. create() schedules focus and the keyboard. The caller wires the done and
 * cancel buttons and reads the trimmed text through getSummary().
 */
package me.papa.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import me.papa.R;
import me.papa.utils.Toaster;
import me.papa.widget.text.CustomLengthFilter;

public class EditDialogBuilder {

    private BaseDialog dialog;
    private Button cancelButton;
    private Button doneButton;
    private EditText contentEdit;

    public EditDialogBuilder(Context context) {
        dialog = new BaseDialog(context, R.style.papaDialog);
        dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.layout_edit_dialog, null));

        contentEdit = (EditText) dialog.findViewById(R.id.content);
        // The listener's isFull only shows a toast; cutting the input is left to the filter.
        CustomLengthFilter filter = new CustomLengthFilter(40);
        filter.setOnFullListener(new CustomLengthFilter.onFullListener() {

            @Override
            public void isFull() {
                Toaster.toastShort(R.string.edit_limit);
            }
        });
        // 限制输入长度
        contentEdit.setFilters(new InputFilter[] { filter });

        doneButton = (Button) dialog.findViewById(R.id.done);
        cancelButton = (Button) dialog.findViewById(R.id.cancel);
    }

    private void focusAndShowKeyboard() {
        if (contentEdit != null) {
            // Focus is enabled in both modes before requestFocus, and the caret is placed after
            // any existing text.
            contentEdit.setFocusable(true);
            contentEdit.setFocusableInTouchMode(true);
            contentEdit.requestFocus();
            contentEdit.setSelection(contentEdit.length());
            dialog.showKeyboard();
        }
    }

    public BaseDialog create() {

        // Posted on the edit view so it runs after create() returns and the caller can show the
        // dialog; the 400 ms count starts at create(), not at show().
        contentEdit.postDelayed(new Runnable() {

            @Override
            public void run() {
                focusAndShowKeyboard();
            }
        }, 400);

        return dialog;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public String getSummary() {
        // Returns null only when the field or its text is null; whitespace-only input gives an
        // empty string.
        return contentEdit != null && (contentEdit.getText() != null) ? contentEdit.getText().toString().trim() : null;
    }

    /**
     * Neither button dismisses on its own; the listeners passed here must call dismiss() when
     * needed.
     */
    public EditDialogBuilder setNegativeClickListener(View.OnClickListener listener) {
        if (cancelButton != null) {
            cancelButton.setOnClickListener(listener);
        }

        return this;
    }

    public EditDialogBuilder setOnShowListener(DialogInterface.OnShowListener listener) {
        if (dialog != null) {
            dialog.setOnShowListener(listener);
        }
        return this;
    }

    public EditDialogBuilder setPositiveClickListener(View.OnClickListener listener) {
        if (doneButton != null) {
            doneButton.setOnClickListener(listener);
        }
        return this;
    }

    public EditDialogBuilder setTitle(int resId) {
        if (dialog != null) {
            dialog.setTitle(resId);
        }
        return this;
    }

}
