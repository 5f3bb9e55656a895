/*
 * Holds the photo list for a shipment being packed, and saves shipments to the local Room database
 * with or without uploading them to the server. The UI edits the photos through addPhoto,
 * removePhoto and movePhoto, each of which publishes a new list through photos. The save methods
 * take the gallery items as an argument and clear the list when they finish. saveAndUploadShipment
 * checks the waybill for duplicates, inserts a PENDING record, uploads each photo, then posts the
 * shipment and marks the row SYNCED or FAILED by its id. syncUnsyncedRecords repeats that upload
 * for each record the DAO returns as unsynced and reports counts at the end.
 */
package com.example.scanpack

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.example.scanpack.data.AppDatabase
import com.example.scanpack.data.ShipmentDao
import com.example.scanpack.data.ShipmentRecord
import com.example.scanpack.network.ApiClient
import com.example.scanpack.network.ShipmentUploadRequest
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.IOException

class ShipmentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The DAO comes from the database singleton built on the application context, so this
     * ViewModel does not keep an Activity alive.
     */
    private val shipmentDao: ShipmentDao = AppDatabase.getInstance(application).shipmentDao()

    /**
     * The list starts empty, so the ?: emptyList() fallbacks below only matter if a null value is
     * ever posted.
     */
    private val _photos = MutableLiveData<List<GalleryItem>>(emptyList())
    val photos: LiveData<List<GalleryItem>> = _photos

    fun addPhoto(path: String, timestamp: Long = System.currentTimeMillis(), hash: String? = null) {
        _photos.value = (_photos.value ?: emptyList()) + GalleryItem(path, timestamp, hash)
    }

    fun removePhoto(pos: Int) {
        val arr = (_photos.value ?: emptyList()).toMutableList()
        // An out-of-range position leaves the list as it is and emits nothing to observers.
        if (pos in arr.indices) {
            arr.removeAt(pos)
            _photos.value = arr
        }
    }

    fun movePhoto(from: Int, to: Int) {
        val arr = (_photos.value ?: emptyList()).toMutableList()
        if (from in arr.indices && to in arr.indices) {
            // Example: moving from 0 to 2 in [A, B, C] removes A to give [B, C], then inserts at 2
            // to give [B, C, A]; adding at the last original index after a removal appends.
            val item = arr.removeAt(from)
            arr.add(to, item)
            _photos.value = arr
        }
    }

    fun clearPhotos() {
        _photos.value = emptyList()
    }

    /**
     * Each read of this property calls getAllLive() again; the result is not kept in a field.
     */
    val allRecords: LiveData<List<ShipmentRecord>>
        get() = shipmentDao.getAllLive()

    fun saveShipment(
        waybill: String,
        productName: String,
        note: String,
        galleryItems: List<GalleryItem>,
        shipmentType: String = "EXPRESS",
        customerName: String = "",
        callback: (success: Boolean, message: String) -> Unit
    ) {
        // viewModelScope runs on the main dispatcher, so clearPhotos() can set LiveData.value
        // directly; the job is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            try {
                val record = ShipmentRecord(
                    barcode = waybill,
                    waybill = waybill,
                    productName = productName,
                    note = note,
                    photoUris = galleryItems.map { it.path },
                    photoHashes = galleryItems.map { it.hash ?: "" },
                    syncStatus = "PENDING",
                    shipmentType = shipmentType,
                    customerName = customerName
                )
                shipmentDao.insert(record)
                // The callback is wrapped so that if it throws after a successful insert, the
                // outer catch does not report a failure and clearPhotos() still runs.
                try {
                    callback(true, "记录保存成功，本地存档完成。")
                } catch (e: Exception) { android.util.Log.e("ShipmentVM", "saveShipment callback crash", e) }
                // The photos are cleared only after the insert succeeds; if the insert fails, the
                // list is kept so the user can try again.
                clearPhotos()
            } catch (e: Exception) {
                try { callback(false, "保存失败：${e.message}") } catch (e2: Exception) { android.util.Log.e("ShipmentVM", "saveShipment error callback crash", e2) }
            }
        }
    }

    fun saveAndUploadShipment(
        waybill: String,
        productName: String,
        note: String,
        galleryItems: List<GalleryItem>,
        shipmentType: String = "EXPRESS",
        customerName: String = "",
        onProgress: (Int, Int) -> Unit,
        callback: (success: Boolean, message: String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // 1. 运单号预重复防拦截 (调用云端 checkWaybill)
                try {
                    val checkRes = ApiClient.apiService.checkWaybill(waybill)
                    // Only an explicit duplicate == true stops the save. An unsuccessful response
                    // or a null body goes on to save. The return comes before the insert, so
                    // nothing is stored and the photos stay.
                    if (checkRes.isSuccessful && checkRes.body()?.duplicate == true) {
                        try { callback(false, "单号已存在，请勿重复上传！") } catch (e: Exception) { android.util.Log.e("ShipmentVM", "duplicate callback crash", e) }
                        return@launch
                    }
                } catch (e: Exception) {
                    // Connectivity error or duplicate check skipped (continue with local saving)
                }

                // 2. 本地 Room 预保存
                val record = ShipmentRecord(
                    barcode = waybill,
                    waybill = waybill,
                    productName = productName,
                    note = note,
                    photoUris = galleryItems.map { it.path },
                    photoHashes = galleryItems.map { it.hash ?: "" },
                    syncStatus = "PENDING",
                    shipmentType = shipmentType,
                    customerName = customerName
                )
                // The returned row id is the key for every later updateSyncStatus call on this
                // shipment.
                val recordId = shipmentDao.insert(record)

                // 3. Multi-part 照片循环上传
                val serverPhotoUrls = mutableListOf<String>()
                val photoHashes = mutableListOf<String>()
                var photoError: Exception? = null
                // There is one step per photo plus one for the shipment post. With 3 photos the
                // progress is 1/4, 2/4 and 3/4, then 4/4 at the end; with no photos it reports
                // only 1/1.
                val totalSteps = galleryItems.size + 1
                var currentStep = 0

                for (item in galleryItems) {
                    currentStep++
                    onProgress(currentStep, totalSteps)
                    try {
                        val file = File(item.path)
                        // A file that no longer exists adds neither a URL nor a hash, so the two
                        // lists stay paired. A failed upload stops the loop and fails the upload below.
                        if (file.exists()) {
                            val requestFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                            val part = MultipartBody.Part.createFormData("photo", file.name, requestFile)
                            val uploadPhotoRes = ApiClient.apiService.uploadPhoto(waybill, part)
                            if (uploadPhotoRes.isSuccessful && uploadPhotoRes.body()?.success == true) {
                                // A success response without a photoUrl throws, so it is handled
                                // the same way as a rejected upload.
                                serverPhotoUrls.add(uploadPhotoRes.body()?.data?.photoUrl ?: throw IOException("照片上传失败"))
                                photoHashes.add(item.hash ?: "")
                            } else {
                                throw IOException(uploadPhotoRes.body()?.message ?: "照片上传失败")
                            }
                        }
                    } catch (e: Exception) {
                        photoError = e
                        break
                    }
                }

                // 4. 上传完整发货记录数据
                // ANDROID_ID can be null, and the fixed placeholder keeps deviceId non-null.
                val deviceId = android.provider.Settings.Secure.getString(getApplication<Application>().contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "unknown_device"
                // The request is built even when a photo failed. Its timestamp comes from the
                // saved record, so the local and server copies carry the same time.
                val shipmentRequest = ShipmentUploadRequest(
                    barcode = waybill,
                    waybill = waybill,
                    productName = productName,
                    note = note,
                    timestamp = record.timestamp,
                    photoUrls = serverPhotoUrls,
                    photoHashes = photoHashes,
                    deviceId = deviceId,
                    shipmentType = shipmentType,
                    customerName = customerName
                )

                try {
                    // Rethrowing the photo error here skips uploadShipment, so the record goes to
                    // FAILED through the catch below with that error's message.
                    photoError?.let { throw it }
                    val uploadRes = ApiClient.apiService.uploadShipment(shipmentRequest)
                    onProgress(totalSteps, totalSteps)

                    if (uploadRes.isSuccessful && uploadRes.body()?.success == true) {
                        // The id is read only if data is a map. A value whose text is not a whole
                        // number, for example "42.0", becomes a null remoteId.
                        val remoteId = (uploadRes.body()?.data as? Map<String, Any>)?.get("id")?.toString()?.toLongOrNull()
                        shipmentDao.updateSyncStatus(recordId, "SYNCED", remoteId)
                        try { callback(true, "云端同步完成！") } catch (e: Exception) { android.util.Log.e("ShipmentVM", "upload callback crash", e) }
                    } else {
                        val errorMsg = uploadRes.body()?.message ?: "服务器上传异常，请稍后重试"
                        shipmentDao.updateSyncStatus(recordId, "FAILED", null)
                        try { callback(false, errorMsg) } catch (e: Exception) { android.util.Log.e("ShipmentVM", "upload callback crash", e) }
                    }
                } catch (uploadException: Exception) {
                    // 上传或结果处理失败
                    onProgress(totalSteps, totalSteps)
                    shipmentDao.updateSyncStatus(recordId, "FAILED", null)
                    try { callback(false, "服务器上传异常：${uploadException.message}") } catch (e: Exception) { android.util.Log.e("ShipmentVM", "upload error callback crash", e) }
                }

                // This line is reached after both the SYNCED and the FAILED outcomes, because the
                // record is already stored locally either way.
                clearPhotos()
            } catch (e: Exception) {
                // Any exception not caught inside, such as a failing insert or status update,
                // lands here with the save-failure message, even if the row was already inserted.
                try { callback(false, "保存失败：${e.message}") } catch (e2: Exception) { android.util.Log.e("ShipmentVM", "saveAndUpload error callback crash", e2) }
            }
        }
    }

    /**
     * Reads the file in 8192-byte chunks so large photos are never loaded whole. Any error,
     * including a missing file, returns "" and never throws.
     */
    private fun computeSha256(file: File): String {
        return try {
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            file.inputStream().use { fis ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters for a SHA-256
            // digest.
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * onProgress is called once per record before it is handled, and onComplete receives the
     * success and failure counts once all records have been tried.
     */
    fun syncUnsyncedRecords(onProgress: (Int, Int) -> Unit, onComplete: (Int, Int) -> Unit) {
        viewModelScope.launch {
            val unsynced = shipmentDao.getUnsynced()
            if (unsynced.isEmpty()) {
                // With nothing to sync, onComplete(0, 0) is called at once and no progress is
                // reported.
                onComplete(0, 0)
                return@launch
            }
            val total = unsynced.size
            var successCount = 0
            var failedCount = 0

            // Records are uploaded one after another, so a record's photos and post finish before
            // the next record starts.
            for ((index, record) in unsynced.withIndex()) {
                onProgress(index + 1, total)

                try {
                    // 1. 单号预先防拦截
                    try {
                        val checkRes = ApiClient.apiService.checkWaybill(record.waybill)
                        // A waybill the server already has is marked FAILED and counted without
                        // uploading its photos or post. A check that cannot reach the server lets
                        // the record go through.
                        if (checkRes.isSuccessful && checkRes.body()?.duplicate == true) {
                            // 运单号已存在，标记为失败
                            shipmentDao.updateSyncStatus(record.id, "FAILED", null)
                            failedCount++
                            continue
                        }
                    } catch (e: Exception) {
                        // 检查失败则视作不存在（尝试直接提交）
                    }

                    // 2. Upload photos, collecting their SHA-256 hashes
                    val serverUrls = mutableListOf<String>()
                    val photoHashesList = mutableListOf<String>()
                    // Photos are matched to the stored hashes by index, so getOrNull covers
                    // records that have fewer hashes than photos.
                    for ((photoIndex, photoPath) in record.photoUris.withIndex()) {
                        val photoFile = File(photoPath)
                        
                        // A stored non-empty hash is used as is. Otherwise the file is hashed now,
                        // and computeSha256 returns "" for an unreadable file. A missing file adds
                        // neither a hash nor a URL, so the two lists stay paired.
                        val computedHash = record.photoHashes.getOrNull(photoIndex).takeIf { !it.isNullOrEmpty() } ?: computeSha256(photoFile)

                        if (photoFile.exists()) {
                            photoHashesList.add(computedHash)
                            // A photo that fails to upload throws to the record's catch below, which
                            // fails the record; the next sync tries it again.
                            val requestFile = photoFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
                            val part = MultipartBody.Part.createFormData("photo", photoFile.name, requestFile)
                            val uploadPhotoRes = ApiClient.apiService.uploadPhoto(record.waybill, part)
                            if (uploadPhotoRes.isSuccessful && uploadPhotoRes.body()?.success == true) {
                                serverUrls.add(uploadPhotoRes.body()?.data?.photoUrl ?: throw IOException("照片上传失败"))
                            } else {
                                throw IOException(uploadPhotoRes.body()?.message ?: "照片上传失败")
                            }
                        }
                    }

                    // 3. Upload ShipmentRecord full metadata
                    val deviceId = android.provider.Settings.Secure.getString(getApplication<Application>().contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "unknown_device"
                    val shipmentRequest = ShipmentUploadRequest(
                        barcode = record.waybill,
                        waybill = record.barcode,
                        productName = record.productName,
                        note = record.note,
                        timestamp = record.timestamp,
                        photoUrls = serverUrls,
                        photoHashes = photoHashesList,
                        deviceId = deviceId,
                        shipmentType = record.shipmentType,
                        customerName = record.customerName
                    )

                    val uploadRes = ApiClient.apiService.uploadShipment(shipmentRequest)
                    // The remote id is parsed the same way as in saveAndUploadShipment; a
                    // non-success response marks the record FAILED without throwing.
                    if (uploadRes.isSuccessful && uploadRes.body()?.success == true) {
                        val remoteId = (uploadRes.body()?.data as? Map<String, Any>)?.get("id")?.toString()?.toLongOrNull()
                        shipmentDao.updateSyncStatus(record.id, "SYNCED", remoteId)
                        successCount++
                    } else {
                        shipmentDao.updateSyncStatus(record.id, "FAILED", null)
                        failedCount++
                    }
                } catch (e: Exception) {
                    // This catch also handles a failed photo upload, so one bad record is counted
                    // as failed and the loop moves on to the next.
                    shipmentDao.updateSyncStatus(record.id, "FAILED", null)
                    failedCount++
                }
            }

            // This runs only after the loop ends, so the caller gets a single summary after all
            // progress calls.
            onComplete(successCount, failedCount)
        }
    }
}
