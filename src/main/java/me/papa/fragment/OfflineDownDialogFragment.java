/*
 * Shows a two-button offline-download prompt as its own dialog window, while the view returned is
 * the one BaseFragment creates. The positive button starts AudioOfflineDownTask downloads and both
 * buttons call onDialogDone. Touching outside does not cancel the prompt, and any dismissal
 * finishes the host activity.
 */
package me.papa.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.papa.R;
import me.papa.audio.AudioOfflineDownTask;
import me.papa.widget.PapaDialogBuilder;

public class OfflineDownDialogFragment extends BaseFragment{

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Dialog dialog = new PapaDialogBuilder(getActivity())
                .setMessage(R.string.offline_dialog_message)
                .setTitle(R.string.offline_dialog_title)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onDialogDone();
                    }
                })
                .setPositiveButton(R.string.offline_dialog_start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Downloads start through the task's shared instance for this activity,
                        // before onDialogDone is called.
                        AudioOfflineDownTask.getInstance(getActivity()).startDownloads();
                        onDialogDone();
                    }
                })
                .disableCancelOnTouchOutside()
                .getDialog();
        // Finishing is tied to dismissal itself, so the host activity ends however the dialog
        // closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        getActivity().finish();
                    }
                });
        // The dialog is shown during view creation, so it appears once for each time the view is
        // created.
        dialog.show();

        return view;
    }

    public static void onDialogDone() {
    }

}
