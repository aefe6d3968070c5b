package com.drarivex.game.ui.fragments;

import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.openTab;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.R;
import com.drarivex.game.engine.types.GameUser;
import com.drarivex.game.playalong.GameConnectionProblemController;
import com.drarivex.game.playalong.GameSorryNotHereController;
import com.drarivex.game.playalong.quiz.GameQuizController;
import com.drarivex.game.shared.alerts.AlertsPopup;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.ui.activities.GameActivity;
import com.drarivex.game.ui.activities.ScoreboardActivity;
import com.drarivex.game.xfactor.playalong.GameRaterController;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.config.Config;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.StandInBackend;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The PLAY tab of the main screen against the stand-in's play-along event. */
@RunWith(RobolectricTestRunner.class)
public class GameFragmentTest {

    private MainActivity mMain;

    @Rule
    public final StandInBackend backend = new StandInBackend();

    @Before
    public void pollEverySecond() {
        Config.addUserConfigEntry("server-poll-interval", "1");
        Config.addUserConfigEntry("server-vote-interval", "1");
    }

    @After
    public void pollAsShipped() {
        Config.removeUserConfigEntry("server-poll-interval");
        Config.removeUserConfigEntry("server-vote-interval");
    }

    /** Waits for done, letting the main looper and the clock run (images load on delayed handler messages). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private GameFragment openPlayTab(String state) throws Exception {
        Backend.setEventState(state);
        mMain = openTab(R.id.tab_play);
        return (GameFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static JSONObject event(String state) throws Exception {
        String all = new Scanner(GameFragmentTest.class.getResourceAsStream("/backend/events.json"), "UTF-8").useDelimiter("\\A").next();
        return new JSONObject(all.replace("{base}", Backend.baseUrl())).getJSONObject(state);
    }

    @Test
    public void eachPlayalongStateOpensItsControllerWithTheEventsData() throws Exception {
        GameFragment game = openPlayTab("poll");
        for (Config.ConfigPlaylongState entry : Config.getConfigurationObjectArray("playalong-states", Config.ConfigPlaylongState.class)) {
            for (String state : entry.states) {
                Backend.setEventState(state);
                JSONObject data = event(state).getJSONObject("data");
                await(() -> state.equals(game.getLastState()) && game.getActiveController() != null
                        && game.getActiveController().getClass().getName().equals(entry.default_package));
                View view = game.getActiveController().getView();
                View start = view.findViewById(R.id.layout_quiz_tap_here);
                if (start != null) {
                    // a quiz opens on its start page
                    start.performClick();
                }
                if (data.has("items")) {
                    ListView items = view.findViewById(R.id.list_items);
                    int count = data.getJSONArray("items").length();
                    await(() -> items.getAdapter().getCount() == count);
                    // an item plays its game in a GameActivity of its own
                    items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
                    GameActivity played = Robolectric.buildActivity(GameActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
                    GameFragment inner = (GameFragment) played.getSupportFragmentManager().findFragmentById(R.id.gameFragment);
                    String itemState = event(state).getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("type");
                    await(() -> itemState.equals(inner.getLastState()) && inner.getActiveController() instanceof GameQuizController);
                    played.finish();
                } else if (state.equals("adsync")) {
                    WebView page = view.findViewById(R.id.adsync_webview);
                    String url = event(state).getString("url");
                    await(() -> url.equals(shadowOf(page).getLastLoadedUrl()));
                } else {
                    JSONObject poll = data.has("predictor") ? data.getJSONObject("predictor")
                            : data.has("results") ? data.getJSONArray("results").getJSONObject(0) : data.getJSONArray("polls").getJSONObject(0);
                    String question = poll.getString("question");
                    await(() -> shows(view, question));
                }
            }
        }

        // an advert plays over the not-here screen
        Backend.setEventState("advert");
        String advert = event("advert").getJSONObject("data").getString("adurl-android");
        WebView ad = mMain.findViewById(R.id.adsync_container).findViewById(R.id.adsync_webview);
        await(() -> advert.equals(shadowOf(ad).getLastLoadedUrl()) && game.getActiveController() instanceof GameSorryNotHereController);

        // without its server, the connection-problem screen
        Backend.stop();
        await(() -> game.getActiveController() instanceof GameConnectionProblemController);
    }

    @Test
    public void aQuizPlayedToItsEndShowsTheStandInsReveal() throws Exception {
        GameFragment game = openPlayTab("quiz");
        await(() -> game.getView().findViewById(R.id.layout_quiz_tap_here) != null);
        game.getView().findViewById(R.id.layout_quiz_tap_here).performClick();
        JSONArray polls = event("quiz").getJSONObject("data").getJSONArray("polls");
        int[] answers = {1, 0};
        int correct = 0, points = 0;
        for (int i = 0; i < polls.length(); i++) {
            String question = polls.getJSONObject(i).getString("question");
            await(() -> shows(game.getActiveController().getView(), question));
            ViewGroup choices = game.getView().findViewById(R.id.layout_answers);
            ((ViewGroup) choices.getChildAt(answers[i])).getChildAt(0).performClick();
            if (polls.getJSONObject(i).getJSONArray("choice_set").getJSONObject(answers[i]).getBoolean("is_correct")) {
                correct++;
                points += polls.getJSONObject(i).getInt("points");
            }
        }
        String right = String.format(Config.getString("playalong_quiz__end_correct"), correct, polls.length());
        String score = String.format(Config.getString("playalong_quiz__end_score"), points);
        await(() -> game.getView().findViewById(R.id.layout_end_trivia) != null
                && shows(game.getView().findViewById(R.id.layout_end_trivia), right) && shows(game.getView().findViewById(R.id.layout_end_trivia), score));
    }

    @Test
    public void aRevealSoundThatFailedToLoadIsLoadedAgainForTheNextReveal() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AtomicBoolean loadable = new AtomicBoolean(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> loadable.get() ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
        // the server's sound config, read as the main screen starts, gives a reveal a sound to download
        // (a sound URL needs a domain or an address: the stand-in's on this machine)
        String sound = Backend.baseUrl().replace("localhost", "127.0.0.1") + "/media/reveal.mp3";
        Backend.setConfigValue("sfx-config", new JSONArray()
                .put(new JSONObject().put("relation", "decision_yes").put("sounds", new JSONArray().put(sound)))
                .put(new JSONObject().put("relation", "decision_no").put("sounds", new JSONArray().put(sound))));
        openTab(R.id.tab_latest);
        await(() -> Config.getConfigurationObjectArray("sfx-config", Config.ConfigSfx.class).length == 2);
        try {
            GameFragment game = openPlayTab("decision_time_reveal");
            // the first reveal's sound fails to load
            await(() -> !players.isEmpty());
            loadable.set(true);
            await(() -> new File(mMain.getFilesDir(), "reveal.mp3").exists());
            Backend.setEventState("poll");
            await(() -> "poll".equals(game.getLastState()));
            Backend.setEventState("decision_time_reveal");
            await(() -> players.stream().anyMatch(MediaPlayer::isPlaying));
        } finally {
            Config.getRemoteConfig().optJSONObject("config").remove("sfx-config");
        }
    }

    @Test
    public void aChoiceIsPostedAndTheScoreShowsInTheFriendsPanelAndOnTheScoreboardAndItsRevealShowsTheShares() throws Exception {
        GameFragment game = openPlayTab("poll");
        await(() -> game.getActiveController() != null && game.getView().findViewById(R.id.layout_choice_1) != null);
        String user = GameUtils.getDrarivexUserId();
        ((ViewGroup) game.getView().findViewById(R.id.layout_choice_1)).getChildAt(0).performClick();
        int points = event("poll").getJSONObject("data").getJSONArray("polls").getJSONObject(0).getInt("points");
        await(() -> Backend.score(user) == points);

        // a friend's score, asked of the stand-in when their avatar is tapped
        AdapterView<?> friends = game.getView().findViewById(R.id.friends_container);
        await(() -> friends.getAdapter().getCount() == 3);
        EventJson.EventFriends friend = (EventJson.EventFriends) friends.getAdapter().getItem(0);
        friends.performItemClick(null, 0, 0);
        TextView score = game.getView().findViewById(R.id.text_score);
        await(() -> score.getText().toString().equals(String.valueOf(Backend.score(friend.id))));

        // the player's own avatar opens the scoreboard, which lists the stand-in's players
        game.getView().findViewById(R.id.layout_player).performClick();
        ScoreboardActivity board = Robolectric.buildActivity(ScoreboardActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        ListView list = board.findViewById(R.id.list_scoreboard);
        await(() -> list.getAdapter().getCount() == 4 && ((GameUser) list.getAdapter().getItem(0)).name != null);
        assertEquals("Mette", ((GameUser) list.getAdapter().getItem(0)).name);
        assertEquals(String.valueOf(points), ((TextView) board.findViewById(R.id.text_playerscore)).getText().toString());

        // the poll's reveal shows each choice's share of the votes: the one vote is the first's
        Backend.setEventState("poll_reveal");
        int[] choices = {R.id.layout_choice_1, R.id.layout_choice_2, R.id.layout_choice_3};
        String[] shares = {"100%", "0%", "0%"};
        await(() -> {
            for (int i = 0; i < choices.length; i++) {
                TextView share = game.getView().findViewById(choices[i]).findViewById(R.id.text_choice_pct);
                if (!"poll_reveal".equals(game.getLastState()) || !shares[i].contentEquals(share.getText())) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void aPlayerNotYetOnTheScoreboardSeesItsPlayersAndAScoreOfNought() throws Exception {
        GameFragment game = openPlayTab("poll");
        await(() -> game.getActiveController() != null && game.getView().findViewById(R.id.layout_player) != null);
        game.getView().findViewById(R.id.layout_player).performClick();
        ScoreboardActivity board = Robolectric.buildActivity(ScoreboardActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        ListView list = board.findViewById(R.id.list_scoreboard);
        await(() -> list.getAdapter().getCount() == 3 && ((GameUser) list.getAdapter().getItem(0)).name != null);
        assertEquals("0", ((TextView) board.findViewById(R.id.text_playerscore)).getText().toString());
    }

    @Test
    public void aSecondDecisionTimePollShowsItsChoicesAndTakesAVote() throws Exception {
        GameFragment game = openPlayTab("decision_time");
        await(() -> game.getActiveController() != null && game.getView().findViewById(R.id.button_option_1) != null
                && game.getView().findViewById(R.id.button_option_1).findViewById(R.id.poll_img_bg).isClickable());
        String user = GameUtils.getDrarivexUserId();
        int points = event("decision_time").getJSONObject("data").getJSONArray("polls").getJSONObject(0).getInt("points");
        game.getView().findViewById(R.id.button_option_1).findViewById(R.id.poll_img_bg).performClick();
        await(() -> Backend.score(user) == points);

        // the stand-in moves on to the next poll: both its choices show again and a vote on it is sent
        Backend.setEventState("decision_time_next");
        JSONObject next = event("decision_time_next").getJSONObject("data").getJSONArray("polls").getJSONObject(0);
        String question = next.getString("question");
        await(() -> shows(game.getActiveController().getView(), question));
        View yes = game.getView().findViewById(R.id.button_option_1).findViewById(R.id.poll_img_bg);
        View no = game.getView().findViewById(R.id.button_option_2).findViewById(R.id.poll_img_bg);
        assertTrue(yes.isShown() && no.isShown());
        no.performClick();
        int total = points + next.getInt("points");
        await(() -> Backend.score(user) == total);
    }

    @Test
    public void aRatingHeldOnTheRaterIsSentAndThePollsGoOnWithItsValuesRing() throws Exception {
        GameFragment game = openPlayTab("rater");
        await(() -> game.getActiveController() instanceof GameRaterController && game.getView().findViewById(R.id.image_rater_button) != null);
        View button = game.getView().findViewById(R.id.image_rater_button);
        // the poll's image loads above the rater
        ImageView image = game.getView().findViewById(R.id.image_rater_avatar);
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        // the friend Mette rates the song 4 (p1 in the stand-in's players); Sofie (p3) does not rate
        HttpURLConnection friend = (HttpURLConnection) new URL(Backend.baseUrl() + "/api/show/vote/1051/10514").openConnection();
        friend.setDoOutput(true);
        friend.getOutputStream().write("idtoken=p1".getBytes("UTF-8"));
        assertEquals(200, friend.getResponseCode());
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (long end = System.currentTimeMillis() + 1400; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        String user = GameUtils.getDrarivexUserId();
        JSONObject poll = event("rater").getJSONObject("data").getJSONArray("polls").getJSONObject(0);
        int points = poll.getInt("points");
        await(() -> Backend.score(user) == points);

        // the polls after it carry the rating, and each ring keeps the colour of its rating: the
        // player's 3 green, Mette's 4 blue, and Sofie's the default white
        String id = poll.getString("id");
        await(() -> game.getFriendsPanel().getMe().choice_set.containsKey(id));
        shadowOf(Looper.getMainLooper()).idle();
        View ring = game.getView().findViewById(R.id.layout_player_avatar).findViewById(R.id.avatar_border);
        assertEquals(mMain.getColor(R.color.social_item_border_green), shadowOf((GradientDrawable) ring.getBackground()).getStrokeColor());
        AdapterView<?> friends = game.getView().findViewById(R.id.friends_container);
        Map<String, Integer> rings = new HashMap<>();
        for (int i = 0; i < friends.getAdapter().getCount(); i++) {
            View row = friends.getAdapter().getView(i, null, friends).findViewById(R.id.avatar_border);
            rings.put(((EventJson.EventFriends) friends.getAdapter().getItem(i)).id, shadowOf((GradientDrawable) row.getBackground()).getStrokeColor());
        }
        assertEquals(mMain.getColor(R.color.social_item_border_blue), (int) rings.get("p1"));
        assertEquals(Color.WHITE, (int) rings.get("p3"));
    }

    @Test
    public void anAlertInTheEventPopsUpAndSavingItClaimsTheVoucher() throws Exception {
        GameFragment game = openPlayTab("predictor");
        await(() -> game.getActiveController() != null && "predictor".equals(game.getLastState()));
        long now = SystemClock.uptimeMillis();
        mMain.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        View popup = game.getView().findViewById(R.id.alerts_popup_layout_container);
        await(() -> popup.isShown());

        game.getView().findViewById(R.id.save_button).performClick();
        await(() -> mMain.getSupportFragmentManager().findFragmentByTag(AlertsPopup.TAG_ALERTS) != null);
        ListView alerts = ((AlertsPopup) mMain.getSupportFragmentManager().findFragmentByTag(AlertsPopup.TAG_ALERTS)).getListView();
        await(() -> {
            for (int i = 0; alerts.getAdapter() != null && i < alerts.getAdapter().getCount(); i++) {
                AlertsJson.Alert alert = (AlertsJson.Alert) alerts.getAdapter().getItem(i);
                if (alert != null && "voucher-2".equals(alert.data.alertId)) {
                    return true;
                }
            }
            return false;
        });
    }
}
