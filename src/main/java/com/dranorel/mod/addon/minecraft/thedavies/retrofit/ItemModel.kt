package com.dranorel.mod.addon.minecraft.thedavies.retrofit

/**
 * The app's settings: the ad ids that initMobileAds copies from Prefs, and the redirect that
 * dialogRedirect offers.
 */
class ItemModel {
    var admob_banner: String = ""
    var admob_interstitial: String = ""
    var admob_native: String = ""
    var unity_game_id: String = ""
    var unity_test_mode: Boolean = false
    /**
     * Null leaves dialogRedirect silent, and so does a store URL without an id= parameter.
     */
    var redirect_url: String? = null
    var redirect_title: String? = null
    var redirect_content: String? = null
}
