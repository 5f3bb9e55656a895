/*
 * Base for screens that show the camera's live preview: subclasses supply the layout and failure
 * text, and may use onCameraOpened to add preview callbacks. The camera is opened in onResume and
 * released in onPause, so it is held only while the screen is in front. The preview starts from
 * whichever of onResume and surfaceCreated runs second, because it needs both the camera and a
 * valid surface.
 */
package com.example.scanpack

import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * The platform camera shown on previewView, shared by the scan and capture screens: opened on
 * resume, released on pause, the torch toggled by buttonFlash.
 */
@Suppress("DEPRECATION")
abstract class CameraPreviewActivity : AppCompatActivity(), SurfaceHolder.Callback {
    protected var camera: Camera? = null
    private var torchOn = false
    private lateinit var previewView: SurfaceView

    abstract val layoutId: Int
    /** The message shown when the camera can't be opened; the screen then closes. */
    abstract val openFailedMessage: String

    open fun onCameraOpened(camera: Camera) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        previewView = findViewById(R.id.previewView)!!
        previewView.holder.addCallback(this)
        findViewById<android.view.View>(R.id.buttonFlash)!!.setOnClickListener { toggleTorch() }
    }

    override fun onResume() {
        super.onResume()
        // Camera.open throws when the camera is busy or not permitted, and returns null when there
        // is no back-facing camera. Both cases end the screen with the failure message.
        val opened = try {
            Camera.open()
        } catch (e: RuntimeException) {
            null
        }
        if (opened == null) {
            Toast.makeText(this, openFailedMessage, Toast.LENGTH_LONG).show()
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        camera = opened
        // Rotates only the on-screen preview by 90 degrees; the bytes of pictures and preview
        // frames are not rotated by this.
        opened.setDisplayOrientation(90)
        onCameraOpened(opened)
        // A surface that already exists won't get surfaceCreated again, so the preview is started
        // here instead.
        if (previewView.holder.surface?.isValid == true) surfaceCreated(previewView.holder)
    }

    override fun onPause() {
        camera?.apply {
            // The preview callback is cleared before release so no frame reaches a subclass after
            // the camera is gone.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        // A released camera's torch is off, so the flag is reset to match.
        torchOn = false
        super.onPause()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.apply {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }

    /** Turns the torch on or off, where the camera has one. */
    private fun toggleTorch() {
        val cam = camera ?: return
        val params = cam.parameters
        // On a camera without torch mode the button does nothing and torchOn is left unchanged.
        if (params.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) != true) return
        torchOn = !torchOn
        params.flashMode = if (torchOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        cam.parameters = params
    }
}
