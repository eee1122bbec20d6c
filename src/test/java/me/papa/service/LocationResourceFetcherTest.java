package me.papa.service;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.JobRig;
import me.papa.home.activity.HomeActivity;

/**
 * Job: location at publish time. After login the app records where the user is
 * (LocationResourceFetcher, from the AMap location stand-in's fix), so others nearby find him.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class LocationResourceFetcherTest {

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
    public void loginRecordsTheUsersPlace() throws Exception {
        AMapLocation fix = new AMapLocation("lbs");
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        LocationManagerProxy.setFix(fix);
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String xenaId = signUp(home, "13800000521", "Xena");
        signUp(home, "13800000522", "Yuri");
        logIn(home, "13800000521");
        idleUntil(() -> started(LocationResourceFetcher.class) != null);
        Intent intent = started(LocationResourceFetcher.class);
        Robolectric.buildService(LocationResourceFetcher.class, intent).create().startCommand(0, 1);

        logIn(home, "13800000522");
        String near = get("user/nearby?latitude=31.2&longitude=121.5");
        assertTrue(near, hasId(near, xenaId));
    }

    private static Intent found;

    /** The last start of the service that the app asked for, kept once seen. */
    private static Intent started(Class<?> service) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getName().equals(next.getComponent().getClassName())) {
                found = next;
            }
        }
        return found;
    }
}
