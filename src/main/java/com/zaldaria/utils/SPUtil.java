/*
 * Wraps one SharedPreferences instance in typed getters and setters whose keys all come from
 * Consts, so each flag, price, URL and choice is read and written under the same key. Each setter
 * opens its own editor and calls commit(), which writes synchronously and returns whether the
 * write succeeded. Calling several setters in a row therefore means several separate writes. A
 * getter returns its default when its key was never written: false for most flags, true for auto
 * early media, "Error" for prices, "none" for the camera URL, and null for version, ringtone and
 * assistant choice.
 */
package com.zaldaria.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SPUtil {

    private SharedPreferences mSharedPreferences;

    /**
     * Uses whatever preferences file the caller passes, while the Context constructor always takes
     * the default file, so two instances share data only if they wrap the same file.
     */
    public SPUtil(SharedPreferences mSharedPreferences) {
        this.mSharedPreferences = mSharedPreferences;
    }

    public SPUtil(Context context) {
        this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    public boolean getPremiumExtraButtons() {
        return mSharedPreferences.getBoolean(Consts.IAB_EXTRA_BUTTONS_IN_DAAT, false);
    }

    /**
     * Reads the key that setIgnoreCallInDoorAndAccess writes.
     */
    public boolean getIgoreCallInDoorAndAccess() {
        return mSharedPreferences.getBoolean(Consts.DAAT_IGNORE_CALL_DECLINE_BTN, false);
    }

    public boolean getPremiumUser() {
        return mSharedPreferences.getBoolean(Consts.IAB_PREMIUM, false);
    }

    public boolean getPremiumDoorAndAccess() {
        return mSharedPreferences.getBoolean(Consts.IAB_DOOR_AND_ACCESS_TAB, false);
    }

    /**
     * Reads the flag that setGoogleAccount writes; it is false until that setter has been called.
     */
    public boolean isAccount() {
        return mSharedPreferences.getBoolean(Consts.IAB_IS_ACCOUNT, false);
    }

    /**
     * Returns the literal "Error" when no price was stored, so a caller must compare against that
     * text to detect a missing price; getDoorAndAccessPrice behaves the same way.
     */
    public String getVideoPrice() {
        return mSharedPreferences.getString(Consts.IAB_VIDEO_PRICE, "Error");
    }

    public boolean getOpeningDoorsorLightState() {
        return mSharedPreferences.getBoolean(Consts.DDA_SWITCH_LIGHT_OR_DOOR, false);
    }

    /**
     * Returns "none", not null, when no URL was saved.
     */
    public String getCameraUrl() {
        return mSharedPreferences.getString(Consts.DAA_CAMERA_URL, "none");
    }

    public String getDoorAndAccessPrice() {
        return mSharedPreferences.getString(Consts.IAB_DOOR_AND_ACCESS_TAB_PRICE, "Error");
    }

    public boolean setPremiumExtraButtons(boolean isPremiumExtraButtons) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(Consts.IAB_EXTRA_BUTTONS_IN_DAAT, isPremiumExtraButtons);

        return editor.commit();
    }

    public boolean setPremiumUser(boolean premiumUser) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(Consts.IAB_PREMIUM, premiumUser);

        return editor.commit();
    }

    public boolean setDoorAndAccessPrice(String price) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(Consts.IAB_DOOR_AND_ACCESS_TAB_PRICE, price);

        return editor.commit();
    }

    public boolean setPremiumDoorAndAccess(boolean premium) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(Consts.IAB_DOOR_AND_ACCESS_TAB, premium);

        return editor.commit();
    }


    public boolean setGoogleAccount(boolean google) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(Consts.IAB_IS_ACCOUNT, google);

        return editor.commit();
    }


    public boolean setIgnoreCallInDoorAndAccess(boolean value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(Consts.DAAT_IGNORE_CALL_DECLINE_BTN, value);

        return editor.commit();
    }

    public boolean setRingtoneName(String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(Consts.PREFS_RINGTONE, value);

        return editor.commit();
    }

    /**
     * Unlike the other setters, this one discards commit()'s result, so callers cannot learn
     * whether the write succeeded.
     */
    public void setVersionOfApplication(String version) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(Consts.APP_VERSION_SP, version);
        editor.commit();
    }

    /**
     * Returns null until setVersionOfApplication has stored a value.
     */
    public String getVersionOfApplication() {
        return mSharedPreferences.getString(Consts.APP_VERSION_SP, null);
    }

    /**
     * Returns null when no ringtone was stored; the ringtone defaults in Consts are not
     * substituted here.
     */
    public String getRingtoneName() {
        return mSharedPreferences.getString(Consts.PREFS_RINGTONE, null);
    }

    public boolean setVideoPrice(String price) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(Consts.IAB_VIDEO_PRICE, price);

        return editor.commit();
    }

    public boolean setOpeningDoorsorLightState(boolean isOpening) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(Consts.DDA_SWITCH_LIGHT_OR_DOOR, isOpening);

        return editor.commit();
    }

    public boolean setCameraUrl(String url) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(Consts.DAA_CAMERA_URL, url);

        return editor.commit();
    }

    public String getAssistantChoice() {
        return mSharedPreferences.getString(Consts.ASSISTANT_CHOICE, null);
    }

    public boolean setAssistantChoice(String assistantChoice) {
        return mSharedPreferences.edit().putString(Consts.ASSISTANT_CHOICE, assistantChoice).commit();
    }

    public boolean getLockEnabled() {
        return mSharedPreferences.getBoolean(Consts.LOCK_ENABLED, false);
    }

    /**
     * Takes a boxed Boolean, so passing null throws NullPointerException when putBoolean unboxes
     * it.
     */
    public boolean setLockEnabled(Boolean lockEnabled) {
        return mSharedPreferences.edit().putBoolean(Consts.LOCK_ENABLED, lockEnabled).commit();
    }

    /**
     * Defaults to true, the only boolean getter here whose unset value is enabled.
     */
    public boolean getAutoEarlyMedia() {
        return mSharedPreferences.getBoolean(Consts.PREFS_AUTO_EARLY_MEDIA, true);
    }

    public boolean setAutoEarlyMedia(boolean autoEarlyMedia) {
        return mSharedPreferences.edit().putBoolean(Consts.PREFS_AUTO_EARLY_MEDIA, autoEarlyMedia).commit();
    }
}
