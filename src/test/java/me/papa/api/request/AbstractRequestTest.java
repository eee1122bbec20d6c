package me.papa.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import me.papa.AppContext;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.LocalApiServer;
import me.papa.login.request.MobileLoginRequest;
import me.papa.model.OAuthToken;
import me.papa.service.AuthHelper;

@RunWith(RobolectricTestRunner.class)
public class AbstractRequestTest {

    @After
    public void tearDown() {
        LocalApiServer.stop();
    }

    private LocalApiServer server;

    private FragmentActivity activity;

    private OAuthToken token;

    private ApiResponse<OAuthToken> failure;

    @Before
    public void setUp() throws Exception {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        server = LocalApiServer.get();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private MobileLoginRequest login() {
        return new MobileLoginRequest(activity, activity.getSupportLoaderManager(), new AbstractApiCallbacks<OAuthToken>() {
            @Override
            protected void onSuccess(OAuthToken result) {
                token = result;
            }

            @Override
            protected void onRequestFail(ApiResponse<OAuthToken> response) {
                failure = response;
            }
        });
    }

    @Test
    public void loginPostsToTheOAuthHostAndHandsTheParsedTokenToItsCallbacks() throws Exception {
        server.answer(200, "{\"access_token\":\"tok-1\",\"token_type\":\"bearer\",\"id\":\"u1\"}");
        login().perform("13800000000", "secret");
        LocalApiServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return token != null || failure != null;
            }
        });

        assertNotNull(token);
        assertEquals("tok-1", token.getAccess_token());
        assertEquals("u1", token.getId());
        LocalApiServer.Call call = server.takeCall();
        assertEquals("POST", call.method);
        assertEquals("/oauth/token", call.path);
        assertTrue(call.query, call.query.contains("grant_type=mobile"));
        assertEquals("mobile=13800000000&password=secret", call.body);

        // The app keeps the token as the session cookie, which goes with the next request.
        AuthHelper.getInstance().saveTokenCookie(token);
        token = null;
        login().perform("13800000000", "secret");
        LocalApiServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return token != null || failure != null;
            }
        });
        assertEquals("p=\"tok-1\"", server.takeCall().cookie);
    }

    @Test
    public void anErrorAnswerGoesToTheFailureHookWithTheServerMessage() throws Exception {
        server.answer(400, "{\"error\":\"invalid_grant\",\"error_description\":\"wrong password\"}");
        login().perform("13800000000", "bad");
        LocalApiServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return token != null || failure != null;
            }
        });

        assertNotNull(failure);
        assertEquals(400, failure.getStatus());
        assertEquals("invalid_grant", failure.getError());
        assertEquals("wrong password", failure.getErrorDescription());
    }
}
