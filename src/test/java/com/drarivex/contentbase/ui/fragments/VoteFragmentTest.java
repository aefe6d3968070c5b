package com.drarivex.contentbase.ui.fragments;

import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.await;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.openTab;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.inappvoting.engine.CommonVotingInterface.VotingStatus;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem.VotingItemType;
import com.drarivex.inappvoting.ui.activities.VoteSupportActivity;
import com.drarivex.shared.engine.GameUtils;

import backend.Backend;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The VOTE tab against the stand-in vote server. The voting engine is a process-wide singleton that
 * stays initialised once a registered device has been seen, so the unregistered device runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoteFragmentTest {

    @Before
    public void startBackend() throws Exception {
        // The shipped config's server, where the app fetches its remote config from
        Backend.start(Backend.DEFAULT_PORT);
    }

    @After
    public void stopBackend() {
        // Stops the engine's state polling, so it does not reach into the next test's app
        VotingController.getInstance().onPause();
        Backend.stop();
    }

    /** Whether the vote history holds an entry of the type (for the contestant, unless null). */
    public static boolean historyHas(VotingItemType type, String contestant) {
        if (VotingController.getInstance().getVotingHistoryDB() == null) {
            return false;
        }
        for (VotingHistoryItem item : VotingController.getInstance().getVotingHistoryDB().getAllHistory(999)) {
            if (item.mType == type && (contestant == null || contestant.equals(item.mContestant))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_stateShowsTheVotableContestantsAndRegistrationIsRefused() throws Exception {
        MainActivity main = openTab(R.id.tab_vote);
        View screen = main.findViewById(R.id.content_frame);
        RecyclerView carousel = main.findViewById(R.id.contestant_vote_recycler_pager);

        // The new device is unregistered: the app asks the licence check, which refuses
        await(() -> historyHas(VotingItemType.VotingItemTypeLoginFailed, null) && shows(screen, "Not registered"));
        await(() -> carousel.getAdapter() != null && carousel.getAdapter().getItemCount() == 2);
        VoteFragment.MainContestantAdapter contestants = (VoteFragment.MainContestantAdapter) carousel.getAdapter();
        assertEquals("Anna", contestants.getContestant(0).name);
        assertEquals("Bo", contestants.getContestant(1).name);

        // Registering again by hand is refused the same way
        main.findViewById(R.id.button_register).performClick();
        await(() -> VotingController.getInstance().getVotingStatus() == VotingStatus.StatusNotRegistered);
        assertFalse(VotingController.getInstance().isAuthenticated());
        assertTrue(shows(screen, "Register to vote"));
    }

    @Test
    public void b_registeredDeviceVoteCountsAndTheHelpScreenListsIt() throws Exception {
        GameUtils.saveStringPref("device_id", "registered-device");
        Backend.registerDevice("registered-device");
        MainActivity main = openTab(R.id.tab_vote);
        TextView prefix = main.findViewById(R.id.text_votefor_prefix);
        TextView name = main.findViewById(R.id.text_votefor_name);
        await(() -> VotingController.getInstance().isAuthenticated() && "Vote for".contentEquals(prefix.getText())
                && "Anna".contentEquals(name.getText()));

        main.findViewById(R.id.button_vote).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button_confirm).performClick();
        await(() -> Backend.votes(1) == 1 && historyHas(VotingItemType.VotingItemTypeVotesConfirmed, "Anna"));
        await(() -> "You voted for".contentEquals(prefix.getText()));

        main.findViewById(R.id.button_support).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        VoteSupportActivity support = Robolectric.buildActivity(VoteSupportActivity.class, help).setup().get();
        ListView history = support.findViewById(R.id.list_history);
        await(() -> shows(history, "One vote for Anna confirmed"));
    }
}
