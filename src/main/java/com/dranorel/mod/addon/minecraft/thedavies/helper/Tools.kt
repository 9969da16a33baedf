/*
 * Top-level helpers for an Android activity: finding and copying a bundled asset into the public
 * Download folder, asking for storage write access, opening or sharing store links, and showing
 * privacy-policy and redirect dialogs. copyFile writes into external storage, the access that
 * checkPermission requests. Prefs holds the shared state: more_app picks what goNextApp opens, and
 * the privacy dialog writes privacy_policy. The URL helpers feed into shareIntentForUrl or
 * shareString, which start the activity or chooser.
 */
package com.dranorel.mod.addon.minecraft.thedavies.helper

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dranorel.mod.addon.minecraft.thedavies.R
import com.dranorel.mod.addon.minecraft.thedavies.retrofit.ItemModel

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1

/**
 * Lists the entries directly under path in the assets and returns the last one; for a listing of
 * a.mcpack then b.mcpack the result is b.mcpack. An empty listing or a caught IOException leaves
 * the empty string.
 */
fun getAssetsFilename(assets: AssetManager, path: String): String {
    var filename: String = ""
    try {
        val files = assets.list(path)
        if (files!!.isNotEmpty()) {
            // keeps the last entry of the listing
            for (file in files) {
                filename = file
            }
        }
    } catch (e: IOException) {
        Log.d("LOG", "IOException: ${e.message}")
    }
    return filename
}

/**
 * Returns true at once below Android M or when access is already granted. Otherwise it starts a
 * request and returns false, and the outcome arrives later in the activity's
 * onRequestPermissionsResult with request code 1. Callers must not treat false as a final denial.
 */
fun checkPermission(context: Activity): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only from the dialog's positive button,
            // so cancelling the dialog requests nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val alertBuilder = AlertDialog.Builder(context)
                alertBuilder.setCancelable(true)
                alertBuilder.setTitle("Permission necessary")
                alertBuilder.setMessage("To share/download a file it is necessary to allow required permission")
                alertBuilder.setPositiveButton(android.R.string.yes) { _, _ ->
                    ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
                }
                val alert = alertBuilder.create()
                alert.show()
            } else {
                ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
            }
            return false
        }
    }
    return true
}

@Throws(IOException::class)
fun copyFile(activity: Activity, path: String, filename: String) {
    // Only the single Download directory is created, and the result of mkdir is not checked. An
    // existing file with the same name is truncated by FileOutputStream.
    val pathDownload = Environment.getExternalStorageDirectory().toString() + "/Download"
    val root = File(pathDownload)
    if (!root.exists()) {
        root.mkdir()
    }
    try {
        // path must end with a separator, because it is joined to filename by plain concatenation.
        // Both streams are closed by use, whether the copy succeeds or fails.
        activity.assets.open(path + filename).use { input ->
            FileOutputStream(File(pathDownload, filename)).use { out ->
                val buffer = ByteArray(1024)
                var read: Int
                // The also block stores the count before the comparison, and write uses that count
                // because the final chunk can be shorter than 1024 bytes.
                while (input.read(buffer).also { read = it } != -1) {
                    out.write(buffer, 0, read)
                }
                out.flush()
            }
        }
        Log.d("LOG", "Copy asset file: $filename")
    } catch (e: IOException) {
        // Copy failures are logged here and not rethrown, so callers cannot tell that a copy
        // failed.
        Log.d("LOG", "Failed to copy asset file: $filename", e)
    }
}

/**
 * A missing or invalid more_app URL falls back to this app's own store page.
 */
fun goNextApp(context: Context) {
    val moreAppUrl: String? = Prefs(context).more_app
    if (!URLUtil.isValidUrl(moreAppUrl)) {
        goRateApp(context)
    } else {
        shareIntentForUrl(context, moreAppUrl)
    }
}

/**
 * Builds a store link for this package, prefixed with the app name, and hands the text to the
 * share chooser.
 */
fun goShareApp(context: Context) {
    val stringBuilder = StringBuilder()
    stringBuilder.append("Get ")
    stringBuilder.append(context.resources?.getString(R.string.app_name))
    stringBuilder.append(" application on Google Play \n ")
    stringBuilder.append("https://play.google.com/store/apps/details?id=")
    stringBuilder.append(context.packageName)
    shareString(context, stringBuilder.toString())
}

fun goRateApp(context: Context) {
    val stringBuilder = StringBuilder()
    stringBuilder.append("https://play.google.com/store/apps/details?id=")
    stringBuilder.append(context.packageName)
    shareIntentForUrl(context, stringBuilder.toString())
}

fun shareIntentForUrl(context: Context, url: String?) {
    Log.d("LOG", "Open URL $url")
    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // The flags keep the opened page out of this app's back stack and in a separate task. Lollipop
    // and later use NEW_DOCUMENT, and older versions use CLEAR_WHEN_TASK_RESET.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
    } else {
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
    }
    context.startActivity(i)
}

fun shareString(context: Context, content: String?) {
    val i = Intent()
    i.action = Intent.ACTION_SEND
    i.putExtra(Intent.EXTRA_TEXT, content)
    i.type = "text/plain"
    // The chooser lets the user pick any app that accepts plain text.
    context.startActivity(Intent.createChooser(i, "Share using..."))
}

/**
 * Accept stores true and Decline stores false. Because the dialog is cancelable, dismissing it
 * with back leaves privacy_policy unchanged.
 */
fun dialogPrivacyPolicy(context: Context) {
    val prefs = Prefs(context)
    val dialog = Dialog(context)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_privacy_policy)
    dialog.setCancelable(true)

    //set dialog size
    val lp = WindowManager.LayoutParams()
    lp.copyFrom(dialog.window?.attributes)
    lp.width = WindowManager.LayoutParams.MATCH_PARENT
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT

    val text: TextView = dialog.findViewById(R.id.tv_content)
    // LinkMovementMethod makes links in the policy text tappable.
    text.movementMethod = LinkMovementMethod.getInstance()
    // add button listener
    val bt: Button = dialog.findViewById(R.id.bt_accept)
    bt.setOnClickListener {
        prefs.privacy_policy = true
        dialog.dismiss()
    }
    val btDecline: Button = dialog.findViewById(R.id.bt_decline)
    btDecline.setOnClickListener {
        prefs.privacy_policy = false
        dialog.dismiss()
    }
    dialog.show()
    // The full-width size is applied after show, once the dialog's window has been set up.
    dialog.window?.setAttributes(lp)
}

/**
 * Shows nothing unless redirect_url is valid and has an id query value; id=x.y names package x.y.
 * Empty title or content fields fall back to string resources.
 */
fun dialogRedirect(activity: Activity, itemModel: ItemModel) {
    val urlRedirect = itemModel.redirect_url
    if (!URLUtil.isValidUrl(urlRedirect)) {
        return
    }
    val uri = Uri.parse(urlRedirect)
    val pkg = uri.getQueryParameter("id")
    if (pkg.isNullOrEmpty()) {
        return
    }
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_redirect)
    // Not cancelable, so Close is the only way out, and it also finishes the activity.
    dialog.setCancelable(false)

    //set dialog size
    val lp = WindowManager.LayoutParams()
    lp.copyFrom(dialog.window?.attributes)
    lp.width = WindowManager.LayoutParams.MATCH_PARENT
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT

    val txTitle: TextView = dialog.findViewById(R.id.txtTitle)
    val txContent: TextView = dialog.findViewById(R.id.txtContent)
    if (itemModel.redirect_title.isNullOrEmpty()) {
        txTitle.setText(activity.getString(R.string.redirect_title))
    } else {
        txTitle.setText(itemModel.redirect_title)
    }
    if (itemModel.redirect_content.isNullOrEmpty()) {
        txContent.setText(activity.getString(R.string.redirect_content))
    } else {
        txContent.setText(itemModel.redirect_content)
    }

    val button: Button = dialog.findViewById(R.id.btnUpdate)
    // A null launch intent means the package has no launchable activity here. In that case the
    // button opens the redirect URL; otherwise it starts that app. The label is chosen once, when
    // the dialog is built.
    val launchIntent: Intent? = activity.packageManager.getLaunchIntentForPackage(pkg)
    if (launchIntent == null) {
        button.setText("Update")
    } else {
        button.setText("Open")
    }
    button.setOnClickListener {
        if (launchIntent == null) {
            shareIntentForUrl(activity, urlRedirect)
        } else {
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            activity.startActivity(launchIntent)
        }
    }
    val btClose: Button = dialog.findViewById(R.id.btnClose)
    btClose.setOnClickListener {
        dialog.dismiss()
        activity.finish()
    }
    dialog.show()
    dialog.window?.setAttributes(lp)
}
