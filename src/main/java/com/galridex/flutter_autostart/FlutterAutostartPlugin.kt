/*
 * Persists one autostart flag in the app's private "flutter_autostart" preferences, which both
 * public functions open by the same name and key.
 */
package com.galridex.flutter_autostart

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

// True when at least one activity can handle the given intent.
private fun Context.isCallable(intent: Intent): Boolean {
    // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones
    // startActivity can resolve.
    val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
    return (list.size > 0)
}

fun isAutoStartEnabled(context: Context): Boolean {
    val preferences = context.getSharedPreferences("flutter_autostart", Context.MODE_PRIVATE)

    // Returns false until setAutoStartEnabled has stored a value.
    return preferences.getBoolean("auto_start_enabled", false)
}

fun setAutoStartEnabled(context: Context, isEnabled: Boolean) {
    val preferences = context.getSharedPreferences("flutter_autostart", Context.MODE_PRIVATE)

    with(preferences.edit()) {
        putBoolean("auto_start_enabled", isEnabled)
        // apply() writes to disk asynchronously, but later reads see the new value at once.
        apply()
    }
}
