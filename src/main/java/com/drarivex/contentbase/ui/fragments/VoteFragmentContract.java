/*
 * Declares what a vote screen's controller provides: contestant data and the contestant pool,
 * creating and reading the main and thumbnail contestant adapters, and the initial pager position.
 * It also covers voting for the current contestant, thumbnail pager navigation, an adsync timeout
 * timer, closing adsync, ad tracking, unlocking votes and refreshing the view. The adapter and
 * refresh types are nested classes of VoteFragment.
 */
package com.drarivex.contentbase.ui.fragments;

import com.drarivex.game.shared.playalong.listeners.GameAdsyncListener;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.List;

public interface VoteFragmentContract {

    GameAdsyncListener getGameAdsyncListener();

    ContestantJson getContestantInfo();

    ContestantJson getContestantOveride();

    void setInitialPosition(int pos);

    int getInitialPosition();

    VoteFragment.MainContestantAdapter getContestantAdapter();

    void createMainContestantAdapter(int initialPos);

    VoteFragment.ContestantThumbnailAdapter getContestantThumbnailAdapter();

    void createContestantThumbnailAdapter(int firstDisplayedThumbnail, int selectedPosition);

    void doVoteForCurrentContestant();
    List<ContestantJson> getContestantPool();

    /**
     * The timeout length is given in seconds.
     */
    void startAdsyncTimeoutTimer(int secs);

    // TODO should this be part of the VC?
    void updateView(VoteFragment.VoteRefresh voteRefresh);

    void launchMoreWaysToVoteUrl();

    void onClickContestantThumbnailPagerLeft();

    void onClickContestantThumbnailPagerRight();

    void unlockVotes();

    void trackLargeAdShown();

    void trackBannerAdShown();

    void closeAdsync();
}
