/*
 * End-to-end tests against a ShopServer child process. Before each test the table is cleared and a
 * new server starts with an empty data folder; After closes it. mainWithCloud stores the URL and
 * the cloud switch through SettingsActivity and only then launches MainActivity. save fills the
 * waybill, adds two photos, taps save, waits for the expected toast and checks that the progress
 * layout is hidden again.
 */
package com.example.scanpack

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import com.example.scanpack.data.ShipmentRecord
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Save and upload, and syncing what is pending, against stubs/ShopServer.java. */
@RunWith(RobolectricTestRunner::class)
class UploadSyncTest {
    private lateinit var server: ShopServerProcess

    @Before
    fun start() {
        clearDatabase()
        server = ShopServerProcess()
    }

    @After
    fun stop() = server.close()

    /** MainActivity with the server URL and cloud storage set on the settings screen. */
    private fun mainWithCloud(url: String): MainActivity {
        val settings = launch(SettingsActivity::class.java)
        settings.v<EditText>(R.id.editServerUrl).setText(url)
        settings.v<CompoundButton>(R.id.switchCloudStorage).isChecked = true
        settings.v<View>(R.id.buttonSaveSettings).performClick()
        // MainActivity is launched after the settings are saved.
        return launchMain()
    }

    private fun save(main: MainActivity, waybill: String, expectedToast: (String?) -> Boolean) {
        main.v<EditText>(R.id.editWaybill).setText(waybill)
        capturePhotos(main, photoFiles(2))
        main.v<View>(R.id.buttonSave).performClick()
        idleUntil { expectedToast(topToastText(main)) }
        assertEquals(View.GONE, main.v<View>(R.id.uploadProgressLayout).visibility)
    }

    @Test
    fun cloudSaveUploadsPhotosAndRecordThenRefusesTheDuplicate() {
        val main = mainWithCloud(server.url)
        save(main, "SF200") { it == "云端同步完成！" }
        // A step a photo and one for the record, all done.
        val bar = main.v<ProgressBar>(R.id.uploadProgressBar)
        // Two photos plus one record make 3 steps, so max and progress both end at 3.
        assertEquals(listOf(3, 3), listOf(bar.max, bar.progress))
        val row = allRecords().single()
        assertEquals("SYNCED", row.syncStatus)
        // remoteId is the id the server gave, and the stored JSON holds the waybill.
        assertTrue(server.shipment(row.remoteId!!).contains("\"waybill\":\"SF200\""))
        assertEquals(2, server.photos().size)

        // The second save of the same waybill is refused and adds no row.
        save(main, "SF200") { it == "单号已存在，请勿重复上传！" }
        assertEquals(1, allRecords().size)
    }

    @Test
    fun cloudSaveWithServerDownEndsFailed() {
        // Closing the server first leaves the URL pointing at a closed port, so the upload fails
        // and the row is kept as FAILED.
        server.close()
        val main = mainWithCloud(server.url)
        save(main, "SF201") { it?.startsWith("服务器上传异常：") == true }
        assertEquals("FAILED", allRecords().single().syncStatus)
    }

    @Test
    fun aPhotoTheServerCannotStoreFailsTheSaveAndTheSync() {
        // The server's photos folder is a file now, so it can't store a photo.
        server.dataDir.resolve("photos").toFile().run { delete(); createNewFile() }
        save(mainWithCloud(server.url), "SF202") { it?.startsWith("服务器上传异常：") == true }
        val records = launch(LocalRecordsActivity::class.java)
        records.v<View>(R.id.fabSync).performClick()
        // sync_complete is given 0 successes and 1 failure: the failed row is retried and fails
        // again on the photo.
        idleUntil { topToastText(records) == records.getString(R.string.sync_complete, 0, 1) }
        assertEquals("FAILED", allRecords().single().syncStatus)
    }

    @Test
    fun syncUploadsPendingAndFailedRowsAndSummarizes() {
        val photo = photoFiles(1).map { it.path }
        runBlocking {
            dao().insert(ShipmentRecord(barcode = "SF1", waybill = "SF1", photoUris = photo, photoHashes = listOf("")))
            dao().insert(ShipmentRecord(barcode = "SF2", waybill = "SF2", syncStatus = "FAILED"))
            dao().insert(ShipmentRecord(barcode = "SF3", waybill = "SF3", syncStatus = "SYNCED", remoteId = 99))
        }
        val main = mainWithCloud(server.url)
        save(main, "SF4") { it == "云端同步完成！" }
        runBlocking { dao().insert(ShipmentRecord(barcode = "SF4", waybill = "SF4")) }

        val records = launch(LocalRecordsActivity::class.java)
        records.v<View>(R.id.fabSync).performClick()
        idleUntil { topToastText(records) == records.getString(R.string.sync_complete, 2, 1) }
        // The save of SF4 takes server id 1, then the sync uploads SF1 as 2 and SF2 as 3. SF3
        // keeps 99 and is skipped. The second SF4 row is refused as a duplicate, so it stays
        // FAILED with no remoteId, which gives the 2 successes and 1 failure above.
        assertEquals(listOf("SF1 SYNCED 2", "SF2 SYNCED 3", "SF3 SYNCED 99", "SF4 SYNCED 1", "SF4 FAILED null"),
            allRecords().sortedBy { it.id }.map { "${it.waybill} ${it.syncStatus} ${it.remoteId}" })
        // The save uploaded 2 photos and the sync uploaded SF1's one; SF2 has none.
        assertEquals(3, server.photos().size)
    }
}
