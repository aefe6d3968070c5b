package com.drarivex.contentbase.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.shared.playalong.adsync.FragmentGameAdsync;
import com.drarivex.inappvoting.engine.CommonVotingInterface.VotingStatus;
import com.drarivex.inappvoting.engine.VotingBackend;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem.VotingItemType;
import com.drarivex.inappvoting.ui.activities.VoteSupportActivity;
import com.drarivex.shared.engine.GameUtils;

import backend.Backend;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * The VOTE tab against the stand-in vote server. The voting engine is a process-wide singleton that
 * stays initialised once a registered device has been seen, so the unregistered device runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoteFragmentTest {

    @Rule
    public final VotingBackend backend = new VotingBackend();

    /** Runs the main looper, with background work going on, until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The main screen as the app starts it, on its VOTE tab. */
    public static MainActivity openVoteTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_vote).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The VOTE tab's message heading. */
    public static CharSequence heading(MainActivity main) {
        return ((TextView) main.findViewById(R.id.content_frame).findViewById(R.id.text_heading)).getText();
    }

    /** The vote history's entries of the type (for the contestant, unless null). */
    public static int historyCount(VotingItemType type, String contestant) {
        int count = 0;
        if (VotingController.getInstance().getVotingHistoryDB() != null) {
            for (VotingHistoryItem item : VotingController.getInstance().getVotingHistoryDB().getAllHistory(999)) {
                if (item.mType == type && (contestant == null || contestant.equals(item.mContestant))) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void a_stateShowsTheVotableContestantsAndRegistrationIsRefused() throws Exception {
        MainActivity main = openVoteTab();
        RecyclerView carousel = main.findViewById(R.id.contestant_vote_recycler_pager);

        // The new device is unregistered: the app asks the licence check, which refuses
        await(() -> historyCount(VotingItemType.VotingItemTypeLoginFailed, null) > 0 && "Not registered".contentEquals(heading(main)));
        await(() -> carousel.getAdapter() != null && carousel.getAdapter().getItemCount() == 2);
        VoteFragment.MainContestantAdapter contestants = (VoteFragment.MainContestantAdapter) carousel.getAdapter();
        assertEquals("Anna", contestants.getContestant(0).name);
        assertEquals("Bo", contestants.getContestant(1).name);

        // Registering again by hand is refused the same way
        int refused = historyCount(VotingItemType.VotingItemTypeLoginFailed, null);
        main.findViewById(R.id.button_register).performClick();
        await(() -> historyCount(VotingItemType.VotingItemTypeLoginFailed, null) > refused);
        assertEquals(VotingStatus.StatusNotRegistered, VotingController.getInstance().getVotingStatus());
        assertFalse(VotingController.getInstance().isAuthenticated());
        assertTrue(main.findViewById(R.id.button_register).isShown());
    }

    @Test
    public void b_registeredDeviceVoteCountsAndTheHelpScreenListsIt() throws Exception {
        GameUtils.saveStringPref("device_id", "registered-device");
        Backend.registerDevice("registered-device");
        MainActivity main = openVoteTab();
        TextView prefix = main.findViewById(R.id.text_votefor_prefix);
        TextView name = main.findViewById(R.id.text_votefor_name);
        await(() -> VotingController.getInstance().isAuthenticated() && "Vote for".contentEquals(prefix.getText())
                && "Anna".contentEquals(name.getText()));

        main.findViewById(R.id.button_vote).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button_confirm).performClick();
        await(() -> Backend.votes(1) == 1 && historyCount(VotingItemType.VotingItemTypeVotesConfirmed, "Anna") == 1);
        await(() -> "You voted for".contentEquals(prefix.getText()));

        main.findViewById(R.id.button_support).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        VoteSupportActivity support = Robolectric.buildActivity(VoteSupportActivity.class, help).setup().get();
        ListView history = support.findViewById(R.id.list_history);
        await(() -> history.getCount() > 0);
        boolean listed = false;
        for (int i = 0; i < history.getCount(); i++) {
            listed |= ((TextView) history.getAdapter().getView(i, null, history).findViewById(R.id.text_item)).getText()
                    .toString().startsWith("One vote for Anna confirmed");
        }
        assertTrue(listed);
    }

    @Test
    public void c_theVoteAdsyncPagesUnlockCallReachesTheVoteTab() throws Exception {
        GameUtils.saveStringPref("device_id", "registered-device");
        Backend.registerDevice("registered-device");
        MainActivity main = openVoteTab();
        await(() -> VotingController.getInstance().isAuthenticated());

        // the page's script unlocks the votes: the tab offers to continue at once, not on a timeout
        WebView page = main.findViewById(R.id.layout_adsync_container).findViewById(R.id.adsync_webview);
        ((FragmentGameAdsync.JavaScriptHandler) shadowOf(page).getJavascriptInterface("AndroidNative")).postApiData("voting://unlock/#uuid=1", null);
        await(() -> main.findViewById(R.id.layout_unlock_votes_continue).getVisibility() == View.VISIBLE);
    }
}
