package me.papa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import me.papa.service.AudioPlayControler$PlayTime;
import me.papa.widget.PapaDialogBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /**
     * The old dialog builder names its theme, layout, views and texts by the numbers that the
     * first commit hard-codes; public.xml must keep them on the resources they meant.
     */
    @Test
    public void hardCodedDialogIdsFindThemedLayoutAndTexts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.setContext(activity.getApplicationContext());
        // As AudioOfflineDownTask.showStopDialog builds it: message, title and buttons, by the ids the first commit wrote as numbers.
        PapaDialogBuilder builder = new PapaDialogBuilder(activity).setMessage(2131559013).setTitle(2131559017)
                .setNegativeButton(2131558492, null).setPositiveButton(2131559014, null);
        Dialog dialog = builder.getDialog();
        dialog.show();

        assertEquals(activity.getString(R.string.prompt_offline_netchange),
                ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        assertEquals(activity.getString(R.string.prompt_offline_continue),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        Button positive = (Button) dialog.findViewById(R.id.button1);
        assertEquals(activity.getString(R.string.download), positive.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_btn_seperator1).getVisibility());
        // The dialog runs in the papaDialog theme: no title bar, a floating window.
        TypedValue value = new TypedValue();
        assertTrue(dialog.getContext().getTheme().resolveAttribute(android.R.attr.windowIsFloating, value, true));
        assertEquals(TypedValue.TYPE_INT_BOOLEAN, value.type);
        assertTrue(value.data != 0);
    }

    /** PlayTimerListener checks the item whose index is the PlayTime ordinal. */
    @Test
    public void arraysLineUpWithTheirReaders() {
        Resources res = Robolectric.buildActivity(Activity.class).get().getResources();
        String[] sleep = res.getStringArray(R.array.sleep_time);
        assertEquals(AudioPlayControler$PlayTime.values().length, sleep.length);
        assertEquals("Off", sleep[AudioPlayControler$PlayTime.PLAYER_TIMER_SHUTDOWN.ordinal()]);
        assertEquals("1 hour", sleep[AudioPlayControler$PlayTime.PLAYER_TIMER_ONE_HOUR.ordinal()]);
        assertArrayEquals(new String[] {"Alipay app", "Alipay web page"}, res.getStringArray(R.array.pay_way));
        assertEquals(res.getStringArray(R.array.publish_filter_names).length,
                res.obtainTypedArray(R.array.publish_filter_icons).length());
    }
}
