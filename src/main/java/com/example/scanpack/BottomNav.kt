/*
 * Wires a bottom navigation bar so that choosing another tab starts that screen's activity with no
 * transition animation. The flags bring an existing instance forward or clear back to it, so
 * screens are not stacked again. The current tab is marked before any listener exists.
 */
package com.example.scanpack

import android.app.Activity
import android.content.Intent
import com.google.android.material.bottomnavigation.BottomNavigationView

/** The bottom navigation of the records and settings screens, as MainActivity's setupBottomNav. */
fun Activity.setupBottomNav(nav: BottomNavigationView, selectedId: Int) {
    // Set before the listener is attached, so marking the current tab launches nothing.
    nav.selectedItemId = selectedId
    nav.setOnItemSelectedListener { item ->
        val target = when (item.itemId) {
            R.id.nav_scan -> MainActivity::class.java
            R.id.nav_records -> LocalRecordsActivity::class.java
            R.id.nav_settings -> SettingsActivity::class.java
            else -> return@setOnItemSelectedListener false
        }
        // Reselecting the current tab starts nothing but still returns true, which keeps it
        // selected; this is also why each screen can re-mark its tab in onResume.
        if (item.itemId != selectedId) {
            startActivity(Intent(this, target).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            })
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
        true
    }
}
