package com.drarivex.game.shared.playalong.adsync;

import static com.drarivex.game.ui.fragments.GameFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.drarivex.game.shared.R;
import com.drarivex.shared.engine.GameUtils;

import backend.Backend;
import backend.StandInBackend;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An HTML5 page: its JS bridge's api calls reach the stand-in and the answers go back to the page. */
@RunWith(RobolectricTestRunner.class)
public class Html5ActivityTest {

    @Rule
    public final StandInBackend backend = new StandInBackend();

    @Test
    public void bridgeCallsReachTheStandInAndAnswerThePage() throws Exception {
        String url = Backend.baseUrl() + "/pages/game.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html5Activity.class).putExtra(Html5Activity.EXTRA_URL, url);
        Html5Activity html5 = Robolectric.buildActivity(Html5Activity.class, intent).setup().get();
        WebView page = html5.findViewById(R.id.adsync_webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        await(() -> !GameUtils.getDrarivexUserId().isEmpty());

        // a POST from the page's script: claiming a voucher for this user
        FragmentGameAdsync.JavaScriptHandler bridge = (FragmentGameAdsync.JavaScriptHandler) shadowOf(page).getJavascriptInterface("AndroidNative");
        bridge.postApiData("/api/alerts/userid/claim/voucher-2/#uuid=7", "{\"from\":\"game\"}");
        await(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:api"));
        assertEquals("javascript:apiResponse('{%22claimed%22:%22voucher-2%22}', '7', '200')", shadowOf(page).getLastLoadedUrl());

        // a GET link of the page: the user's score
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "apiget://show/score/userid/#uuid=8");
        await(() -> shadowOf(page).getLastLoadedUrl().contains("'8'"));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("%22score%22:0"));
    }
}
