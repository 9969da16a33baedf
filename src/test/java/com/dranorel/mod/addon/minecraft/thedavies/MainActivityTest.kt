/*
 * Robolectric tests of MainActivity and the helpers it calls, run against ad classes that load at
 * once and post their callbacks to the main looper. Each test resets the shared globals, then
 * writes Prefs before launch, because the ad setup reads them during onCreate. After each launch
 * or click the main looper is idled, so that posted callbacks run before the asserts. The small
 * helpers read the "LOG" messages, the latest dialog and the next started activity.
 */
package com.dranorel.mod.addon.minecraft.thedavies

import android.Manifest
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.dranorel.mod.addon.minecraft.thedavies.helper.*
import com.dranorel.mod.addon.minecraft.thedavies.retrofit.ItemModel
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.unity3d.ads.UnityAds
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The store page the share, rate and more-apps tests expect; it ends in the app's package
     * name.
     */
    private val store = "https://play.google.com/store/apps/details?id=com.dranorel.mod.addon.minecraft.thedavies"

    /**
     * ITEM_MODEL, the interstitial, the interval counter and the UnityAds statics outlive a test,
     * so each test starts from an empty model, no interstitial and a counter of 0.
     */
    @Before
    fun reset() {
        ITEM_MODEL = ItemModel()
        admobInterstitial = null
        intervalCounter = 0
        UnityAds.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Writes first_loading and any other settings before the build, since onCreate reads them;
     * setup() takes the activity through to resumed, and idling then runs the posted ad callbacks.
     */
    private fun launch(firstLaunch: Boolean = false, settings: Prefs.() -> Unit = {}): MainActivity {
        Prefs(app).apply { first_loading = firstLaunch }.settings()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /**
     * Returns the activity start the click caused, or null if there was none.
     */
    private fun MainActivity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        idle()
        return shadowOf(this).nextStartedActivity
    }

    private fun logs() = ShadowLog.getLogsForTag("LOG").map { it.msg }

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    /**
     * Headline, body and call to action stay fixed; only the store, advertiser and rating vary
     * between the cases below.
     */
    private fun ad(store: String = "", advertiser: String = "", stars: Double? = null) =
        UnifiedNativeAd("Headline", "Body", "Go", store, advertiser, stars, null)

    @Test
    fun startOpensTheMainScreenFromTheLauncher() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = launch()
        for ((id, word) in listOf(R.id.btnDownload to "Download", R.id.btnShare to "Share", R.id.btnRate to "Rate",
                R.id.btnMoreApps to "More apps", R.id.btnPrivacy to "Privacy policy")) {
            assertEquals(word, activity.findViewById<TextView>(id).text)
        }
        // With no stored ids, each ad path logs its disable message and the native box stays
        // empty.
        assertEquals(0, activity.findViewById<RelativeLayout>(R.id.lyNativeAds).childCount)
        assertTrue(logs().containsAll(listOf("Admob disable", "Unity disable", "Admob Native disable")))
    }

    @Test
    fun adSetupTakesTheStoredIds() {
        // The ids in Prefs reach ITEM_MODEL through initMobileAds; the interstitial is loaded at
        // once, and UnityAds reports video ready once the looper idles. The trailing space in the
        // test-mode message is part of the logged text.
        launch { admob_interstitial = "inter"; admob_native = "native"; unity_game_id = "game"; unity_test_mode = true }
        assertEquals("inter", ITEM_MODEL.admob_interstitial)
        assertEquals("native", ITEM_MODEL.admob_native)
        assertEquals("game", ITEM_MODEL.unity_game_id)
        assertTrue(admobInterstitial!!.isLoaded)
        assertTrue(UnityAds.isReady("video"))
        assertTrue(logs().containsAll(listOf("Init Admob Ads", "Init Unity Ads Test Mode ", "onUnityAdsReady video")))
    }

    @Test
    fun adSetupLeavesOffWhatHasNoId() {
        // Only a banner id: AdMob starts, but the interstitial and Unity stay off.
        val activity = launch { admob_banner = "banner" }
        assertTrue(logs().containsAll(listOf("Init Admob Ads", "Admob Interstitial disable", "Unity disable")))
        assertNull(admobInterstitial)
        assertFalse(UnityAds.isReady("video"))
        // Calling initMobileAds again shows that it reads Prefs anew: with no banner id AdMob is
        // off, and a game id with unity_test_mode never set starts Unity in production mode.
        Prefs(activity).apply { admob_banner = ""; unity_game_id = "game" }
        ShadowLog.clear()
        initMobileAds(activity)
        assertEquals(listOf("Admob disable", "Init Unity Ads Production "), logs())
    }

    @Test
    fun nativeAdFillsTheBoxWithHeadlineAndBodyApart() {
        val box = launch { admob_native = "native" }.findViewById<RelativeLayout>(R.id.lyNativeAds)
        assertEquals(1, box.childCount)
        val adView = box.getChildAt(0) as UnifiedNativeAdView
        // These texts and the icon come from the ad the native loader hands on; it has a store and
        // an icon, so both show.
        assertEquals("Stand-in ad", adView.findViewById<TextView>(R.id.primary).text)
        assertEquals("An ad of the stand-in network.", adView.findViewById<TextView>(R.id.tertiary).text)
        assertEquals("Store", adView.findViewById<TextView>(R.id.secondary).text)
        assertEquals("Install", adView.findViewById<TextView>(R.id.cta).text)
        assertEquals(View.VISIBLE, adView.findViewById<View>(R.id.icon).visibility)
        // Headline and body must be separate views and not one view set twice.
        assertNotSame(adView.headlineView, adView.bodyView)
    }

    @Test
    fun nativeAdChoosesTheSecondaryLine() {
        val activity = launch()
        fun populate(ad: UnifiedNativeAd) = (activity.layoutInflater.inflate(R.layout.native_ads_layout_small, null)
            as UnifiedNativeAdView).also { populateUnifiedNativeAdViewSmall(ad, it) }

        // Store only: the store fills the secondary line, and with no rating and no icon those
        // views are gone.
        val storeOnly = populate(ad(store = "Play"))
        assertEquals("Play", (storeOnly.storeView as TextView).text)
        assertEquals(View.GONE, storeOnly.findViewById<View>(R.id.rating_bar).visibility)
        assertEquals(View.GONE, storeOnly.findViewById<View>(R.id.icon).visibility)

        // An advertiser takes the secondary line in place of the store, so storeView stays unset.
        val advertiser = populate(ad(store = "Play", advertiser = "Maker"))
        assertNull(advertiser.storeView)
        assertEquals("Maker", (advertiser.advertiserView as TextView).text)

        // A star rating wins over both: the secondary line hides and the rating bar shows 4 stars.
        val rated = populate(ad(store = "Play", stars = 4.0))
        assertEquals(View.GONE, rated.findViewById<View>(R.id.secondary).visibility)
        assertSame(rated.findViewById<View>(R.id.rating_bar), rated.starRatingView)
        assertEquals(View.VISIBLE, rated.starRatingView!!.visibility)
        assertEquals(4f, (rated.starRatingView as RatingBar).rating)
    }

    @Test
    fun interstitialShowsOnDownloadAndLoadsTheNext() {
        // With an interval of 2, one click shows the loaded ad, sets the counter to 2 and loads
        // the next ad, since showing the ad used it up.
        launch { admob_interstitial = "inter"; intertitial_interval = 2 }.click(R.id.btnDownload)
        assertTrue(logs().contains("Interstitial admob Show"))
        assertEquals(2, intervalCounter)
        assertTrue(admobInterstitial!!.isLoaded)
    }

    @Test
    fun interstitialKeepsItsIntervalAndFallsBackToUnity() {
        val activity = launch { admob_interstitial = "inter"; unity_game_id = "game"; intertitial_interval = 2 }
        // Four calls give 2, 1, 0, 2: the first shows an ad and sets the counter, the next two
        // only count down, and the fourth shows again. That makes two AdMob shows and none from
        // Unity while AdMob has an ad.
        val counters = (1..4).map { showInterstitial(activity); idle(); intervalCounter }
        assertEquals(listOf(2, 1, 0, 2), counters)
        assertEquals(2, logs().count { it == "Interstitial admob Show" })
        assertFalse(logs().contains("Interstitial unity ads Show"))

        // With no AdMob interstitial the same call falls back to Unity, whose show completes at
        // once, and the counter again goes to 2.
        admobInterstitial = null
        intervalCounter = 0
        showInterstitial(activity)
        assertTrue(logs().containsAll(listOf("Interstitial unity ads Show", "onUnityAdsFinish video COMPLETED")))
        assertEquals(2, intervalCounter)

        // After UnityAds.reset nothing is ready: each call logs not loaded and the counter stays
        // 0, so a failed show does not start the interval.
        UnityAds.reset()
        intervalCounter = 0
        ShadowLog.clear()
        showInterstitial(activity)
        showInterstitial(activity)
        assertEquals(2, logs().count { it == "Interstitial unity not loaded" })
        assertEquals(0, intervalCounter)
    }

    @Test
    fun downloadCopiesTheAddonOnceAllowed() {
        val activity = launch()
        // The addon is expected in the public Download folder, under the file name it has in the
        // assets.
        val target = File(Environment.getExternalStorageDirectory(), "Download/thedavies.mcaddon")
        activity.click(R.id.btnDownload)
        // Without the permission, the first click only asks for WRITE_EXTERNAL_STORAGE and copies
        // nothing.
        assertFalse(target.exists())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, request.requestCode)

        // The grant is recorded on the shadow app, then the result is delivered by hand, as the
        // system would deliver it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertArrayEquals(activity.assets.open("addon/thedavies.mcaddon").readBytes(), target.readBytes())
    }

    @Test
    fun downloadExplainsAfterARefusal() {
        val activity = launch()
        // When a rationale should be shown, the click opens an explaining dialog in place of the
        // request; only its positive button makes the request.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        activity.click(R.id.btnDownload)
        assertNull(shadowOf(activity).lastRequestedPermission)
        val rationale = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestCode)
        // A missing assets folder yields no file name.
        assertEquals("", getAssetsFilename(activity.assets, "missing"))
    }

    @Test
    fun shareOffersTheAppNameAndStoreLink() {
        // Share opens a chooser around a send intent whose text holds the app name and the store
        // link.
        val chooser = launch().click(R.id.btnShare)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("The Davies Addon") && text.contains(store))
    }

    @Test
    fun rateOpensTheStorePage() {
        val view = launch().click(R.id.btnRate)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(store, view.dataString)
    }

    @Test
    fun moreAppsOpensTheStoredUrlElseTheStorePage() {
        // A stored more_app that parses as a URL is opened; any other value falls back to the
        // store page.
        val activity = launch { more_app = "https://example.com/apps" }
        assertEquals("https://example.com/apps", activity.click(R.id.btnMoreApps)!!.dataString)
        Prefs(activity).more_app = "not a url"
        assertEquals(store, activity.click(R.id.btnMoreApps)!!.dataString)
    }

    @Test
    fun privacyPolicyOpensOnFirstLaunchAndStoresTheAnswer() {
        // On first launch the policy dialog opens and first_loading is already false; Accept and
        // Decline each close it and store true or false in privacy_policy.
        val activity = launch(firstLaunch = true)
        val prefs = Prefs(activity)
        assertFalse(prefs.first_loading)
        assertTrue(dialogText(R.id.tv_content).contains("privacy policy"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_accept).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(prefs.privacy_policy)

        activity.click(R.id.btnPrivacy)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_decline).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(prefs.privacy_policy)
    }

    @Test
    fun redirectOffersTheUpdateAndCloses() {
        // For a package that is not installed, the dialog shows the model's title and text with
        // Update; Update opens the redirect URL, and Close finishes the activity.
        ITEM_MODEL.redirect_url = "https://play.google.com/store/apps/details?id=com.example.next"
        ITEM_MODEL.redirect_title = "Moved"
        ITEM_MODEL.redirect_content = "Get the new app"
        val activity = launch()
        assertEquals("Moved", dialogText(R.id.txtTitle))
        assertEquals("Get the new app", dialogText(R.id.txtContent))
        assertEquals("Update", dialogText(R.id.btnUpdate))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnUpdate).performClick()
        assertEquals(ITEM_MODEL.redirect_url, shadowOf(activity).nextStartedActivity.dataString)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun redirectOpensAnInstalledAppAndNeedsAnId() {
        // A store URL with no id parameter gets no dialog.
        ITEM_MODEL.redirect_url = "https://play.google.com/store/apps/details?page=1"
        launch()
        assertNull(ShadowDialog.getLatestDialog())

        // Once the target package has a launcher activity, the dialog falls back to the default
        // strings, shows Open and starts that activity.
        val main = ComponentName("com.example.next", "com.example.next.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        ITEM_MODEL.redirect_url = "https://play.google.com/store/apps/details?id=com.example.next"
        val activity = launch()
        assertEquals(app.getString(R.string.redirect_title), dialogText(R.id.txtTitle))
        assertEquals(app.getString(R.string.redirect_content), dialogText(R.id.txtContent))
        assertEquals("Open", dialogText(R.id.btnUpdate))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnUpdate).performClick()
        assertEquals(main, shadowOf(activity).nextStartedActivity.component)
    }
}
