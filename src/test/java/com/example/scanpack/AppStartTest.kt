/*
 * Starts the app the way the launcher would, resolving the launch activity from the manifest, and
 * checks the main screen's first state under Robolectric. It checks the single camera permission
 * request, a zero photo count and the ready status. It also checks express mode's layout (waybill
 * card and scan button shown, customer card hidden) and the selected scan tab. It then renders the
 * window to a PNG file.
 */
package com.example.scanpack

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start: the launcher activity, with a picture of its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun launcherShowsMainScreenInExpressMode() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class named by the launch intent is loaded and cast, so the test fails if the
        // launcher activity is not MainActivity.
        val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className).asSubclass(android.app.Activity::class.java), launcher)
            .setup().get() as MainActivity
        // Lets half a second of posted work run before the checks.
        idleFor(500)

        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(app.getString(R.string.photo_count, 0), activity.text(R.id.photoCounter))
        assertEquals(app.getString(R.string.status_ready), activity.text(R.id.textStatus))
        assertEquals(View.VISIBLE, activity.v<View>(R.id.waybillCard).visibility)
        assertEquals(View.VISIBLE, activity.v<View>(R.id.buttonScan).visibility)
        assertEquals(View.GONE, activity.v<View>(R.id.customerCard).visibility)
        assertEquals(R.id.nav_scan, activity.v<BottomNavigationView>(R.id.bottomNav).selectedItemId)

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // Native graphics mode makes this draw produce real pixels rather than a blank bitmap.
        screen.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
