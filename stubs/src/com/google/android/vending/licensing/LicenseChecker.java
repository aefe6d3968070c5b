// Stand-in for the Play licence check (com.google.android.vending.licensing.LicenseChecker), which is
// not served. There is no licence server here, so it ALWAYS refuses: every check answers
// NOT_LICENSED with no signed data and no signature. No setting, date, policy or class changes that.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** The licence server's response code for an app the user holds no licence for. */
    private static final int NOT_LICENSED = 0x1;

    public LicenseChecker(Context context, StrictPolicy policy) {
    }

    public synchronized void checkAccess(LicenseCallback callback) {
        callback.dataFromServer(NOT_LICENSED, null, null);
    }
}
