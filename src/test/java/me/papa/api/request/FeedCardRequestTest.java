package me.papa.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import me.papa.AppContext;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.LocalApiServer;
import me.papa.model.FeedCardInfo;
import me.papa.model.response.BaseListResponse;

@RunWith(RobolectricTestRunner.class)
public class FeedCardRequestTest {

    @After
    public void tearDown() {
        LocalApiServer.stop();
    }

    private BaseListResponse<FeedCardInfo> cards;

    @Test
    public void timelineCardsAreFetchedAndParsedFromTheirList() throws Exception {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        LocalApiServer server = LocalApiServer.get();
        server.answer(200, "{\"status\":200,\"response\":{\"feedCards\":{\"list\":[{\"description\":\"Hot today\","
                + "\"buttonText\":\"Listen\"}],\"hasMore\":false}}}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        new FeedCardRequest(activity, activity.getSupportLoaderManager(), new AbstractApiCallbacks<BaseListResponse<FeedCardInfo>>() {
            @Override
            protected void onRequestSuccess(BaseListResponse<FeedCardInfo> result) {
                cards = result;
            }
        }).perform();
        LocalApiServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cards != null;
            }
        });

        LocalApiServer.Call call = server.takeCall();
        assertEquals("GET", call.method);
        assertEquals("/api/v1/feedcard", call.path);
        assertNotNull(cards);
        assertEquals(1, cards.getLooseListResponse().getList().size());
        assertEquals("Hot today", cards.getLooseListResponse().getList().get(0).getDescription());
    }
}
