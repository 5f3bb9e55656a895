/*
 * Checks that MainActivity's mode buttons switch which cards and the scan button are visible and
 * what the status line says. It also checks that the bottom navigation on each of the three
 * screens starts the other screens. Started screens are read from Robolectric's record of started
 * intents and are never actually run.
 */
package com.example.scanpack

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The mode switch and the bottom navigation. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun modeTabsSwitchCardsScanButtonAndStatus() {
        val main = launchMain()
        // Offline mode hides the waybill card and the scan button and shows the customer card;
        // express mode reverses all three.
        main.v<View>(R.id.modeOffline).performClick()
        assertEquals(View.GONE, main.v<View>(R.id.waybillCard).visibility)
        assertEquals(View.GONE, main.v<View>(R.id.buttonScan).visibility)
        assertEquals(View.VISIBLE, main.v<View>(R.id.customerCard).visibility)
        assertEquals("线下取货模式，请拍摄产品细节照片", main.text(R.id.textStatus))

        main.v<View>(R.id.modeExpress).performClick()
        assertEquals(View.VISIBLE, main.v<View>(R.id.waybillCard).visibility)
        assertEquals(View.VISIBLE, main.v<View>(R.id.buttonScan).visibility)
        assertEquals(View.GONE, main.v<View>(R.id.customerCard).visibility)
        assertEquals(main.getString(R.string.status_ready), main.text(R.id.textStatus))
    }

    /**
     * nextStartedActivity consumes the oldest unread start. Each call must therefore follow
     * exactly one action that starts a screen; if nothing was started it gives null and the !!
     * fails.
     */
    private fun android.app.Activity.started() = shadowOf(this).nextStartedActivity.component!!.className

    @Test
    fun bottomNavAndSettingsButtonOpenTheScreens() {
        val main = launchMain()
        val nav = main.v<BottomNavigationView>(R.id.bottomNav)
        // Setting selectedItemId runs the selection listener just as a tap would.
        nav.selectedItemId = R.id.nav_records
        assertEquals(LocalRecordsActivity::class.java.name, main.started())
        nav.selectedItemId = R.id.nav_settings
        assertEquals(SettingsActivity::class.java.name, main.started())
        main.v<View>(R.id.buttonSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, main.started())

        val records = launch(LocalRecordsActivity::class.java)
        val recordsNav = records.v<BottomNavigationView>(R.id.bottomNav)
        // A screen launched directly must mark its own tab, so the records screen starts with
        // nav_records selected.
        assertEquals(R.id.nav_records, recordsNav.selectedItemId)
        recordsNav.selectedItemId = R.id.nav_settings
        assertEquals(SettingsActivity::class.java.name, records.started())

        val settings = launch(SettingsActivity::class.java)
        val settingsNav = settings.v<BottomNavigationView>(R.id.bottomNav)
        assertEquals(R.id.nav_settings, settingsNav.selectedItemId)
        settingsNav.selectedItemId = R.id.nav_scan
        assertEquals(MainActivity::class.java.name, settings.started())
    }
}
