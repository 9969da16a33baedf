/*
 * Follows the launcher's path rather than naming MainActivity: the launch intent's component is
 * resolved, its class is loaded by name and built with that intent, then the looper is idled so
 * that posted ad and dialog work finishes before capture. show prints the visible text of a view
 * tree and draws the tree into a bitmap.
 */
package com.dranorel.mod.addon.minecraft.thedavies

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The app's start on its host here, Robolectric: opens MainActivity as the launcher does, prints the
 * words on the screen and writes PNGs of it (and of the dialog on top) to target/.
 * Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // asSubclass throws ClassCastException if the launcher target is not an Activity.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show("screen", activity.window.decorView)
        ShadowDialog.getLatestDialog()?.let { show("dialog", it.window!!.decorView) }
    }

    private fun show(name: String, view: View) {
        println("$name: " + words(view).joinToString(" | "))
        // The view must already be laid out, since a width or height of 0 makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The target folder must already exist, or opening the file throws.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Collects text depth first, in child order; a hidden group drops its whole subtree, and views
     * that are neither text nor groups add nothing.
     */
    private fun words(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { words(view.getChildAt(it)) }
        else -> emptyList()
    }
}
