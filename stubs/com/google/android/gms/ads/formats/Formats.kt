/*
 * Stand-in for the AdMob SDK's native ad classes, which no registry here serves: only the members that
 * the helpers call.
 */
package com.google.android.gms.ads.formats

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.VideoOptions

class NativeAdOptions(val videoOptions: VideoOptions?) {
    class Builder {
        private var videoOptions: VideoOptions? = null
        fun setVideoOptions(videoOptions: VideoOptions) = apply { this.videoOptions = videoOptions }
        fun build() = NativeAdOptions(videoOptions)
    }
}

/** An empty store or advertiser means the ad has none. */
class UnifiedNativeAd(
    val headline: String?,
    val body: String?,
    val callToAction: String?,
    val store: String,
    val advertiser: String,
    val starRating: Double?,
    val icon: Image?,
) {
    class Image(val drawable: Drawable)

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}

class UnifiedNativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var storeView: View? = null
    var advertiserView: View? = null
    var starRatingView: View? = null
    private var nativeAd: UnifiedNativeAd? = null

    /**
     * Only keeps the ad, unlike AdMob, which also registers the asset views for clicks.
     */
    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        this.nativeAd = nativeAd
    }
}
