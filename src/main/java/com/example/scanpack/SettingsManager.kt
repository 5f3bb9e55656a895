/*
 * Reads and writes the server address and the cloud storage switch in a private preferences file
 * named settings. When nothing was saved, the getters return the default URL and off. The setters
 * use apply, which returns at once and writes to disk in the background.
 */
package com.example.scanpack

import android.content.Context

/** The server URL and the cloud storage switch, kept in SharedPreferences. */
object SettingsManager {
    /** The server stand-in's default port on this machine. */
    const val DEFAULT_SERVER_URL = "http://127.0.0.1:8080/"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_CLOUD_STORAGE = "cloud_storage"

    private fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun getServerUrl(context: Context): String =
        prefs(context).getString(KEY_SERVER_URL, null) ?: DEFAULT_SERVER_URL

    fun setServerUrl(context: Context, url: String) =
        prefs(context).edit().putString(KEY_SERVER_URL, url).apply()

    fun isCloudStorageEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_CLOUD_STORAGE, false)

    fun setCloudStorageEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_CLOUD_STORAGE, enabled).apply()
}
