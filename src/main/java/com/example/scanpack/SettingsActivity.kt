/*
 * Loads the saved server address and cloud storage switch into the form, shows the device id and
 * app version, and offers save, connection test and log view. Save and test both refuse a URL that
 * OkHttp cannot parse as http or https before doing anything else. Saving writes both settings and
 * rebuilds the shared API service, so later requests go to the new address. Testing pings a
 * separate service built for the typed URL, saved or not, in a coroutine tied to the activity's
 * lifecycle.
 */
package com.example.scanpack

import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.scanpack.network.ApiClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The server URL and cloud storage settings, the connection test, the device id and the log. */
class SettingsActivity : AppCompatActivity() {
    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val editServerUrl = findViewById<EditText>(R.id.editServerUrl)!!
        val switchCloudStorage = findViewById<CompoundButton>(R.id.switchCloudStorage)!!
        val textConnectionStatus = findViewById<TextView>(R.id.textConnectionStatus)!!

        editServerUrl.setText(SettingsManager.getServerUrl(this))
        switchCloudStorage.isChecked = SettingsManager.isCloudStorageEnabled(this)
        // The same id that uploads send as deviceId.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
        findViewById<TextView>(R.id.textDeviceId)!!.text = "设备ID：$deviceId"
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.textInfo)!!.text = "${getString(R.string.app_name)} v$version"

        findViewById<Button>(R.id.buttonSaveSettings)!!.setOnClickListener {
            val url = editServerUrl.text.toString().trim()
            if (url.toHttpUrlOrNull() == null) {
                TopToast.show(this, "服务器地址无效，请输入 http:// 或 https:// 开头的地址", TopToast.Type.ERROR)
                return@setOnClickListener
            }
            SettingsManager.setServerUrl(this, url)
            SettingsManager.setCloudStorageEnabled(this, switchCloudStorage.isChecked)
            ApiClient.updateBaseUrl(url)
            AppLogger.i("Settings", "设置已保存: $url, 云端存储: ${switchCloudStorage.isChecked}")
            TopToast.show(this, "设置已保存", TopToast.Type.SUCCESS)
        }

        findViewById<Button>(R.id.buttonTestConnection)!!.setOnClickListener {
            val url = editServerUrl.text.toString().trim()
            if (url.toHttpUrlOrNull() == null) {
                textConnectionStatus.text = "服务器地址无效"
                return@setOnClickListener
            }
            textConnectionStatus.text = "正在连接…"
            lifecycleScope.launch {
                // Any exception counts as failure, whether the host is unreachable or the body
                // can't be read; a non-2xx reply fails through isSuccessful.
                val reachable = try {
                    ApiClient.create(url).ping().isSuccessful
                } catch (e: Exception) {
                    false
                }
                // Back on the main thread after the call, so the view is updated directly.
                textConnectionStatus.text = if (reachable) "连接成功" else "连接失败"
                AppLogger.i("Settings", "连接测试 $url: ${textConnectionStatus.text}")
            }
        }

        findViewById<Button>(R.id.buttonViewLog)!!.setOnClickListener {
            AlertDialog.Builder(this).setTitle("日志")
                .setMessage(AppLogger.getLogs().ifEmpty { "暂无日志" })
                .setPositiveButton("确定", null).show()
        }

        bottomNav = findViewById(R.id.bottomNav)!!
        setupBottomNav(bottomNav, R.id.nav_settings)
    }

    override fun onResume() {
        super.onResume()
        // Marks this tab again when the activity is brought back to the front; the bar's listener
        // ignores it because it is the current tab.
        bottomNav.selectedItemId = R.id.nav_settings
    }
}
