package com.example.scanpack.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One saved shipment; syncStatus is PENDING, SYNCED or FAILED, remoteId the server's id. */
@Entity(tableName = "shipments")
data class ShipmentRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val barcode: String,
    val waybill: String,
    val productName: String = "",
    val note: String = "",
    val photoUris: List<String> = emptyList(),
    val photoHashes: List<String> = emptyList(),
    val timestamp: Long = System.currentTimeMillis(),
    val syncStatus: String = "PENDING",
    val shipmentType: String = "EXPRESS",
    val customerName: String = "",
    val remoteId: Long? = null
)
