/*
 * Stores and reads string values by key in a private SharedPreferences file named app_preferences.
 */
package com.rennero.printer.rugtek.gofrugalrugtekprinter

import android.content.Context

/** The app's stored strings, all in one SharedPreferences file. */
class AppPreferences(context: Context) {

    private val preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    /** The stored string, or "" when none is stored. */
    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    fun storeString(key: String, value: String) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        preferences.edit().putString(key, value).apply()
    }
}
