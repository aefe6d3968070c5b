package com.drarivex.shared.engine;

import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.await;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.clickDrawerEntry;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.drawerEntry;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.redirectOf;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.R;
import com.drarivex.shared.ui.activities.TwitterLoginActivity;
import com.facebook.LoginScreenAnswer;

import backend.StandInBackend;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Signing in to and out of Twitter and Facebook from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class OAuthControllerTest {

    @Rule
    public final StandInBackend backend = new StandInBackend();

    /** Taps a drawer entry and agrees to the sign-in disclaimer it shows; returns the screen it opens. */
    private static ShadowActivity.IntentForResult signIn(MainActivity main, String entry) throws Exception {
        await(() -> drawerEntry(main, entry) >= 0);
        clickDrawerEntry(main, entry);
        main.getSupportFragmentManager().findFragmentByTag("BASIC_DIALOG_FRAG").getView().findViewById(R.id.button_ok).performClick();
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void twitterSignInAndOutChangeTheDrawer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult screen = signIn(main, "Log in with Twitter");
        TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class, screen.intent).setup().get();
        WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirectOf(shadowOf(page).getLastLoadedUrl()));
        shadowOf(main).receiveResult(screen.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        await(() -> drawerEntry(main, "Log out of Twitter") >= 0);

        clickDrawerEntry(main, "Log out of Twitter");
        await(() -> drawerEntry(main, "Log in with Twitter") >= 0);
    }

    @Test
    public void facebookSignInAndOutChangeTheDrawer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult screen = signIn(main, "Log in with Facebook");
        shadowOf(main).receiveResult(screen.intent, Activity.RESULT_OK, LoginScreenAnswer.signedIn(screen.intent, "facebook-token"));
        await(() -> drawerEntry(main, "Log out of Facebook") >= 0);

        clickDrawerEntry(main, "Log out of Facebook");
        await(() -> drawerEntry(main, "Log in with Facebook") >= 0);
    }
}
