/*
 * Builds the app's standard alert dialog on a BaseDialog whose layout holds a title, a message, a
 * list, a custom view holder and up to three buttons, each revealed when its setter is called.
 * Setters return this for chaining and act on the dialog at once, so create() just hands back the
 * same dialog. Subclasses change the look through getTheme() and getLayoutResId(), which the
 * constructor calls. The static helpers build icon rows keyed by SINGLE_CHOICE_TEXT and
 * SINGLE_CHOICE_ICON for setIconItems().
 */
package me.papa.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
     * Map keys that bind each row's text and icon to android.R.id.text1 and android.R.id.checkbox
     * in the SimpleAdapter rows.
     */
    public static final String SINGLE_CHOICE_TEXT = "single_choice_text";
    public static final String SINGLE_CHOICE_ICON = "single_choice_icon";

    private TextView titleView;
    private TextView messageView;
    /**
     * Built in the constructor and shared with subclasses, which may look up views in it right
     * after super().
     */
    protected final BaseDialog dialog;

    public PapaDialogBuilder(Context context) {
        // getTheme() and getLayoutResId() can be overridden but run here, before any subclass
        // field initializers, so overrides must not read subclass fields.
        dialog = new BaseDialog(context, getTheme());
        dialog.setContentView(LayoutInflater.from(context).inflate(getLayoutResId(), null));

        titleView = (TextView) dialog.findViewById(R.id.alert_title);
        messageView = (TextView) dialog.findViewById(R.id.message);
    }

    /**
     * Makes one row per item with the checked icon only at pos; for items {A, B, C} and pos 1, B
     * is checked and A and C are not, and a pos outside 0..2 leaves all three unchecked.
     */
    private SimpleAdapter createChoiceAdapter(CharSequence[] items, int pos) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        int len = items.length;

        for (int i = 0; i < len; i++) {
            CharSequence item = items[i];
            Map<String, Object> itemMap = new HashMap<String, Object>();
            itemMap.put(SINGLE_CHOICE_TEXT, item);
            itemMap.put(SINGLE_CHOICE_ICON, i == pos ? R.drawable.single_choice_checked
                    : R.drawable.single_choice_unchecked);
            list.add(itemMap);
        }

        return new SimpleAdapter(AppContext.getContext(), list, R.layout.dialog_check_item_line, new String[] {
                SINGLE_CHOICE_TEXT, SINGLE_CHOICE_ICON }, new int[] { android.R.id.text1, android.R.id.checkbox });
    }

    private void setButton(int resId, final DialogInterface.OnClickListener listener, int viewId, final int which,
            boolean dismiss) {
        // Shows the shared button bar and wires the button so a click first calls the listener
        // with this dialog and which, then dismisses when dismiss is true; with a null listener
        // and dismiss true, the click only closes the dialog.
        View layoutView = dialog.findViewById(R.id.dialog_btn_layout);
        layoutView.setVisibility(View.VISIBLE);

        View buttonView = dialog.findViewById(viewId);
        final boolean dismissOnClick = dismiss;
        Button button = (Button) buttonView;
        button.setText(resId);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onClick(dialog, which);
                }
                if (dismissOnClick) {
                    dialog.dismiss();
                }
            }
        });
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Returns a new list on each call, capture first and gallery second, so callers may append to
     * it.
     */
    public static List<Map<String, Object>> choosePicItem() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put(SINGLE_CHOICE_TEXT, AppContext.getContext().getString(R.string.capture));
        map.put(SINGLE_CHOICE_ICON, R.drawable.dialog_capture);
        list.add(map);

        map = new HashMap<String, Object>();
        map.put(SINGLE_CHOICE_TEXT, AppContext.getContext().getString(R.string.from_gallery));
        map.put(SINGLE_CHOICE_ICON, R.drawable.dialog_gallery);
        list.add(map);
        return list;
    }

    /**
     * Capture at 0 and gallery at 1, as in choosePicItem.
     */
    public static CharSequence[] getAvatarItems() {
        return new CharSequence[] {AppContext.getContext().getString(R.string.capture),
                AppContext.getContext().getString(R.string.from_gallery)};
    }

    public static List<Map<String, Object>> choosePublisherPicItem() {
        // Adds the merge-word row as the third entry of a fresh choosePicItem list, leaving other
        // callers' lists untouched.
        List<Map<String, Object>> list = choosePicItem();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put(SINGLE_CHOICE_TEXT, AppContext.getString(R.string.from_merge_word));
        map.put(SINGLE_CHOICE_ICON, R.drawable.dialog_word);
        list.add(map);

        return list;
    }

    protected int getTheme() {
        return R.style.papaDialog;
    }

    protected int getLayoutResId() {
        return R.layout.layout_papa_dialog;
    }

    /**
     * Every setter has already acted on the dialog, so this returns the same instance on each
     * call.
     */
    public BaseDialog create() {
        return dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public PapaDialogBuilder setCancelable(boolean flags) {
        dialog.setCancelable(flags);

        return this;
    }

    public PapaDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public PapaDialogBuilder setIconItems(List<Map<String, Object>> items, final DialogInterface.OnClickListener listener) {
        ListView listView = (ListView) dialog.findViewById(R.id.list);
        listView.setVisibility(View.VISIBLE);
        // Rows come from the maps' text and icon keys; a tap reports the row position as which and
        // always dismisses.
        SimpleAdapter adapter = new SimpleAdapter(AppContext.getContext(), items, R.layout.dialog_icon_item_line,
                new String[] { SINGLE_CHOICE_TEXT, SINGLE_CHOICE_ICON }, new int[] { android.R.id.text1,
                        android.R.id.checkbox });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (listener != null) {
                    listener.onClick(dialog, position);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public PapaDialogBuilder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
        ListView listView = (ListView) dialog.findViewById(R.id.list);
        listView.setVisibility(View.VISIBLE);
        // Plain text rows; as in setIconItems, a tap passes the position as which and then
        // dismisses.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(AppContext.getContext(),
                R.layout.dialog_item_line, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (listener != null) {
                    listener.onClick(dialog, position);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public PapaDialogBuilder setMessage(int message) {
        // Either message overload also makes the message view visible; if neither is called, the
        // message view stays as the layout left it.
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public PapaDialogBuilder setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public PapaDialogBuilder setMessageGravity(int gravity) {
        // Same effect as setTextGravity.
        messageView.setGravity(gravity);
        return this;
    }

    public PapaDialogBuilder setNegativeButton(int resId, final DialogInterface.OnClickListener listener) {

        // The negative button also reveals the first separator, the neutral button the second, and
        // the positive button none.
        View separator = dialog.findViewById(R.id.dialog_btn_seperator1);
        separator.setVisibility(View.VISIBLE);

        setButton(resId, listener, R.id.button2, DialogInterface.BUTTON_NEGATIVE, true);

        return this;
    }

    public PapaDialogBuilder setNeutralButton(int resId, final DialogInterface.OnClickListener listener) {

        View separator = dialog.findViewById(R.id.dialog_btn_seperator2);
        separator.setVisibility(View.VISIBLE);

        setButton(resId, listener, R.id.button3, DialogInterface.BUTTON_NEUTRAL, true);

        return this;
    }

    public PapaDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
        return this;
    }

    public PapaDialogBuilder setPositiveButton(int resId, final DialogInterface.OnClickListener listener) {

        setButton(resId, listener, R.id.button1, DialogInterface.BUTTON_POSITIVE, true);

        return this;
    }

    /**
     * With dismiss false the dialog stays open after the click, and the listener decides when to
     * close it.
     */
    public PapaDialogBuilder setPositiveButton(int resId, boolean dismiss, final DialogInterface.OnClickListener listener) {

        setButton(resId, listener, R.id.button1, DialogInterface.BUTTON_POSITIVE, dismiss);

        return this;
    }

    public PapaDialogBuilder setSingleChoiceItems(final CharSequence[] items, final int pos,
            final DialogInterface.OnClickListener listener) {
        final ListView listView = (ListView) dialog.findViewById(R.id.list);
        listView.setVisibility(View.VISIBLE);

        listView.setAdapter(createChoiceAdapter(items, pos));
        // Unlike the other lists this one stays open: each tap reports the position and rebuilds
        // the adapter so the check mark moves to the tapped row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (listener != null) {
                    listener.onClick(dialog, position);
                }
                listView.setAdapter(createChoiceAdapter(items, position));
            }
        });

        return this;
    }

    public PapaDialogBuilder setSingleLine(boolean singleLine) {
        messageView.setSingleLine(singleLine);
        return this;
    }

    public PapaDialogBuilder setTextGravity(int gravity) {
        messageView.setGravity(gravity);
        return this;
    }

    public PapaDialogBuilder setTitle(int resId) {
        titleView.setText(resId);
        titleView.setVisibility(View.VISIBLE);

        return this;
    }

    public PapaDialogBuilder setTitle(String text) {
        titleView.setText(text);
        titleView.setVisibility(View.VISIBLE);

        return this;
    }

    public PapaDialogBuilder setView(View contentView) {

        ViewGroup customViewHolder = (ViewGroup) dialog.findViewById(R.id.custom_view_holder);
        // Views are appended, so calling this twice puts both views in the holder.
        customViewHolder.addView(contentView);
        customViewHolder.setVisibility(View.VISIBLE);

        return this;
    }
}
