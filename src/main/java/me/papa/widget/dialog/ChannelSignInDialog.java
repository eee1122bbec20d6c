/*
 * Shows the result of a channel sign-in. The views are inflated once in the constructor, and
 * create(ChannelSignInfo) fills them and sizes the panel, so it must run before the returned
 * dialog is shown.
 */
package me.papa.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.model.ChannelSignInfo;
import me.papa.widget.image.PaImageView;

public class ChannelSignInDialog {
    private BaseDialog dialog;
    private ViewGroup pageRoot;
    private TextView scoreView;
    private TextView messageView;
    private PaImageView iconView;
    private TextView nextTimeView;
    private View closeButton;

    public ChannelSignInDialog(Context context) {
        dialog = new BaseDialog(context, R.style.papaDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_sign_in_dialog, null);
        pageRoot = (ViewGroup) view.findViewById(R.id.page_root);
        scoreView = (TextView) view.findViewById(R.id.score);
        messageView = (TextView) view.findViewById(R.id.message);
        iconView = (PaImageView) view.findViewById(R.id.icon);
        nextTimeView = (TextView) view.findViewById(R.id.next_time);
        closeButton = view.findViewById(R.id.close);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.setContentView(view);
    }

    /**
     * Can be called again with new info on the same dialog, since each view is reset in both
     * branches.
     */
    public BaseDialog create(ChannelSignInfo signInfo) {
        scoreView.setText(AppContext.getString(R.string.score_gained, signInfo.getScoreAdd()));
        nextTimeView.setText(AppContext.getString(R.string.next_sign_time, signInfo.getNextTrackTime()));
        // Without a medal the icon is hidden and the message reports the rank gain; with one, the
        // medal image and name are shown instead.
        if (signInfo.getMedal() == null) {
            iconView.setVisibility(View.GONE);
            messageView.setText(AppContext.getString(R.string.rank_increase, signInfo.getRankAdd()));
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setUrl(signInfo.getMedal().getUrl());
            messageView.setText(AppContext.getString(R.string.medal_gained, signInfo.getMedal().getName()));
        }

        // The panel takes two thirds of the screen width, for example 1080 * 2 / 3 = 720 px;
        // integer division rounds down.
        pageRoot.getLayoutParams().width = PapaApplication.getScreenWidth() * 2 / 3;
        pageRoot.requestLayout();
        return dialog;
    }

    /**
     * Also called by the close button.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
