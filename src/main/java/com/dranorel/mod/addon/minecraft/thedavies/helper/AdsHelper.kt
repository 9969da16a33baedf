/*
 * Manages the app's ads. It copies the ad ids saved in Prefs into the shared ITEM_MODEL and starts
 * AdMob and Unity Ads when their ids are set. It also loads a native ad into a layout and shows
 * interstitials only after a set number of calls. initMobileAds must run first, because
 * initAdmobNative and initAdmobInterstitial read their ids from ITEM_MODEL, and an empty id turns
 * that network off. The three top-level variables hold state shared by every function here.
 * showInterstitial depends on admobInterstitial and intervalCounter, which initAdmobInterstitial
 * sets up.
 */
package com.dranorel.mod.addon.minecraft.thedavies.helper

import android.app.Activity
import android.util.Log
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.dranorel.mod.addon.minecraft.thedavies.R
import com.dranorel.mod.addon.minecraft.thedavies.retrofit.ItemModel
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds

/**
 * Filled by initMobileAds. The init functions below read their ad ids from it, so they depend on
 * that call having run.
 */
var ITEM_MODEL = ItemModel()
/**
 * Counts the showInterstitial calls still to skip before the next ad. At zero, the next call tries
 * to show an ad.
 */
var intervalCounter:Int = 0
/**
 * Stays null until initAdmobInterstitial runs with a non-empty interstitial id. showInterstitial
 * then falls back to Unity.
 */
var admobInterstitial: InterstitialAd? = null

/**
 * Copies the ad ids from the preferences into {@link ITEM_MODEL} and initializes
 * the AdMob and Unity ad networks that have ids configured.
 */
fun initMobileAds(activity: Activity) {
    val prefs = Prefs(activity)

    // Prefs getters default to an empty string, so an id that was never saved leaves its network
    // turned off in the checks below.
    ITEM_MODEL.admob_banner = prefs.admob_banner.toString()
    ITEM_MODEL.admob_interstitial = prefs.admob_interstitial.toString()
    ITEM_MODEL.admob_native = prefs.admob_native.toString()
    ITEM_MODEL.unity_game_id = prefs.unity_game_id.toString()
    ITEM_MODEL.unity_test_mode = prefs.unity_test_mode

    // AdMob starts when any of its three ids is set. The interstitial loader then checks its own
    // id again.
    if (ITEM_MODEL.admob_banner.isEmpty()
        && ITEM_MODEL.admob_interstitial.isEmpty()
        && ITEM_MODEL.admob_native.isEmpty()
    ) {
        Log.d("LOG", "Admob disable")
    }
    else
    {
        Log.d("LOG", "Init Admob Ads")
        MobileAds.initialize(activity)
        initAdmobInterstitial(activity)
    }

    if (ITEM_MODEL.unity_game_id.isEmpty()) {
        Log.d("LOG", "Unity disable")
    }
    else {
        // The test-mode flag from Prefs is passed straight to UnityAds.initialize as its third
        // argument.
        if (ITEM_MODEL.unity_test_mode) {
            Log.d("LOG", "Init Unity Ads Test Mode ")
            UnityAds.initialize(activity, ITEM_MODEL.unity_game_id, true)
        }
        else {
            Log.d("LOG", "Init Unity Ads Production ")
            UnityAds.initialize(activity, ITEM_MODEL.unity_game_id, false)
        }

        // The listener only logs. Unity finish or error events never change intervalCounter.
        UnityAds.addListener(object : IUnityAdsListener {
            override fun onUnityAdsReady(placementId: String) {
                Log.d("LOG", "onUnityAdsReady " + placementId)
            }

            override fun onUnityAdsStart(placementId: String) {
                Log.d("LOG", "onUnityAdsStart " + placementId)
            }

            override fun onUnityAdsFinish(placementId: String, finishState: UnityAds.FinishState)
            {
                if (finishState.equals(UnityAds.FinishState.COMPLETED)) {
                    Log.d("LOG", "onUnityAdsFinish " + placementId + " COMPLETED")
                }
                else if (finishState.equals(UnityAds.FinishState.SKIPPED)) {
                    Log.d("LOG", "onUnityAdsFinish " + placementId + " SKIPPED")
                }
                else if (finishState.equals(UnityAds.FinishState.ERROR)) {
                    Log.d("LOG", "onUnityAdsFinish " + placementId + " ERROR")
                }
            }

            override fun onUnityAdsError(error: UnityAds.UnityAdsError, message: String)
            {
                Log.d("LOG", "onUnityAdsError " + message)
            }
        })
    }
}

fun initAdmobNative(activity: Activity, lyNativeAds: RelativeLayout) {
    if (ITEM_MODEL.admob_native.isEmpty()){
        Log.d("LOG", "Admob Native disable")
    } else {
        // Loading is asynchronous. The layout is filled only in the callback below, once an ad
        // arrives.
        val builder = AdLoader.Builder(activity, ITEM_MODEL.admob_native)

        builder.forUnifiedNativeAd { unifiedNativeAd -> // OnUnifiedNativeAdLoadedListener implementation.
            val adView = activity.layoutInflater
                .inflate(R.layout.native_ads_layout_small, null) as UnifiedNativeAdView
            populateUnifiedNativeAdViewSmall(unifiedNativeAd, adView)

            // Clearing the container first means repeated loads replace the earlier ad instead of
            // stacking them.
            lyNativeAds.removeAllViews()
            lyNativeAds.addView(adView)
        }

        // Video in native ads starts with sound on.
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(false)
            .build()

        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()

        builder.withNativeAdOptions(adOptions)

        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d("LOG", "Failed to load Admob native ad: $errorCode")
            }
        }).build()

        adLoader.loadAd(AdRequest.Builder().build())
    }
}

fun initAdmobInterstitial(activity: Activity) {
    if (ITEM_MODEL.admob_interstitial.isEmpty()) {
        Log.d("LOG", "Admob Interstitial disable")
    } else {
        Log.d("LOG", "Init Admob Interstitial ")
        // Resetting to zero lets the first showInterstitial call show an ad as soon as one is
        // loaded.
        intervalCounter = 0

        // Create the interstitial ad and start loading it.
        admobInterstitial = InterstitialAd(activity)
        admobInterstitial?.setAdUnitId(ITEM_MODEL.admob_interstitial)
        admobInterstitial?.loadAd(AdRequest.Builder().build())

        admobInterstitial?.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                Log.d("LOG", "Interstitial admob loaded")
            }
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                Log.d("LOG", "Interstitial admob failed to load")
            }

            // Starting a new load as soon as an ad closes means the next showInterstitial call can
            // find one ready.
            override fun onAdClosed() {
                super.onAdClosed()
                // Load the next interstitial.
                admobInterstitial?.loadAd(AdRequest.Builder().build())
            }
        })
    }
}

/**
 * With an interval of 2: call 1 shows an ad and sets the counter to 2, calls 2 and 3 count it down
 * to 0, and call 4 shows the next ad. AdMob goes first, then the Unity "video" placement.
 */
fun showInterstitial(activity: Activity) {
    if (intervalCounter <= 0) {
        if (admobInterstitial != null && admobInterstitial!!.isLoaded) {
            admobInterstitial?.show()
            intervalCounter = Prefs(activity).intertitial_interval
            Log.d("LOG", "Interstitial admob Show")
        } else {
            Log.d("LOG", "Interstitial admob not loaded")
            if (UnityAds.isReady("video")) {
                Log.d("LOG", "Interstitial unity ads Show")
                UnityAds.show(activity, "video")
                intervalCounter = Prefs(activity).intertitial_interval
            }
            else {
                // The counter is not reset when no ad shows, so the next call tries again.
                Log.d("LOG", "Interstitial unity not loaded")
            }
        }
    }
    else {
        intervalCounter--
    }
}
