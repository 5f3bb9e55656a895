/*
 * Covers SettingsActivity: its defaults, and refusing empty or malformed server URLs. It also
 * checks that the URL and cloud switch persist across launches, and runs the connection test
 * against a real ShopServerProcess. The last test checks that the log dialog shows the entry
 * written by a save in MainActivity.
 */
package com.example.scanpack

import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun savedValuesShowAgainAndEmptyOrMalformedUrlsAreRefused() {
        val settings = launch(SettingsActivity::class.java)
        assertEquals(SettingsManager.DEFAULT_SERVER_URL, settings.text(R.id.editServerUrl))
        assertFalse(settings.v<CompoundButton>(R.id.switchCloudStorage).isChecked)
        // The expected id falls back to unknown_device when ANDROID_ID is null; the text on screen
        // must end with it.
        val deviceId = Settings.Secure.getString(settings.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
        assertTrue(settings.text(R.id.textDeviceId).endsWith(deviceId))

        for (bad in listOf("", "not a url")) {
            settings.v<EditText>(R.id.editServerUrl).setText(bad)
            settings.v<View>(R.id.buttonSaveSettings).performClick()
            // After each refused save the stored URL is still the default.
            assertEquals(SettingsManager.DEFAULT_SERVER_URL, SettingsManager.getServerUrl(settings))
        }
        settings.v<EditText>(R.id.editServerUrl).setText("http://127.0.0.1:9/shop/")
        settings.v<CompoundButton>(R.id.switchCloudStorage).isChecked = true
        settings.v<View>(R.id.buttonSaveSettings).performClick()

        val again = launch(SettingsActivity::class.java)
        assertEquals("http://127.0.0.1:9/shop/", again.text(R.id.editServerUrl))
        assertTrue(again.v<CompoundButton>(R.id.switchCloudStorage).isChecked)
    }

    @Test
    fun connectionTestReportsReachableThenNot() {
        val server = ShopServerProcess()
        val settings = launch(SettingsActivity::class.java)
        settings.v<EditText>(R.id.editServerUrl).setText(server.url)
        // The request runs off the main thread, so the test polls for the status text; after
        // close() the same URL must report failure.
        settings.v<View>(R.id.buttonTestConnection).performClick()
        idleUntil { settings.text(R.id.textConnectionStatus) == "连接成功" }
        server.close()
        settings.v<View>(R.id.buttonTestConnection).performClick()
        idleUntil { settings.text(R.id.textConnectionStatus) == "连接失败" }
    }

    @Test
    fun logShowsWhatMainActivityWrote() {
        // Starts from an empty table like the other save tests.
        clearDatabase()
        val main = launchMain()
        main.v<EditText>(R.id.editWaybill).setText("SF300")
        capturePhotos(main, photoFiles(1))
        main.v<View>(R.id.buttonSave).performClick()
        val settings = launch(SettingsActivity::class.java)
        settings.v<View>(R.id.buttonViewLog).performClick()
        assertTrue(latestDialogMessage()!!.contains("本地保存: SF300, 类型: EXPRESS"))
    }
}
