/*
 * Lets the user take several photos through the shared camera preview, saving each JPEG under the
 * app's photos folder. Each photo's path, capture time and SHA-256 hex go into three parallel
 * lists that always grow together and so stay in the same order. Each save also adds a thumbnail
 * to the strip and updates the counter.
 */
package com.example.scanpack

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.security.MessageDigest

/**
 * Photographs the goods: each shot is a JPEG file with the time it was taken and its SHA-256;
 * Done hands them back in shot order as "photo_paths", "photo_timestamps" and "photo_hashes".
 */
@Suppress("DEPRECATION")
class CameraCaptureActivity : CameraPreviewActivity() {
    override val layoutId get() = R.layout.activity_camera_capture
    override val openFailedMessage get() = "无法打开相机"

    private val paths = ArrayList<String>()
    private val timestamps = ArrayList<Long>()
    private val hashes = ArrayList<String>()
    private lateinit var buttonCapture: View
    private lateinit var textPhotoCount: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buttonCapture = findViewById(R.id.buttonCapture)!!
        textPhotoCount = findViewById(R.id.textPhotoCount)!!
        textPhotoCount.text = getString(R.string.photo_count, 0)
        buttonCapture.setOnClickListener { takePhoto() }
        findViewById<View>(R.id.buttonClose)!!.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        findViewById<View>(R.id.buttonDone)!!.setOnClickListener {
            setResult(RESULT_OK, Intent()
                .putStringArrayListExtra("photo_paths", paths)
                .putExtra("photo_timestamps", timestamps.toLongArray())
                .putStringArrayListExtra("photo_hashes", hashes))
            finish()
        }
    }

    private fun takePhoto() {
        // The camera is null outside the resumed period, and a tap then does nothing.
        val cam = camera ?: return
        // The shutter stays disabled until the callback has saved the shot and restarted the
        // preview, which stops after each capture.
        buttonCapture.isEnabled = false
        cam.takePicture(null, null) { data, shot ->
            savePhoto(data ?: ByteArray(0))
            shot.startPreview()
            buttonCapture.isEnabled = true
        }
    }

    private fun savePhoto(jpeg: ByteArray) {
        val takenAt = System.currentTimeMillis()
        val dir = File(getExternalFilesDir(null) ?: filesDir, "photos").apply { mkdirs() }
        // Millis plus the list size keeps names distinct even for two shots in one millisecond,
        // e.g. IMG_5000_0.jpg then IMG_5000_1.jpg.
        val file = File(dir, "IMG_${takenAt}_${paths.size}.jpg")
        file.writeBytes(jpeg)
        paths.add(file.absolutePath)
        timestamps.add(takenAt)
        // Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 gives a
        // 64-character string.
        hashes.add(MessageDigest.getInstance("SHA-256").digest(jpeg).joinToString("") { "%02x".format(it) })

        // 56 dp converted to pixels, e.g. 168 at density 3.
        val size = (56 * resources.displayMetrics.density).toInt()
        val thumb = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0xFF9E9E9E.toInt())
            // inSampleSize 8 decodes at an eighth of each dimension, plenty for a 56 dp tile. If
            // the bytes don't decode, the tile shows only its background colour.
            setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, BitmapFactory.Options().apply { inSampleSize = 8 }))
        }
        findViewById<LinearLayout>(R.id.thumbnailStrip)!!.addView(thumb, LinearLayout.LayoutParams(size, size).apply { marginEnd = 8 })
        textPhotoCount.text = getString(R.string.photo_count, paths.size)
        val scroll = findViewById<HorizontalScrollView>(R.id.thumbnailScroll)!!
        // Posted so the scroll runs after the new thumbnail is laid out; scrolling at once would
        // stop short of it.
        scroll.post { scroll.fullScroll(View.FOCUS_RIGHT) }
    }
}
