/*
 * Declares the view-and-controller side of the vote fragment. It has calls to create it on a
 * parent view, populate it and destroy it. It switches between message states: loading, no
 * connection, registering, not registered, limit reached, vote closed and vote open. It shows
 * adsync content from a URL or hides it, moves the contestant pagers, updates contestant names and
 * purchase buttons, and toggles carousel and banner visibility.
 */
package com.drarivex.contentbase.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.shared.engine.types.ContestantJson;

/**
 * The View and Controller Interface for the VoteFragment
 */
public interface VoteFragmentVCInterface {

    void updateIAPButtons(boolean actuallyVoteNow);

    void updateContestantNameAndTeam(ContestantJson contestantInfo);
    int getCurrentPagerPosition();

    View getView();
    void setBannerClickToContinueVisible(boolean bFlag);

    /**
     * Dimming the vote button and blocking it are passed as two separate flags.
     */
    void setVoteButtonDimmed(boolean dim, boolean block);


    void hideAdsync();

    void showNotRegisteredMsg();

    void showNotRegisteredLimitReachedMsg();

    void setLoadingText(String msg, boolean showWheel);

    void showVoteClosedMsg();

    void scrollNewContestantPagersToPosition(int position);

    void showVoteOpenView();

    void setAdsyncHung(boolean b);

    void showLoadingMsg();

    void showNoConnectionMsg();

    void showRegisteringMsg();

    void setContestantCarouselVisible(boolean vis);

    void onCreateVC(View parentView, LayoutInflater inflater, ViewGroup container);

    boolean isContestantCarouselVisible();

    void populateView();

    void doShowAdsync(String adsyncUrl);

    void onDestroyVC();

    void doLoadAllSponsorImages();

    String getAdsyncUrl();
}
