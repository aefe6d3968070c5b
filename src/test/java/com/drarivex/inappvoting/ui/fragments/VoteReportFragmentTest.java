package com.drarivex.inappvoting.ui.fragments;

import static com.drarivex.contentbase.ui.fragments.VoteFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.drarivex.contentbase.ui.adapters.NavigationListAdapter;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.engine.VotingBackend;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.ui.activities.VoteReportActivity;
import com.drarivex.inappvoting.ui.activities.VoteSupportActivity;

import backend.Backend;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reporting a voting problem from the voting help screen. */
@RunWith(RobolectricTestRunner.class)
public class VoteReportFragmentTest {

    @Rule
    public final VotingBackend backend = new VotingBackend();

    /** The report form, opened as the app opens it: drawer, voting help, report a problem. */
    private static VoteReportActivity openForm() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> VotingController.getInstance().getVotingHistoryDB() != null);
        ListView drawer = main.findViewById(R.id.option_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((NavigationListAdapter.NavbarButtonEntry) drawer.getItemAtPosition(i)).type == NavigationListAdapter.NavbarButtonType.VOTING_HELP) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        Activity help = Robolectric.buildActivity(VoteSupportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        help.findViewById(R.id.button_report).performClick();
        Intent report = shadowOf(help).getNextStartedActivity();
        return Robolectric.buildActivity(VoteReportActivity.class, report).setup().get();
    }

    private static void fill(Activity form, String name, String email, String phone, String question) {
        ((EditText) form.findViewById(R.id.edittxt_name)).setText(name);
        ((EditText) form.findViewById(R.id.edittxt_email)).setText(email);
        ((EditText) form.findViewById(R.id.edittxt_phone)).setText(phone);
        ((EditText) form.findViewById(R.id.edittxt_question)).setText(question);
        form.findViewById(R.id.button_submit).performClick();
    }

    @Test
    public void reportWithTheUsersFieldsReachesTheVoteServer() throws Exception {
        VoteReportActivity form = openForm();
        fill(form, "Ann Berg", "ann@example.com", "+4512345678", "My vote did not count");
        assertTrue(form.isFinishing());

        await(() -> Backend.reports().size() == 1);
        JSONObject sent = Backend.reports().get(0);
        assertEquals("Ann Berg", sent.getString("name"));
        assertEquals("ann@example.com", sent.getString("email"));
        assertEquals("+4512345678", sent.getString("phone"));
        assertTrue(sent.getString("message").startsWith("My vote did not count"));
    }

    @Test
    public void emptyRequiredFieldShowsTheFormErrorAndSendsNothing() throws Exception {
        VoteReportActivity form = openForm();
        fill(form, "Ann Berg", "ann@example.com", "", "My vote did not count");

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please check the form", shadowOf(error).getTitle().toString());
        assertEquals("Please fill in every field.", shadowOf(error).getMessage().toString());
        assertFalse(form.isFinishing());
        assertTrue(Backend.reports().isEmpty());
    }
}
