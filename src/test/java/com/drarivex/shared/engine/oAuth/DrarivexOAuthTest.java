package com.drarivex.shared.engine.oAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.types.DrarivexUserJson;
import com.drarivex.shared.ui.utils.BaseApp;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = BaseApp.class)
public class DrarivexOAuthTest {

    private final CommonsHttpOAuthConsumer[] mRetrieved = new CommonsHttpOAuthConsumer[1];
    private final int[] mFailStep = new int[1];
    private final DrarivexOAuth.DrariVexOAuthListener mListener = new DrarivexOAuth.DrariVexOAuthListener() {
        public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer) { mRetrieved[0] = consumer; }
        public void accessTokenRetrievalFailed(int failStep) { mFailStep[0] = failStep; }
    };

    @Before
    public void setUp() throws Exception {
        AppContextProvider.setContext(RuntimeEnvironment.getApplication());
        Config.init(R.raw.merged_config);
        Config.addUserConfigEntry("server-access-point", "http://localhost:" + Backend.start(0));
        DrarivexOAuth.getInstance().resetOAuthConsumer();
        DrarivexOAuth.getInstance().saveAccessTokenAndSecret();
    }

    @After
    public void tearDown() {
        Config.removeUserConfigEntry("server-access-point");
        Backend.stop();
    }

    private void setUpAndWait() throws InterruptedException {
        DrarivexOAuth.getInstance().setupWithDrariVex(mListener);
        for (int i = 0; i < 1200 && mRetrieved[0] == null && mFailStep[0] == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The token is fetched, kept, and signs the account-linking request so the server knows the user. */
    @Test
    public void fetchedTokenIsSavedAndSignsRequests() throws Exception {
        setUpAndWait();
        CommonsHttpOAuthConsumer consumer = mRetrieved[0];
        assertNotNull(consumer);
        assertEquals(consumer.getToken(), GameUtils.getStringPref(DrarivexOAuth.PREF_TOKEN, ""));
        assertEquals(consumer.getToken(), GameUtils.getDrarivexUserId());

        String url = Config.getString("server-access-point") + "/api/2/oauth/" + Config.getString("showapp-app-uid") + "/twitter";
        OAuthServerRequest<DrarivexUserJson> request = new OAuthServerRequest<DrarivexUserJson>(url, Http.CacheMode.FORCE_DONT_USE,
                DrarivexOAuth.getInstance().getAccessToken(), new JsonParser<DrarivexUserJson>(DrarivexUserJson.class), null) {
            @Override
            protected List<? extends NameValuePair> getPostData() {
                return new ArrayList<NameValuePair>();
            }
        };
        assertEquals(consumer.getToken(), request.execute().user.id);
    }

    /** A server that cannot be reached fails the first step, and no token is kept. */
    @Test
    public void unreachableServerFailsTheFirstStep() throws Exception {
        Backend.stop();
        setUpAndWait();
        assertEquals(DrarivexOAuth.FAIL_REQUEST_TOKEN, mFailStep[0]);
        assertNull(DrarivexOAuth.getInstance().getAccessToken());
    }
}
