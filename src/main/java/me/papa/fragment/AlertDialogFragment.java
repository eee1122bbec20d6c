/*
 * Shows a message dialog with one button that only dismisses. The factories store the message, an
 * optional title and an optional button label resource as arguments, and onCreateDialog rebuilds
 * the dialog from them. The label defaults to R.string.cancel.
 */
package me.papa.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import me.papa.R;
import me.papa.widget.dialog.PapaDialogBuilder;

public class AlertDialogFragment extends DialogFragment {
    
    public static AlertDialogFragment newInstance(String message) {
    	// Passes a null title, which onCreateDialog skips.
    	return newInstance(null, message);
    }

    public static AlertDialogFragment newInstance(String title, String message) {
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("title", title);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }
    
    public static AlertDialogFragment newInstance(String title, String message, int ok) {
    	AlertDialogFragment dialogFragment = new AlertDialogFragment();
    	Bundle bundle = new Bundle();
    	bundle.putString("message", message);
    	bundle.putString("title", title);
    	bundle.putInt("button", ok);
    	dialogFragment.setArguments(bundle);
    	return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
    	// Arguments are set only by the factories. An instance made any other way has no bundle,
    	// and the next line fails.
    	Bundle bundle = getArguments();
        String message = bundle.getString("message");
        String title = null;
        int ok = R.string.cancel;
        // The two-argument factories always store "title", even when it is null, so the null check
        // below decides whether a title is set.
        if (bundle.containsKey("title")) {
        	title = bundle.getString("title");
        }
        // Only the three-argument factory stores "button".
        if (bundle.containsKey("button")) {
        	ok = bundle.getInt("button");
        }
        PapaDialogBuilder builder = new PapaDialogBuilder(getActivity())
                .setMessage(message);
        
        if (title != null) {
        	builder.setTitle(title);
        }
        return builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
    }
}
