package com.dranorel.mod.addon.minecraft.thedavies.helper

import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.dranorel.mod.addon.minecraft.thedavies.R

/**
 * Fills the small native layout from the ad. Registering each filled view on adView lets the ad
 * library attribute clicks and impressions to the right asset.
 */
fun populateUnifiedNativeAdViewSmall(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView)
{
    val primary = adView.findViewById<TextView>(R.id.primary)
    val secondary = adView.findViewById<TextView>(R.id.secondary)
    val tertiary = adView.findViewById<TextView>(R.id.tertiary)
    val ratingBar = adView.findViewById<RatingBar>(R.id.rating_bar)
    // The rating bar only displays a value, so user input is disabled.
    ratingBar.isEnabled = false
    val cta = adView.findViewById<Button>(R.id.cta)
    val icon = adView.findViewById<ImageView>(R.id.icon)

    val store = nativeAd.store
    val advertiser = nativeAd.advertiser
    val headline = nativeAd.headline
    val body = nativeAd.body
    val callToAction = nativeAd.callToAction
    val starRating = nativeAd.starRating
    var secondaryText: String

    val nativeAdIcon = nativeAd.icon

    adView.callToActionView = cta
    adView.headlineView = primary
    secondary.visibility = View.VISIBLE
    // The store name is shown only when the ad has no advertiser. Otherwise the advertiser takes
    // the secondary line, and with neither the line is blank.
    if (adHasOnlyStore(nativeAd)) {
        adView.storeView = secondary
        secondaryText = store
    } else if (!TextUtils.isEmpty(advertiser)) {
        adView.advertiserView = secondary
        secondaryText = advertiser
    }
    else {
        secondaryText = ""
    }

    // Populate the Native ad view
    primary.text = headline
    cta.text = callToAction

    // Set the secondary view to be the star rating if available.
    if (starRating != null && starRating > 0) {
        secondary.visibility = View.GONE
        ratingBar.visibility = View.VISIBLE
        // The rating is shown on a five-star scale.
        ratingBar.max = 5
        ratingBar.rating = starRating.toFloat()
        adView.starRatingView= ratingBar
    }
    else {
        secondary.text = secondaryText
        secondary.visibility = View.VISIBLE
        ratingBar.visibility = View.GONE
    }

    // Set the Icon view.
    if (nativeAdIcon != null) {
        icon.visibility = View.VISIBLE
        icon.setImageDrawable(nativeAdIcon.drawable)
    }
    else {
        icon.visibility = View.GONE
    }

    // Set the Body view.
    if (tertiary != null) {
        tertiary.text = body
        adView.bodyView = tertiary
    }

    // Finish The NativeAd.
    adView.setNativeAd(nativeAd)
}

/**
 * Helper method that returns if the ad has ONLY the store filled in.
 *
 * @param nativeAd The native ad.
 * @return If the ad contains ONLY a store (no advertiser), return {@code true}, else {@code false}.
 */
private fun adHasOnlyStore(nativeAd: UnifiedNativeAd): Boolean {
    val store = nativeAd.store
    val advertiser = nativeAd.advertiser
    // True only for a non-empty store together with an empty or null advertiser.
    return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser)
}
