package me.papa.widget;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.listener.OnFilterChangedListener;

/**
 * The older audio filter row. No screen selects its added filter (slot 9) today: the sound stretch
 * screen selects by PaPaAudioFilter.indexOf, which never answers 9, so the row is driven directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class AudioFilterListLayoutTest {

    @Test
    public void forcedSelectionOfTheAddedFilterTellsTheListener() {
        AudioFilterListLayout filters = new AudioFilterListLayout(RuntimeEnvironment.getApplication());
        final List<String> told = new ArrayList<String>();
        filters.setOnFilterChangedListener(new OnFilterChangedListener() {
            @Override
            public void onFilterChanged(String name) {
                told.add(name);
            }
        });
        filters.selectFilterByIndex(9, true);
        assertEquals("[FilterAdd]", told.toString());
        // without force it stays muted, as the other programmatic selections do
        filters.selectFilterByIndex(9, false);
        assertEquals("[FilterAdd]", told.toString());
    }
}
