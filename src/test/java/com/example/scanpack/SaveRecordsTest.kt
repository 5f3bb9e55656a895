/*
 * Tests saving from MainActivity with cloud storage left off, and the validation dialogs that
 * block a save. It also checks the list in LocalRecordsActivity and that the photo-list columns
 * round-trip. Photos come from capturePhotos, so no camera runs. Rows are read back through
 * allRecords, and each test first empties the shared database.
 */
package com.example.scanpack

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.example.scanpack.data.ShipmentRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saving locally (cloud off), and the records screen. */
@RunWith(RobolectricTestRunner::class)
class SaveRecordsTest {
    @Before
    fun emptyDatabase() = clearDatabase()

    @Test
    fun expressSaveKeepsAPendingRowAndClearsTheForm() {
        val main = launchMain()
        val photos = photoFiles(2)
        main.v<EditText>(R.id.editWaybill).setText("SF100")
        main.v<EditText>(R.id.editProduct).setText("鞋")
        main.v<EditText>(R.id.editNote).setText("易碎")
        capturePhotos(main, photos)
        main.v<View>(R.id.buttonSave).performClick()
        // Saving is asynchronous, so the test waits for the success toast rather than a fixed
        // time.
        idleUntil { topToastText(main) == "记录保存成功，本地存档完成。" }

        val row = allRecords().single()
        // With cloud off the row stays PENDING; in express mode the waybill is copied into barcode
        // and the customer is empty.
        assertEquals(listOf("SF100", "SF100", "鞋", "易碎", "PENDING", "EXPRESS", ""),
            listOf(row.waybill, row.barcode, row.productName, row.note, row.syncStatus, row.shipmentType, row.customerName))
        assertEquals(photos.map { it.path }, row.photoUris)
        // capturePhotos passes no hashes, so each photo's hash is stored as an empty string, one
        // per path.
        assertEquals(listOf("", ""), row.photoHashes)
        // After a save the form is cleared, the counter is back to 0 and the save button is
        // enabled again.
        assertEquals(listOf("", "", ""), listOf(R.id.editWaybill, R.id.editProduct, R.id.editNote).map(main::text))
        assertEquals(main.getString(R.string.photo_count, 0), main.text(R.id.photoCounter))
        assertTrue(main.v<View>(R.id.buttonSave).isEnabled)
    }

    @Test
    fun missingWaybillCustomerOrPhotosEachGiveTheirDialog() {
        val main = launchMain()
        capturePhotos(main, photoFiles(1))
        // The checks run in order: the waybill first, then the customer in offline mode, then the
        // photos.
        main.v<View>(R.id.buttonSave).performClick()
        assertEquals("请填写运单号或条码", latestDialogMessage())

        main.v<View>(R.id.modeOffline).performClick()
        main.v<View>(R.id.buttonSave).performClick()
        assertEquals(main.getString(R.string.customer_required), latestDialogMessage())

        main.v<View>(R.id.modeExpress).performClick()
        main.v<EditText>(R.id.editWaybill).setText("SF101")
        // findViewById returns the first match, here the delete button of the single gallery row,
        // so the photo list becomes empty.
        main.v<View>(R.id.buttonDelete).performClick()
        main.v<View>(R.id.buttonSave).performClick()
        assertEquals("请先拍摄产品细节照片", latestDialogMessage())
        // Idling gives any stray save time to run, then the test confirms that none of the three
        // refused saves wrote a row.
        idleFor(500)
        assertEquals(emptyList<ShipmentRecord>(), allRecords())
    }

    @Test
    fun offlineSaveKeepsTheCustomerAndRecordsListNewestFirst() {
        // An older SYNCED row with timestamp 1000, far earlier than the save that follows.
        runBlocking { dao().insert(ShipmentRecord(barcode = "SF1", waybill = "SF1", timestamp = 1000, syncStatus = "SYNCED")) }
        val main = launchMain()
        main.v<View>(R.id.modeOffline).performClick()
        main.v<EditText>(R.id.editCustomer).setText("王先生")
        capturePhotos(main, photoFiles(1))
        main.v<View>(R.id.buttonSave).performClick()
        idleUntil { allRecords().size == 2 }
        // first() is the new offline row, which relies on getAllLive listing the newest rows
        // first.
        val offline = allRecords().first()
        assertEquals(listOf("OFFLINE", "王先生"), listOf(offline.shipmentType, offline.customerName))
        // Offline saves have no waybill input, so one is generated with the OFFLINE_ prefix.
        assertTrue(offline.waybill.startsWith("OFFLINE_"))

        val records = launch(LocalRecordsActivity::class.java)
        // childCount only counts rows that are laid out, so the test waits for both.
        idleUntil { records.v<RecyclerView>(R.id.recordsRecycler).childCount == 2 }
        val rows = records.v<RecyclerView>(R.id.recordsRecycler)
        fun row(i: Int, id: Int) = rows.getChildAt(i).findViewById<android.widget.TextView>(id)!!.text.toString()
        // For an offline row the waybill column shows the customer name.
        assertEquals(listOf("王先生", "SF1"), listOf(row(0, R.id.textWaybill), row(1, R.id.textWaybill)))
        assertEquals(listOf(main.getString(R.string.sync_pending), main.getString(R.string.sync_synced)),
            listOf(row(0, R.id.textSyncStatus), row(1, R.id.textSyncStatus)))
        assertEquals(main.getString(R.string.photo_count, 1), row(0, R.id.textPhotoCount))
        assertEquals(View.GONE, records.v<View>(R.id.emptyState).visibility)
    }

    @Test
    fun recordsScreenWithoutRowsShowsEmptyStateAndHasNothingToSync() {
        val records = launch(LocalRecordsActivity::class.java)
        idleUntil { records.v<View>(R.id.emptyState).visibility == View.VISIBLE }
        // With no rows, syncing reports all_synced instead of uploading anything.
        records.v<View>(R.id.fabSync).performClick()
        idleUntil { topToastText(records) == records.getString(R.string.all_synced) }
    }

    @Test
    fun photoListsKeepOrderAndCommas() {
        // A comma and quotes inside paths check that the stored list is not split or broken by
        // them; the empty hash must also survive as an element.
        val paths = listOf("/b,1.jpg", "/a \"2\".jpg")
        runBlocking { dao().insert(ShipmentRecord(barcode = "X", waybill = "X", photoUris = paths, photoHashes = listOf("h1", ""))) }
        assertEquals(paths, allRecords().single().photoUris)
        assertEquals(listOf("h1", ""), allRecords().single().photoHashes)
    }
}
