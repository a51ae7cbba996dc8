/*
 * Runs the app's launcher activity under Robolectric and prints every visible, non-empty text in
 * its view tree, without asserting anything.
 */
package com.rennero.printer.rugtek.gofrugalrugtekprinter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as the launcher does, under Robolectric, and prints the texts that the screen shows. */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Fails here if the package declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // setup drives the activity through create, start and resume, and makes it visible.
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // A hidden view hides its whole subtree, so its children are skipped too.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
