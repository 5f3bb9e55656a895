/*
 * Holds the app-wide Retrofit service and can build others; all of them share one Gson set up with
 * the number policy below. updateBaseUrl swaps the shared service for one on a new URL. create
 * returns a separate service, as the connection test uses, and leaves the shared one unchanged.
 */
package com.example.scanpack.network

import com.example.scanpack.SettingsManager
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the Retrofit service for the server URL setting. */
object ApiClient {
    // Whole numbers in untyped data (the server's "id") are read as Long, not Double.
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    var apiService: ApiService = create(SettingsManager.DEFAULT_SERVER_URL)
        private set

    fun updateBaseUrl(url: String) {
        apiService = create(url)
    }

    /** A service for this URL; Retrofit wants the base URL to end with "/". */
    fun create(url: String): ApiService = Retrofit.Builder()
        .baseUrl(if (url.endsWith("/")) url else "$url/")
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ApiService::class.java)
}
