package com.drarivex.inappvoting.engine;

import static com.drarivex.contentbase.ui.fragments.VoteFragmentTest.await;
import static com.drarivex.contentbase.ui.fragments.VoteFragmentTest.heading;
import static com.drarivex.contentbase.ui.fragments.VoteFragmentTest.historyCount;
import static com.drarivex.contentbase.ui.fragments.VoteFragmentTest.openVoteTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
        MainActivity main = openVoteTab();
        await(() -> VotingController.getInstance().isInitialized() && "Not registered".contentEquals(heading(main)));

        main.findViewById(R.id.button_register).performClick();
        await(() -> historyCount(VotingItemType.VotingItemTypeLoginFailed, null) > 0);
        assertEquals(VotingStatus.StatusNotRegistered, VotingController.getInstance().getVotingStatus());
        assertFalse(VotingController.getInstance().isAuthenticated());
    }
}
