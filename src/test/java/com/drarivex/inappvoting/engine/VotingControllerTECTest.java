package com.drarivex.inappvoting.engine;

import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.await;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.openTab;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.shows;
import static com.drarivex.contentbase.ui.fragments.VoteFragmentTest.historyHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.engine.CommonVotingInterface.VotingStatus;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem.VotingItemType;
import com.drarivex.shared.engine.config.Config;

import backend.Backend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The VOTE tab with the TEC vote engine in place of the app's own. */
@RunWith(RobolectricTestRunner.class)
public class VotingControllerTECTest {

    @Before
    public void useTecEngine() throws Exception {
        // The shipped config's server, where the app fetches its remote config from
        Backend.start(Backend.DEFAULT_PORT);
        Config.addUserConfigEntry("inapp-voting-tecsid", "grandprix-tec");
        VotingController.getInstance().setupVoteEngine(VotingController.VoteEngine.Tectonic, VotingController.VoteStyle.Single);
    }

    @After
    public void restoreEngine() {
        VotingController.getInstance().setupVoteEngine(VotingController.VoteEngine.DrariVex, VotingController.VoteStyle.Single);
        Config.removeUserConfigEntry("inapp-voting-tecsid");
        Backend.stop();
    }

    @Test
    public void tecEngineStartsAndItsRegistrationIsRefused() throws Exception {
        MainActivity main = openTab(R.id.tab_vote);
        View screen = main.findViewById(R.id.content_frame);
        await(() -> VotingController.getInstance().isInitialized() && shows(screen, "Not registered"));

        main.findViewById(R.id.button_register).performClick();
        await(() -> historyHas(VotingItemType.VotingItemTypeLoginFailed, null));
        assertEquals(VotingStatus.StatusNotRegistered, VotingController.getInstance().getVotingStatus());
        assertFalse(VotingController.getInstance().isAuthenticated());
    }
}
