package com.drarivex.contentbase.ui.fragments;

import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.await;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.shows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.SocialItemDetailActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.ui.fragments.StatusUpdateDialogFragment;

import backend.StandInBackend;
import backend.TwitterStandIn;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A contestant's tweet opened from the Twitter sub-tab: reply, retweet, favourite and follow. */
@RunWith(RobolectricTestRunner.class)
public class SocialItemDetailFragmentTest {

    @Rule
    public final StandInBackend backend = new StandInBackend();

    @Test
    public void aSignedInUsersReplyRetweetFavouriteAndFollowReachTwitter() throws Exception {
        String[] token = TwitterStandIn.issueAccessToken();
        GameUtils.saveStringPref("twitter_access_token", token[0]);
        GameUtils.saveStringPref("twitter_access_token_secret", token[1]);
        TweetStore.getInstance().getAccount().refresh();

        MainActivity main = ContestantsFragmentTest.bo().get();
        main.findViewById(R.id.ic_tab_twitter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView tweets = main.findViewById(R.id.listview);
        await(() -> shows(tweets, "Last rehearsal done"));
        int first = tweets.getAdapter().getCount() - 1;
        tweets.performItemClick(tweets.getAdapter().getView(first, null, tweets), first, first);
        Intent opened = shadowOf(main).getNextStartedActivity();
        SocialItemDetailActivity detail = Robolectric.buildActivity(SocialItemDetailActivity.class, opened).setup().get();

        detail.findViewById(R.id.reply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StatusUpdateDialogFragment reply = (StatusUpdateDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("reply");
        EditText text = reply.getView().findViewById(R.id.tweet);
        text.setText("@bo " + new String(new char[137]).replace('\0', '!'));
        reply.getView().findViewById(R.id.send_tweet).performClick();
        assertEquals("Your tweet is too long", ShadowToast.getTextOfLatestToast());
        text.setText("@bo What a set!");
        reply.getView().findViewById(R.id.send_tweet).performClick();
        await(() -> TwitterStandIn.posted().size() == 1);
        JSONObject posted = TwitterStandIn.posted().get(0);
        assertEquals("@bo What a set!", posted.getString("text"));
        assertEquals(9002, posted.getLong("in_reply_to_status_id"));

        detail.findViewById(R.id.retweet).performClick();
        await(() -> TwitterStandIn.retweeted().contains(9002L));
        detail.findViewById(R.id.favourite).performClick();
        await(() -> TwitterStandIn.favourites().contains(9002L));
        detail.findViewById(R.id.follow_button).performClick();
        await(() -> TwitterStandIn.friends().contains(2002L) && shows(detail.getWindow().getDecorView(), "Following"));
    }
}
