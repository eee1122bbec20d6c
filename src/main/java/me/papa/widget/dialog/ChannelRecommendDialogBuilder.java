/*
 * Reuses PapaDialogBuilder's layout handling for a bottom-anchored, full-width sheet with its own
 * cancel button, swapping theme and layout through the overridden hooks.
 */
package me.papa.widget.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.PapaApplication;
import me.papa.R;

public class ChannelRecommendDialogBuilder extends PapaDialogBuilder {
    private TextView cancelButton;
    private ViewGroup rootPanel;

    public ChannelRecommendDialogBuilder(Context context) {
        super(context);
        // dialog is already built here because the super constructor inflates the layout from
        // getLayoutResId().
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        rootPanel = (ViewGroup) dialog.findViewById(R.id.root_panel);
        cancelButton = (TextView) dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected int getTheme() {
        return R.style.papaMoreDialog;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_full_width_dialog;
    }

    @Override
    public BaseDialog create() {
        // Widens the root to the screen width on each create() call.
        rootPanel.getLayoutParams().width = PapaApplication.getScreenWidth();
        rootPanel.requestLayout();

        return dialog;
    }

}
