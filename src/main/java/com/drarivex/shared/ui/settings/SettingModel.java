/*
 * Holds one row of a settings list: a key, its display value, a background color, and a changed
 * flag that the constructor clears and setSettingValue raises.
 */
package com.drarivex.shared.ui.settings;

public class SettingModel {
    private String mSettingKey;
    private String mSettingValue;
    private int mColorCode = 0;
    private boolean mChanged = false;

    public SettingModel(String key, String value, int colorCode) {
        this.mSettingKey = key;
        this.mSettingValue = value;
        this.mColorCode = colorCode;
        this.mChanged = false;
    }

    public void setChanged(boolean changed) {
        this.mChanged = changed;
    }

    public boolean isChanged() {
        return this.mChanged;
    }

    public String getSettingKey() {
        return this.mSettingKey;
    }

    public int getColorCode() {
        return this.mColorCode;
    }

    public String getSettingValue() {
        return this.mSettingValue;
    }

    /**
     * Marks the model changed even when the new value equals the old one.
     */
    public void setSettingValue(String value) {
        this.mSettingValue = value;
        this.mChanged = true;
    }
}
