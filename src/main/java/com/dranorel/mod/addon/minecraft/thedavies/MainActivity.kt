/*
 * Runs the app's one screen: onCreate starts the ad helpers, offers any redirect held in
 * ITEM_MODEL, shows the privacy dialog on first launch only, and wires five buttons. Download
 * shows an interstitial first, then copies the addon asset at once only when checkPermission
 * returns true; otherwise the copy waits for onRequestPermissionsResult to report a grant under
 * the same request code.
 */
package com.dranorel.mod.addon.minecraft.thedavies

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.dranorel.mod.addon.minecraft.thedavies.helper.*

/** The addon file that Download copies to the Download folder lies in this assets folder. */
private const val ADDON_FOLDER = "addon"

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initMobileAds(this)
        initAdmobNative(this, findViewById(R.id.lyNativeAds))
        dialogRedirect(this, ITEM_MODEL)
        val prefs = Prefs(this)
        if (prefs.first_loading) {
            dialogPrivacyPolicy(this)
            // The flag is cleared as soon as the dialog is shown, before any answer, so the dialog
            // opens by itself only once.
            prefs.first_loading = false
        }
        findViewById<Button>(R.id.btnDownload).setOnClickListener {
            showInterstitial(this)
            if (checkPermission(this)) {
                download()
            }
        }
        findViewById<Button>(R.id.btnShare).setOnClickListener { goShareApp(this) }
        findViewById<Button>(R.id.btnRate).setOnClickListener { goRateApp(this) }
        findViewById<Button>(R.id.btnMoreApps).setOnClickListener { goNextApp(this) }
        findViewById<Button>(R.id.btnPrivacy).setOnClickListener { dialogPrivacyPolicy(this) }
    }

    private fun download() {
        copyFile(this, "$ADDON_FOLDER/", getAssetsFilename(assets, ADDON_FOLDER))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result counts; an empty grantResults makes firstOrNull return null, so
        // nothing is copied.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
            && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            download()
        }
    }
}
