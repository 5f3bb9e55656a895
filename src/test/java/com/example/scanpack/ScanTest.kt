/*
 * Drives CameraScanActivity with a made-up camera frame. frame draws a Code 128 barcode into an
 * NV21 buffer. scanFrom opens the scanner from MainActivity's scan button, sets the camera's
 * preview size to match the frame, and passes the frame to the preview callback. The tests then
 * hand the scanner's result back to MainActivity and check the waybill field, the speech and the
 * toast.
 */
package com.example.scanpack

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** A waybill barcode in a camera frame ends up in the waybill field. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val width = 640
    private val height = 480

    /** An NV21 preview frame: white, with a Code 128 barcode of the text when there is one. */
    private fun frame(text: String?): ByteArray {
        // NV21 holds a full-size luma plane (width*height bytes) and then chroma at a quarter of
        // that size: 640*480*3/2 = 460800 bytes. Byte -1 is luma 255, white, and -128 is 0x80,
        // neutral chroma.
        val nv21 = ByteArray(width * height * 3 / 2) { if (it < width * height) -1 else -128 }
        // A null text returns the blank white frame.
        val code = text?.let { Code128Writer().encode(it, BarcodeFormat.CODE_128, 400, 100) } ?: return nv21
        for (y in 0 until code.height) for (x in 0 until code.width) {
            // Dark luma pixels are drawn at offset (120, 190), which centres the nominal 400x100
            // code: (640-400)/2 = 120 and (480-100)/2 = 190.
            if (code[x, y]) nv21[(y + 190) * width + x + 120] = 0
        }
        return nv21
    }

    /** Opens the scanner from MainActivity's scan button and hands in one preview frame. */
    private fun scanFrom(main: MainActivity, text: String?): Pair<Activity, Intent> {
        main.v<View>(R.id.buttonScan).performClick()
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CameraScanActivity::class.java.name, intent.component!!.className)
        val scanner = Robolectric.buildActivity(CameraScanActivity::class.java, intent).setup().get()
        // Reads the scanner's private field named camera by reflection, so renaming that field
        // breaks these tests.
        val camera = ReflectionHelpers.getField<Camera>(scanner, "camera")
        // The preview size must match the frame so the bytes are read as a 640x480 image.
        camera.parameters = camera.parameters.apply { setPreviewSize(width, height) }
        shadowOf(camera).invokePreviewCallback(frame(text))
        return scanner to intent
    }

    @Test
    fun scannedWaybillFillsFieldSpeaksAndToasts() {
        val main = launchMain()
        val (scanner, intent) = scanFrom(main, "SF1234567890")
        // The scanner finishes by itself once it decodes the code.
        idleUntil { scanner.isFinishing }
        shadowOf(main).receiveResult(intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)

        assertEquals("SF1234567890", main.v<EditText>(R.id.editWaybill).text.toString())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("扫码成功", tts.lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        assertEquals(main.getString(R.string.scan_success, "SF1234567890"), topToastText(main))
    }

    @Test
    fun frameWithoutBarcodeKeepsScannerOpenAndBackLeavesField() {
        val main = launchMain()
        main.v<EditText>(R.id.editWaybill).setText("KEEP")
        val (scanner, intent) = scanFrom(main, null)
        // 1500 ms of idling without finishing shows that a frame with no code leaves the scanner
        // open.
        idleFor(1500)
        assertFalse(scanner.isFinishing)

        scanner.v<View>(R.id.buttonBack).performClick()
        // Back gives RESULT_CANCELED, and MainActivity then leaves the field as KEEP.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        shadowOf(main).receiveResult(intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("KEEP", main.v<EditText>(R.id.editWaybill).text.toString())
    }
}
