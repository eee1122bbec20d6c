/*
 * Parses one list response whose body holds an empty feeds list beside a stags list. It then
 * checks that both tags end up in StagStore.getInstance(), which the App below serves as a system
 * service under the stag-store name.
 */
package me.papa.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import me.papa.AppContext;
import me.papa.store.StagStore;

/**
 * The channel tags that come beside a list are kept in the tag store the application serves, where
 * the channel screens look them up by name. App registers the store as PapaApplication.onCreate
 * does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ListStagsTest.App.class)
public class ListStagsTest {

    /**
     * A minimal application: it sets AppContext and answers the stag-store service name with its
     * own StagStore, created with the instance.
     */
    public static class App extends Application {
        private final StagStore stagStore = new StagStore();

        @Override
        public void onCreate() {
            super.onCreate();
            AppContext.setContext(this);
        }

        @Override
        public Object getSystemService(String name) {
            // Every other service name falls through to the platform, so the rest of the framework
            // still works.
            return "me.papa.service.stagstore".equals(name) ? stagStore : super.getSystemService(name);
        }
    }

    @Test
    public void stagsBesideAListGoIntoTheAppTagStore() throws IOException {
        String json = "{\"status\":200,\"response\":{\"feeds\":{\"list\":[],\"hasMore\":false},"
                + "\"stags\":{\"list\":[{\"tag\":\"rain\",\"count\":3},{\"tag\":\"sea\"}],\"hasMore\":false}}}";
        JsonParser jp = new JsonFactory().createParser(json);
        // getModelInfo returns null, which is harmless here because the feeds list is empty and no
        // item is ever handed to it.
        BaseListResponse<StagInfo> response = new BaseListResponse<StagInfo>() {
            @Override
            public StagInfo getModelInfo(JsonParser parser) {
                return null;
            }
        };
        // The tags are read from the same parse as the "feeds" list; the second argument names
        // only the list key.
        response.parseCache(jp, "feeds");

        // Two tags parse even though "sea" has no count.
        assertEquals(2, response.getStags().getList().size());
        assertNotNull(StagStore.getInstance().get("rain"));
        assertNotNull(StagStore.getInstance().get("sea"));
    }
}
