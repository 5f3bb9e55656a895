/*
 * Declares the server's endpoints as suspend Retrofit calls that return the raw Response. Callers
 * therefore check the HTTP status themselves, since a non-2xx reply is not thrown. Bodies are
 * plain data classes read by Gson.
 */
package com.example.scanpack.network

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/** The shop server's API. */
interface ApiService {
    @GET("api/shipments/check")
    suspend fun checkWaybill(@Query("waybill") waybill: String): Response<CheckWaybillResponse>

    @Multipart
    @POST("api/photos")
    suspend fun uploadPhoto(@Query("waybill") waybill: String, @Part photo: MultipartBody.Part): Response<ApiResponse<PhotoData>>

    @POST("api/shipments")
    suspend fun uploadShipment(@Body request: ShipmentUploadRequest): Response<ApiResponse<Any>>

    /** The settings screen's connection test. */
    @GET("api/ping")
    suspend fun ping(): Response<ApiResponse<Any>>
}

data class CheckWaybillResponse(val duplicate: Boolean)

data class ApiResponse<T>(val success: Boolean, val message: String?, val data: T?)

data class PhotoData(val photoUrl: String?)

data class ShipmentUploadRequest(
    val barcode: String,
    val waybill: String,
    val productName: String,
    val note: String,
    val timestamp: Long,
    val photoUrls: List<String>,
    val photoHashes: List<String>,
    val deviceId: String,
    val shipmentType: String,
    val customerName: String
)
