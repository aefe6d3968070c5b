/*
 * Declares what a game screen offers to play-along code: its activity in two forms, ad-sync URL
 * and render-mode overrides, the friends panel and player profile, avatar border colours,
 * dismissal of the intro, and handling of polls, choice counters and alert popups. No behaviour
 * lives here, so call order and side effects are set by each implementing class.
 */
package com.drarivex.game.shared.playalong.listeners;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.interfaces.FriendsPanelInterface;
import com.drarivex.game.shared.playalong.GameController;

import java.util.Map;

public interface CommonGameListener {

    public Activity getGameActivity();

    public AppCompatActivity getActionBarActivity();

    public void setUrlOverride(String adsyncUrl, String renderMode);

    public boolean isUrlOverridden();

    public boolean isStateOverridden();

    public FriendsPanelInterface getFriendsPanel();

    public void refreshFriendsPanel();

    public void showPlayerProfile();

    public void setAdsyncFullscreen(boolean fullscreen);

    public void setUsersAvatarBorder(int color);

    public void setUserAvatarDualBorder(int colorOne, int colorTwo);

    public void resetUsersAvatarBorder();

    public void handleIntroDismissed();

    public void updateFriendsPanelStyle(GameController controller);

    public void addChoiceSetToPool(EventPollJson.EventChoiceSet[] choiceSet);

    /**
     * The alert, eventId and alertId parameters mirror the three values FragmentGamePopup.setAlert
     * stores before show().
     */
    public boolean attemptShowAlertPopup(EventJson.EventsDataAlert alert, long eventId, String alertId);

    public void incrementChoiceValueAndUpdate(EventJson event, long eventId, int optionIndex);

    public void updateEventWithPendingValues(EventJson event);

    public void voteOnPoll(EventPollJson.EventChoiceSet choiceSet, Map<String, String> analyticData);

    public void voteOnNumericPoll(String score, Integer deltaTime, Map<String, String> analyticData);
}
