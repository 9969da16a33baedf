/*
 * Stores the app's settings in a private SharedPreferences file named after the package. It holds
 * a privacy flag, a first-run flag, the ad ids, the Unity test mode, a more-app string and the
 * interstitial interval. Each getter reads the stored value on every access, and each setter saves
 * through apply(), which writes to disk in the background.
 */
package com.dranorel.mod.addon.minecraft.thedavies.helper

import android.content.Context
import android.content.SharedPreferences

private const val PRIVACY_POLICY = "privacy_policy"
private const val FIRST_LOADING = "first_loading"

private const val ADMOB_BANNER = "admob_banner"
private const val ADMOB_INTERSTITIAL = "admob_interstitial"
private const val ADMOB_NATIVE = "admob_native"

private const val UNITY_GAME_ID = "unity_game_id"
private const val UNITY_TEST_MODE = "unity_test_mode"

private const val MORE_APP = "more_app"

private const val INTERTITIAL_INTERVAL = "intertitial_interval"

class Prefs (context: Context) {
    /**
     * Every Prefs instance opens the same file, so a value saved through one instance can be read
     * through any other.
     */
    val prefs: SharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    var privacy_policy: Boolean
        get() = prefs.getBoolean(PRIVACY_POLICY, false)
        set(value) = prefs.edit().putBoolean(PRIVACY_POLICY, value).apply()

    /**
     * Reads as true until something saves false.
     */
    var first_loading: Boolean
        get() = prefs.getBoolean(FIRST_LOADING, true)
        set(value) = prefs.edit().putBoolean(FIRST_LOADING, value).apply()

    /**
     * The ad id getters default to an empty string, and initMobileAds treats an empty id as that
     * network being turned off.
     */
    var admob_banner: String?
        get() = prefs.getString(ADMOB_BANNER, "")
        set(value) = prefs.edit().putString(ADMOB_BANNER, value).apply()

    var admob_interstitial: String?
        get() = prefs.getString(ADMOB_INTERSTITIAL, "")
        set(value) = prefs.edit().putString(ADMOB_INTERSTITIAL, value).apply()

    var admob_native: String?
        get() = prefs.getString(ADMOB_NATIVE, "")
        set(value) = prefs.edit().putString(ADMOB_NATIVE, value).apply()

    var unity_game_id: String?
        get() = prefs.getString(UNITY_GAME_ID, "")
        set(value) = prefs.edit().putString(UNITY_GAME_ID, value).apply()

    var unity_test_mode: Boolean
        get() = prefs.getBoolean(UNITY_TEST_MODE, false)
        set(value) = prefs.edit().putBoolean(UNITY_TEST_MODE, value).apply()

    var more_app: String?
        get() = prefs.getString(MORE_APP, "")
        set(value) = prefs.edit().putString(MORE_APP, value).apply()

    /**
     * The default of 0 means showInterstitial tries to show an ad on every call.
     */
    var intertitial_interval: Int
        get() = prefs.getInt(INTERTITIAL_INTERVAL, 0)
        set(value) = prefs.edit().putInt(INTERTITIAL_INTERVAL, value).apply()
}
