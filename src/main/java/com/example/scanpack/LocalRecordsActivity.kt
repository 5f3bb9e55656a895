/*
 * Lists every saved shipment from the view model's LiveData, which refreshes the rows and the
 * empty-state view whenever the table changes. The sync button disables itself and asks the view
 * model to sync, showing progress messages. It re-enables itself when the view model reports how
 * many records succeeded and failed. Each row shows the first photo, the waybill (or the customer
 * name for offline shipments), the time, the photo count and a coloured sync status.
 */
package com.example.scanpack

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.scanpack.data.ShipmentRecord
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The saved shipments, newest first, with their sync status; fabSync uploads the unsynced ones. */
class LocalRecordsActivity : AppCompatActivity() {
    private val viewModel: ShipmentViewModel by viewModels()
    private val adapter = RecordsAdapter()
    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_records)
        val recycler = findViewById<RecyclerView>(R.id.recordsRecycler)!!
        val emptyState = findViewById<View>(R.id.emptyState)!!
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        viewModel.allRecords.observe(this) { records ->
            adapter.records = records
            // Each emission carries the full list, so everything is rebound rather than diffed.
            adapter.notifyDataSetChanged()
            emptyState.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        }
        val fabSync = findViewById<View>(R.id.fabSync)!!
        fabSync.setOnClickListener { syncPending(fabSync) }
        bottomNav = findViewById(R.id.bottomNav)!!
        setupBottomNav(bottomNav, R.id.nav_records)
    }

    override fun onResume() {
        super.onResume()
        // Reaching this screen again through the bottom bar brings it forward without onCreate, so
        // its tab is marked again here. The bar's listener ignores this because the id is this
        // screen's own.
        bottomNav.selectedItemId = R.id.nav_records
    }

    private fun syncPending(fabSync: View) {
        // Stays disabled until onComplete, so a second tap can't start another sync over this one.
        fabSync.isEnabled = false
        TopToast.show(this, getString(R.string.syncing), TopToast.Type.INFO)
        viewModel.syncUnsyncedRecords(
            onProgress = { current, total ->
                TopToast.show(this, getString(R.string.sync_progress, current, total), TopToast.Type.INFO)
            },
            onComplete = { synced, failed ->
                fabSync.isEnabled = true
                when {
                    // Both counts zero means there was nothing to send. For example, (0, 0) shows
                    // the all-synced message, (3, 0) a success with the counts, and (2, 1) a
                    // warning with the same text.
                    synced + failed == 0 -> TopToast.show(this, getString(R.string.all_synced), TopToast.Type.SUCCESS)
                    failed == 0 -> TopToast.show(this, getString(R.string.sync_complete, synced, failed), TopToast.Type.SUCCESS)
                    else -> TopToast.show(this, getString(R.string.sync_complete, synced, failed), TopToast.Type.WARNING)
                }
            }
        )
    }

    private class RecordHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageThumb: ImageView = view.findViewById(R.id.imageThumb)!!
        val textWaybill: TextView = view.findViewById(R.id.textWaybill)!!
        val textTimestamp: TextView = view.findViewById(R.id.textTimestamp)!!
        val textPhotoCount: TextView = view.findViewById(R.id.textPhotoCount)!!
        val textSyncStatus: TextView = view.findViewById(R.id.textSyncStatus)!!
    }

    private class RecordsAdapter : RecyclerView.Adapter<RecordHolder>() {
        var records: List<ShipmentRecord> = emptyList()
        private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RecordHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_local_record, parent, false))

        override fun getItemCount() = records.size

        override fun onBindViewHolder(holder: RecordHolder, position: Int) {
            val record = records[position]
            val context = holder.itemView.context
            // With no photos, or a first photo that can't be read, the thumbnail is left empty.
            holder.imageThumb.setImageBitmap(record.photoUris.firstOrNull()?.let { loadThumbnail(it) })
            // OFFLINE shipments are labelled by customer name, all others by waybill.
            holder.textWaybill.text = if (record.shipmentType == "OFFLINE") record.customerName else record.waybill
            holder.textTimestamp.text = timeFormat.format(Date(record.timestamp))
            holder.textPhotoCount.text = context.getString(R.string.photo_count, record.photoUris.size)
            // Any status other than SYNCED or FAILED, PENDING included, shows as pending. The
            // colours are TopToast's type colours, so rows match the toasts.
            val (status, color) = when (record.syncStatus) {
                "SYNCED" -> R.string.sync_synced to TopToast.Type.SUCCESS.color
                "FAILED" -> R.string.sync_failed to TopToast.Type.ERROR.color
                else -> R.string.sync_pending to TopToast.Type.WARNING.color
            }
            holder.textSyncStatus.setText(status)
            holder.textSyncStatus.setTextColor(color)
        }
    }
}
