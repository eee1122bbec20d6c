package me.papa.login.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.papa.AppContext;
import me.papa.R;

@RunWith(RobolectricTestRunner.class)
public class QQAccountTest {
    @Before
    public void setUp() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storedTokenIsReadBackUntilRemoved() {
        assertNull(QQAccount.get());
        QQAccount account = QQAccount.store("token-1", "open-1");
        assertEquals("token-1", account.getAccessToken());
        assertEquals("open-1", QQAccount.get().getOpenId());
        QQAccount.remove();
        assertNull(QQAccount.get());
    }

    @Test
    public void appResourcesAreLoaded() {
        assertEquals("Papa", AppContext.getString(R.string.app_name));
    }
}
