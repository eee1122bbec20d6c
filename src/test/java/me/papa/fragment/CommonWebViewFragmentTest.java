/*
 * Opens Settings for a signed-in user, taps the row labelled with the app_recommend_setting
 * string, and reads the last URL that the new page's WebView loaded.
 */
package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.setting.fragment.SettingFragment;

/**
 * The service terms row of the settings opens the embedded web page, which loads the
 * terms address with the screen width and the user's token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class CommonWebViewFragmentTest {

    @BeforeClass
    public static void start() {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void serviceTermsOpenInTheEmbeddedWebPage() throws Exception {
        user("13800000271", "Webb");
        FragmentActivity home = launch();
        signIn(home, "13800000271");
        FragmentActivity settings = openSettings(home);

        tap(settings.getWindow().getDecorView(), settings.getString(R.string.app_recommend_setting));
        FragmentActivity page = next(settings);
        String loaded = shadowOf((WebView) page.findViewById(R.id.webview_recommend_app)).getLastLoadedUrl();
        // The URL must start with the terms address and a width query parameter and end with the
        // token as p, so p has to be the last parameter.
        assertTrue(loaded, loaded.startsWith(SettingFragment.PAPA_SERVICE_RULES + "?width="));
        assertTrue(loaded, loaded.endsWith("&p=" + token));
    }
}
