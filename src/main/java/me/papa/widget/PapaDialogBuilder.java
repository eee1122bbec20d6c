/*
 * Builds a themed Dialog around one fixed layout, where each part (title, message, list, buttons)
 * is filled and made visible only by its matching setter. Setters return the builder for chaining,
 * and getDialog hands out the single Dialog created in the constructor. Each button press or list
 * row click calls its listener, if any, with the dialog and a button constant or row position, and
 * then dismisses the dialog. A static, lazily built two-row list supplies a capture-or-gallery
 * choice in the map format that setMapItems binds.
 */
package me.papa.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.R;

public class PapaDialogBuilder {
    /**
     * Shared by every builder; built on the first getSingleChoiceItems call and returned as the
     * same list afterwards.
     */
    private static List singleChoiceItems;
    /**
     * Created in the constructor with the papaDialog style and the dialog layout; every setter
     * works on views found inside it.
     */
    final Dialog dialog;

    public PapaDialogBuilder(Context context) {
        this.dialog = new Dialog(context, R.style.papaDialog);
        this.dialog.setContentView(R.layout.layout_papa_dialog);
    }

    /**
     * Shared by both button setters: shows the button bar, labels the view at viewId and wires its
     * click so the listener receives buttonId. That view must be a Button or the cast throws
     * ClassCastException. The dialog is dismissed after the listener runs, and also when listener
     * is null.
     */
    private void setButton(int resourceId, final DialogInterface.OnClickListener listener, int viewId, final int buttonId) {
        dialog.findViewById(R.id.dialog_btn_layout).setVisibility(View.VISIBLE);
        final View button = dialog.findViewById(viewId);
        ((Button) button).setText(resourceId);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog, buttonId);
                }
                dialog.dismiss();
            }
        });
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Each row maps the text key to a resolved string and the icon key to a drawable id, the same
     * keys setMapItems binds; the strings are resolved only on the first call.
     */
    public static List getSingleChoiceItems() {
        if (singleChoiceItems == null) {
            singleChoiceItems = new ArrayList();
            Map item = new HashMap();
            item.put("single_choice_text", AppContext.getContext().getString(R.string.capture));
            // SimpleAdapter applies an Integer as an image resource when the bound view is an
            // ImageView, so the checkbox-id view in the row layout must be one.
            item.put("single_choice_icon", R.drawable.dialog_capture);
            singleChoiceItems.add(item);
            item = new HashMap();
            item.put("single_choice_text", AppContext.getContext().getString(R.string.from_gallery));
            item.put("single_choice_icon", R.drawable.dialog_gallery);
            singleChoiceItems.add(item);
        }
        return singleChoiceItems;
    }

    public final Dialog getDialog() {
        return dialog;
    }

    public final PapaDialogBuilder setTitle(int resourceId) {
        // The alert_title view must be a TextView for the cast to succeed.
        View title = dialog.findViewById(R.id.alert_title);
        ((TextView) title).setText(resourceId);
        title.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Listeners receive DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE as the button.
     */
    public final PapaDialogBuilder setPositiveButton(int resourceId, DialogInterface.OnClickListener listener) {
        setButton(resourceId, listener, R.id.button1, DialogInterface.BUTTON_POSITIVE);
        return this;
    }

    public final PapaDialogBuilder setTitle(String title) {
        View view = dialog.findViewById(R.id.alert_title);
        ((TextView) view).setText(title);
        view.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * items must be a list of maps keyed by single_choice_text and single_choice_icon, such as the
     * list from getSingleChoiceItems; the keys bind in order to text1 and checkbox in each
     * dialog_icon_item_line row.
     */
    public final PapaDialogBuilder setMapItems(List items, final DialogInterface.OnClickListener listener) {
        ListView listView = (ListView) dialog.findViewById(R.id.list);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(new SimpleAdapter(AppContext.getContext(), items, R.layout.dialog_icon_item_line,
                new String[]{"single_choice_text", "single_choice_icon"},
                new int[]{android.R.id.text1, android.R.id.checkbox}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
                if (listener != null) {
                    // The row position is passed as the which argument, e.g. tapping the second
                    // row passes 1.
                    listener.onClick(dialog, position);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public final PapaDialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /**
     * Turns each label into a row map and gives only the row at index the checked icon. With items
     * {A, B, C} and index 1, B gets single_choice_checked and A and C single_choice_unchecked; an
     * index outside 0..length-1 leaves every row unchecked. items must not be null, since its
     * length is read directly.
     */
    public final PapaDialogBuilder setSingleChoiceItems(CharSequence[] items, int index, final DialogInterface.OnClickListener listener) {
        List data = new ArrayList();
        // position runs in step with i and counts the rows already built.
        int position = 0;
        int nameLength = items.length;
        for (int i = 0; i < nameLength; i++) {
            CharSequence singleChoice = items[i];
            Map item = new HashMap();
            item.put("single_choice_text", singleChoice);
            int icon;
            if (position == index) {
                icon = R.drawable.single_choice_checked;
            } else {
                icon = R.drawable.single_choice_unchecked;
            }
            item.put("single_choice_icon", icon);
            data.add(item);
            position++;
        }
        ListView listView = (ListView) dialog.findViewById(R.id.list);
        listView.setVisibility(View.VISIBLE);
        // Uses dialog_check_item_line rather than the icon row layout, with the same key-to-view
        // binding as setMapItems.
        listView.setAdapter(new SimpleAdapter(AppContext.getContext(), data, R.layout.dialog_check_item_line,
                new String[]{"single_choice_text", "single_choice_icon"},
                new int[]{android.R.id.text1, android.R.id.checkbox}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
                if (listener != null) {
                    listener.onClick(dialog, position);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public final PapaDialogBuilder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
        ListView itemList = (ListView) dialog.findViewById(R.id.list);
        itemList.setVisibility(View.VISIBLE);
        // An ArrayAdapter given only a layout id expects dialog_item_line to be a TextView and
        // shows each item's toString().
        itemList.setAdapter(new ArrayAdapter(AppContext.getContext(), R.layout.dialog_item_line, items));
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
                if (listener != null) {
                    listener.onClick(dialog, position);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public final PapaDialogBuilder disableCancelOnTouchOutside() {
        // Affects only touches outside the window; cancelling with the back key still follows
        // setCancelable.
        dialog.setCanceledOnTouchOutside(false);
        return this;
    }

    public final PapaDialogBuilder setMessage(int resourceId) {
        View message = dialog.findViewById(R.id.message);
        ((TextView) message).setText(resourceId);
        message.setVisibility(View.VISIBLE);
        return this;
    }

    public final PapaDialogBuilder setNegativeButton(int resourceId, DialogInterface.OnClickListener listener) {
        // The separator between the two buttons is shown only when a negative button is added.
        dialog.findViewById(R.id.dialog_btn_seperator1).setVisibility(View.VISIBLE);
        setButton(resourceId, listener, R.id.button2, DialogInterface.BUTTON_NEGATIVE);

        return this;
    }

    public final PapaDialogBuilder setMessage(String message) {
        View messageView = dialog.findViewById(R.id.message);
        ((TextView) messageView).setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }
}
