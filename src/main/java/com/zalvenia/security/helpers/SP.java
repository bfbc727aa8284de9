/*
 * Wraps one private preferences file in typed static getters and setters for licence, account,
 * feature switches and check times. Writes use apply, so they return before reaching disk but
 * later reads see them at once. Only getLicence and getZalveniaAccount initialise the preferences
 * themselves; every other call needs init to have run.
 */
package com.zalvenia.security.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * The app's shared preferences behind static calls. MOD.init (or init) must run first.
 */
public class SP {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static SharedPreferences prefs;

    public static void init(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("security", Context.MODE_PRIVATE);
    }

    /** True when no version check has succeeded in the last 24 hours. */
    public static boolean needVersionCheck() {
        // Never checked reads 0, so the difference is huge and a check is due; a check 23 hours
        // ago gives false.
        return System.currentTimeMillis() - prefs.getLong("VERSION_CHECKED", 0) >= DAY;
    }

    public static void setVersionChecked() {
        prefs.edit().putLong("VERSION_CHECKED", System.currentTimeMillis()).apply();
    }

    public static String getCurrentDatabaseVersion() {
        // "0" until a version has been stored.
        return prefs.getString("DATABASE_VERSION", "0");
    }

    public static ZLicence getLicence(Context ctx) {
        init(ctx);
        ZLicence licence = new ZLicence();
        licence.status = prefs.getBoolean("LICENCE_STATUS", false);
        licence.testLicense = prefs.getBoolean("LICENCE_TEST", false);
        // contains tells a stored date from an absent one, which becomes null rather than the
        // epoch.
        licence.dateEnd = prefs.contains("LICENCE_END") ? new Date(prefs.getLong("LICENCE_END", 0)) : null;
        licence.dateStart = prefs.contains("LICENCE_START") ? new Date(prefs.getLong("LICENCE_START", 0)) : null;
        return licence;
    }

    public static void setLicence(ZLicence licence) {
        // Both dates are removed before rewriting, so a null date clears any old value instead of
        // leaving it stored.
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean("LICENCE_STATUS", licence.status)
                .putBoolean("LICENCE_TEST", licence.testLicense)
                .remove("LICENCE_END").remove("LICENCE_START");
        if (licence.dateEnd != null) editor.putLong("LICENCE_END", licence.dateEnd.getTime());
        if (licence.dateStart != null) editor.putLong("LICENCE_START", licence.dateStart.getTime());
        editor.apply();
    }

    public static void setFCMToken(String token) {
        prefs.edit().putString("FCM_TOKEN", token).apply();
    }

    /** The stored account, or null when none is stored. */
    public static ZalveniaAccount getZalveniaAccount(Context ctx) {
        init(ctx);
        // Only the session key is stored; no key means no account.
        String sessionKey = prefs.getString("SESSION_KEY", null);
        return sessionKey == null ? null : new ZalveniaAccount(sessionKey);
    }

    public static boolean getWebFilterEnabled() {
        return prefs.getBoolean("WEBFILTER_ENABLED", false);
    }

    public static void setWebfilterEnabled(boolean enabled) {
        prefs.edit().putBoolean("WEBFILTER_ENABLED", enabled).apply();
    }

    public static boolean getParentalLockEnabled() {
        return prefs.getBoolean("PL_ENABLED", false);
    }

    public static void setParentalLockEnabled(boolean enabled) {
        prefs.edit().putBoolean("PL_ENABLED", enabled).apply();
    }

    /** Each parental-lock category is on unless stored off. */
    public static boolean isPLCategoryActive(String category) {
        // Categories are stored under the PL_ prefix and default to true, so a category never
        // written is active.
        return prefs.getBoolean("PL_" + category, true);
    }

    public static boolean getRealoadSites() {
        return prefs.getBoolean("RELOAD_SITES", false);
    }

    public static void setRealoadSites(boolean reload) {
        prefs.edit().putBoolean("RELOAD_SITES", reload).apply();
    }

    public static boolean isDeviceAdmin() {
        return prefs.getBoolean("DEVICE_ADMIN", false);
    }

    public static void setDeviceAdmin(boolean admin) {
        prefs.edit().putBoolean("DEVICE_ADMIN", admin).apply();
    }

    /** Antitheft switches: AT_ENABLED, AT_LOCK, AT_WIPE, AT_PHOTO; all off until set. */
    public static boolean getATCategory(String category) {
        // The category string is the key itself with no prefix, so it must differ from every other
        // key in this file.
        return prefs.getBoolean(category, false);
    }

    public static void setATCategory(String category, boolean on) {
        prefs.edit().putBoolean(category, on).apply();
    }

    public static String getAntitheftPassword() {
        // Empty string until a password is saved.
        return prefs.getString("AT_PASSWORD", "");
    }

    public static void setAntitheftPassword(String password) {
        prefs.edit().putString("AT_PASSWORD", password).apply();
    }
}
