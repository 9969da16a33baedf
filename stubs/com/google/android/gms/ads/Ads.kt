/*
 * Stand-in for the AdMob SDK, which no registry here serves: only the members that the helpers call.
 * It fetches no ads: a load succeeds at once, and the native loader hands on one placeholder ad.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

private fun post(callback: () -> Unit) {
    Handler(Looper.getMainLooper()).post(callback)
}

object MobileAds {
    fun initialize(context: Context) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClosed() {}
}

class VideoOptions(val startMuted: Boolean) {
    class Builder {
        private var startMuted = true
        fun setStartMuted(startMuted: Boolean) = apply { this.startMuted = startMuted }
        fun build() = VideoOptions(startMuted)
    }
}

class InterstitialAd(context: Context) {
    private var listener: AdListener? = null
    var isLoaded = false
        private set

    fun setAdUnitId(adUnitId: String) {}

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) {
        // Loaded at once without any request, unlike AdMob, where isLoaded turns true only after a
        // network load.
        isLoaded = true
        post { listener?.onAdLoaded() }
    }

    /** The stand-in has no ad screen: a shown ad is used up and closes at once. */
    fun show() {
        if (isLoaded) {
            isLoaded = false
            post { listener?.onAdClosed() }
        }
    }
}

class AdLoader(private val listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?) {
    fun loadAd(request: AdRequest) {
        val ad = UnifiedNativeAd("Stand-in ad", "An ad of the stand-in network.", "Install", "Store", "", null,
            UnifiedNativeAd.Image(ColorDrawable(0xFF43A047.toInt())))
        post { listener?.onUnifiedNativeAdLoaded(ad) }
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null
        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) =
            apply { this.listener = listener }
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun withAdListener(listener: AdListener) = this
        fun build() = AdLoader(listener)
    }
}
