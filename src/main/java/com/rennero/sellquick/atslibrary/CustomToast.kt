/*
 * Shows a message as a toast on the given context: information briefly with LENGTH_SHORT, alerts
 * longer with LENGTH_LONG.
 */
package com.rennero.sellquick.atslibrary

import android.content.Context
import android.widget.Toast

/** The app's toasts: information and alerts. */
class CustomToast(private val context: Context) {

    fun infoToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun alertToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
