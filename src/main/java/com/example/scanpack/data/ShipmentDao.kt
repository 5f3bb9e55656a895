/*
 * Room access to the shipments table. Inserting returns the new row id, updateSyncStatus records
 * an upload's outcome and server id, and the live query re-emits the whole list on every change.
 * getUnsynced picks the rows a sync should send.
 */
package com.example.scanpack.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
abstract class ShipmentDao {
    @Insert
    abstract suspend fun insert(record: ShipmentRecord): Long

    @Query("UPDATE shipments SET syncStatus = :status, remoteId = :remoteId WHERE id = :id")
    abstract suspend fun updateSyncStatus(id: Long, status: String, remoteId: Long?)

    /** Newest first. */
    @Query("SELECT * FROM shipments ORDER BY timestamp DESC, id DESC")
    abstract fun getAllLive(): LiveData<List<ShipmentRecord>>

    /**
     * Ordered by id, which grows with each insert, so rows come back in insertion order.
     */
    @Query("SELECT * FROM shipments WHERE syncStatus IN (:statuses) ORDER BY id")
    protected abstract suspend fun getByStatus(statuses: List<String>): List<ShipmentRecord>

    /** The rows still to upload: PENDING and FAILED, oldest first. */
    suspend fun getUnsynced(): List<ShipmentRecord> = getByStatus(listOf("PENDING", "FAILED"))
}
