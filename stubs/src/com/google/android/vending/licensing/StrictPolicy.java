// Stand-in for the Play licensing strict policy (com.google.android.vending.licensing.StrictPolicy),
// which is not served. It grants nothing: LicenseChecker refuses whatever policy it is given.
package com.google.android.vending.licensing;

public class StrictPolicy {
}
