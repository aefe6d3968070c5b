package com.drarivex.game.shared.alerts;

import com.drarivex.game.shared.engine.types.AlertsJson;

/*
    Callback interface used to interact between the card containing a sponsored voucher and the Alerts List.
 */
public interface VoucherClickListener {
    /**
     * Called with the alert whose voucher card was tapped.
     */
    void onVoucherClicked(final AlertsJson.Alert alert);
}
