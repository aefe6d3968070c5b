package com.drarivex.game.shared.playalong.listeners;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

/**
 * Host callbacks for the in-game alert popup.
 */
public interface GamePopupListener {
    public FragmentActivity popupParentActivity();

    public void closePopupPressed();

    public void savePopupPressed();

    public void openAlertsPopup();

    public void popupRequestStartActivity(Intent intent);

    public void receivedClosePopupResponse();

    public void receivedSavePopupResponse();
}
