/*
 * Stand-in for the Unity Ads SDK, which no registry here serves: only the members that the helpers call.
 * It fetches no ads: the "video" placement is ready once initialized, and a show completes at once.
 */
package com.unity3d.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

interface IUnityAdsListener {
    fun onUnityAdsReady(placementId: String)
    fun onUnityAdsStart(placementId: String)
    fun onUnityAdsFinish(placementId: String, finishState: UnityAds.FinishState)
    fun onUnityAdsError(error: UnityAds.UnityAdsError, message: String)
}

object UnityAds {
    enum class FinishState { COMPLETED, SKIPPED, ERROR }
    enum class UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    private val listeners = mutableListOf<IUnityAdsListener>()
    private var gameId: String? = null

    fun initialize(activity: Activity, gameId: String, testMode: Boolean) {
        this.gameId = gameId
        Handler(Looper.getMainLooper()).post { listeners.toList().forEach { it.onUnityAdsReady("video") } }
    }

    fun addListener(listener: IUnityAdsListener) {
        listeners.add(listener)
    }

    /**
     * Ignores placementId: any id is ready after initialize, unlike Unity Ads, which checks each.
     */
    fun isReady(placementId: String) = gameId != null

    fun show(activity: Activity, placementId: String) {
        listeners.forEach { it.onUnityAdsStart(placementId) }
        listeners.forEach { it.onUnityAdsFinish(placementId, FinishState.COMPLETED) }
    }

    /** Statics outlive a Robolectric test: a test starts from here. */
    fun reset() {
        listeners.clear()
        gameId = null
    }
}
