/*
 * Robolectric tests that drive MainActivity's capture button into CameraCaptureActivity and back,
 * and then the photo gallery. openCapture builds the capture screen from the very intent
 * MainActivity started, so its result can later be routed back with receiveResult. The tests read
 * the gallery two ways: the activity's ShipmentViewModel photos LiveData, and the RecyclerView
 * adapter. They idle the main looper between steps so posted work and list animations settle
 * before each assertion.
 */
package com.example.scanpack

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.security.MessageDigest

/** Photographing the goods, and the gallery. */
@RunWith(RobolectricTestRunner::class)
class CaptureGalleryTest {
    private fun openCapture(main: MainActivity): Pair<Activity, Intent> {
        main.v<View>(R.id.buttonCapture).performClick()
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CameraCaptureActivity::class.java.name, intent.component!!.className)
        // The intent is returned as well, because receiveResult matches a result to the exact
        // intent that MainActivity started for result.
        return Robolectric.buildActivity(CameraCaptureActivity::class.java, intent).setup().get() to intent
    }

    private fun gallery(main: MainActivity) = main.v<RecyclerView>(R.id.photoRecycler)

    @Test
    fun shotsComeBackInOrderWithTimesAndHashes() {
        val main = launchMain()
        val (capture, intent) = openCapture(main)
        repeat(2) { capture.v<View>(R.id.buttonCapture).performClick() }
        assertEquals(capture.getString(R.string.photo_count, 2), capture.text(R.id.textPhotoCount))
        capture.v<View>(R.id.buttonDone).performClick()

        val result = shadowOf(capture).resultIntent
        // The three extras are parallel lists: index i in photo_paths, photo_timestamps and
        // photo_hashes describes the same shot.
        val paths = result.getStringArrayListExtra("photo_paths")!!
        val times = result.getLongArrayExtra("photo_timestamps")!!
        val hashes = result.getStringArrayListExtra("photo_hashes")!!
        assertEquals(2, paths.size)
        assertTrue(times[0] <= times[1])
        paths.forEachIndexed { i, path ->
            val sha = MessageDigest.getInstance("SHA-256").digest(File(path).readBytes()).joinToString("") { "%02x".format(it) }
            assertEquals(sha, hashes[i])
        }

        shadowOf(main).receiveResult(intent, shadowOf(capture).resultCode, result)
        idleFor(100)
        // Items built from the same three lists in the same order, so MainActivity must keep the
        // order, times and hashes it was handed.
        assertEquals(paths.mapIndexed { i, p -> GalleryItem(p, times[i], hashes[i]) }, galleryItems(main))
        assertEquals(2, gallery(main).adapter!!.itemCount)
        assertEquals(main.getString(R.string.photo_count, 2), main.text(R.id.photoCounter))
        assertEquals("已保存 2 张照片", topToastText(main))
    }

    @Test
    fun closeReturnsNoPhotos() {
        val main = launchMain()
        val (capture, _) = openCapture(main)
        capture.v<View>(R.id.buttonCapture).performClick()
        capture.v<View>(R.id.buttonClose).performClick()
        // Closing after a shot gives RESULT_CANCELED and no intent, so the shot taken before never
        // reaches MainActivity.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).resultCode)
        assertNull(shadowOf(capture).resultIntent)
    }

    @Test
    fun galleryPreviewsDeletesAndReordersByDragHandle() {
        val main = launchMain()
        val files = photoFiles(3).map { it.path }
        capturePhotos(main, files.map(::File))
        val recycler = gallery(main)

        recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.imageThumb)!!.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()

        // Deleting position 2 removes the third file and leaves the first two; the 500 ms idle
        // lets the removal and the toast settle.
        recycler.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.buttonDelete)!!.performClick()
        idleFor(500)
        assertEquals(files.take(2), galleryItems(main).map { it.path })
        assertEquals(main.getString(R.string.photo_deleted), topToastText(main))

        val handle = recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.buttonDrag)!!
        // The handle's left is measured within its parent, so the parent's left is added; y uses
        // the handle's own top only.
        val x = handle.left + handle.width / 2f + (handle.parent as View).left
        val y = handle.top + handle.height / 2f
        val start = SystemClock.uptimeMillis()
        // Every event shares the down time start, as one gesture must, with meta state 0.
        fun touch(action: Int, dx: Float) = recycler.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x + dx, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        // Ten moves of 11 px each bring the finger 110 px from the start in small steps, with
        // idling between them, so the drag sees gradual movement rather than one jump.
        for (step in 1..10) {
            touch(MotionEvent.ACTION_MOVE, step * 11f)
            idleFor(20)
        }
        touch(MotionEvent.ACTION_UP, 110f)
        idleFor(500)
        // Dragging the first row past the second swaps them, so [f0, f1] becomes [f1, f0].
        assertEquals(listOf(files[1], files[0]), galleryItems(main).map { it.path })
    }

    /**
     * ViewModelProvider returns the instance already held for this activity, the same one
     * MainActivity fills; !! fails the test if photos was never set.
     */
    private fun galleryItems(main: MainActivity): List<GalleryItem> =
        androidx.lifecycle.ViewModelProvider(main)[ShipmentViewModel::class.java].photos.value!!
}
