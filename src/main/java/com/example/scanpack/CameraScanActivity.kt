/*
 * Reads a barcode from live preview frames. Each frame goes to one background thread for ZXing
 * decoding, at most one at a time, and a successful text is posted back to the main thread. There
 * it becomes the result and the screen closes. The reader is limited to a fixed set of formats and
 * told to try harder, trading speed for more reads.
 */
package com.example.scanpack

import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Scans a waybill barcode from the camera's preview frames (NV21) with ZXing, off the main
 * thread; the first text decoded comes back as the extra "barcode_value".
 */
@Suppress("DEPRECATION")
class CameraScanActivity : CameraPreviewActivity() {
    override val layoutId get() = R.layout.activity_camera_scan
    override val openFailedMessage get() = getString(R.string.scan_failed)

    private val decoder = Executors.newSingleThreadExecutor()
    private val decoding = AtomicBoolean(false)
    /**
     * Set in deliver on the main thread; once true it stops both new frames and a second delivery.
     */
    private var found = false
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
                BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.QR_CODE
            ),
            DecodeHintType.TRY_HARDER to true
        ))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<android.view.View>(R.id.buttonBack)!!.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onCameraOpened(camera: Camera) {
        camera.setPreviewCallback { data, cam -> onFrame(data, cam) }
    }

    /** A frame that arrives while the last one is still being decoded is dropped. */
    private fun onFrame(data: ByteArray?, cam: Camera) {
        // compareAndSet lets a frame in only when no decode is running and marks one as running in
        // the same step, so frames never queue up behind a slow decode.
        if (data == null || found || !decoding.compareAndSet(false, true)) return
        // The preview size is read here, before the hand-off, and gives the frame's width and
        // height.
        val size = cam.parameters.previewSize
        decoder.execute {
            val text = decode(data, size.width, size.height)
            // Cleared before the result is posted, so another frame may decode meanwhile;
            // deliver's found check keeps only the first text.
            decoding.set(false)
            if (text != null) runOnUiThread { deliver(text) }
        }
    }

    private fun decode(nv21: ByteArray, width: Int, height: Int): String? = try {
        // Only the luminance plane is used: the first width×height bytes of an NV21 frame are the
        // Y values, so no colour conversion is needed.
        val source = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
        reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
    } catch (e: ReaderException) {
        null
    } finally {
        // decodeWithState keeps state between calls, so the reader is reset after every frame,
        // whether it decoded or not.
        reader.reset()
    }

    private fun deliver(text: String) {
        // A second decoded frame can be posted before found is set; this check makes only the
        // first one count.
        if (found || isFinishing) return
        found = true
        setResult(RESULT_OK, Intent().putExtra("barcode_value", text))
        finish()
    }

    override fun onDestroy() {
        decoder.shutdownNow()
        super.onDestroy()
    }
}
