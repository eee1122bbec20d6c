/*
 * Checks the Nearby list against a fixed location. Two users record places through the API, the
 * test sets a fix on the location proxy, signs in a third user and opens Settings → Nearby. The
 * fix is set through a static call, so the @After method clears it for every later test.
 */
package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;

/**
 * Settings → Nearby with the phone's location fix lists the users who recorded a place
 * near it, with their distance, and records the viewer's own place on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class NearbyFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @After
    public void noFix() {
        LocationManagerProxy.setFix(null);
    }

    @Test
    public void listsTheNeighboursWithTheirDistanceAndRecordsMyPlace() throws Exception {
        String[] nelda = user("13800000751", "Nelda");
        api(nelda[0], "user/nearby/recordme", "latitude", "31.231", "longitude", "121.4710");
        String[] ned = user("13800000752", "Ned");
        api(ned[0], "user/nearby/recordme", "latitude", "31.2400", "longitude", "121.4800");
        String[] milo = user("13800000753", "Milo");
        AMapLocation fix = new AMapLocation("lbs");
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        // The fix lies 0.001° south and west of Nelda: about 111 m of latitude and 95 m of
        // longitude at 31°, roughly 146 m in all; Ned is ten times as far each way, about 1463 m.
        LocationManagerProxy.setFix(fix);

        FragmentActivity home = launch();
        signIn(home, "13800000753");
        FragmentActivity settings = openSettings(home);
        tap(settings.getWindow().getDecorView(), "Nearby");
        View nearby = next(settings).getWindow().getDecorView();
        // Only Ned's distance is awaited; the loop then checks both names and both distances.
        idleUntil(() -> find(nearby, "1463 m") != null);
        for (String shown : new String[]{"Nelda", "146 m", "Ned", "1463 m"}) {
            assertNotNull(shown + "; " + screenNote(), find(nearby, shown));
        }
        // Nelda's nearby query lists Milo's id only if opening the page recorded Milo's place.
        String seen = api(nelda[0], "user/nearby");
        assertTrue(seen, hasId(seen, milo[1]));
    }
}
