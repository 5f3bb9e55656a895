/*
 * Shared helpers for the Robolectric tests: looper idling, database access and reset, launching
 * screens, and reading TopToast and dialogs. They also make photo files, run ShopServer as a child
 * process, and feed photos into MainActivity as if they were captured. Room and OkHttp work on
 * real threads while the main looper only moves when told to, so idleUntil alternates advancing
 * the looper with real sleeps. v and text look up views by id and fail at once if the view is
 * missing.
 */
package com.example.scanpack

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.Observer
import com.example.scanpack.data.AppDatabase
import com.example.scanpack.data.ShipmentDao
import com.example.scanpack.data.ShipmentRecord
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.concurrent.thread

/** Runs the main looper until the condition holds, while Room, OkHttp and the decoder work. */
fun idleUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    // The deadline uses wall-clock time, because idleFor advances only Robolectric's clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The condition is checked after each 20 ms step, so even a condition that already holds
        // idles once first.
        if (condition()) return
        // After the timeout, check throws IllegalStateException with this message, failing the
        // test.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // A real sleep gives the background threads time to run.
        Thread.sleep(10)
    }
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun dao(): ShipmentDao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).shipmentDao()

/** The database singleton outlives a test in Robolectric's sandbox, so each test starts it empty. */
fun clearDatabase() = thread { AppDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables() }.join()

fun allRecords(): List<ShipmentRecord> {
    // observeForever needs no lifecycle. rows is set by the first emission, so an empty list still
    // counts as delivered. The observer is removed afterwards so it does not keep running.
    val live = dao().getAllLive()
    var rows: List<ShipmentRecord>? = null
    val observer = Observer<List<ShipmentRecord>> { rows = it }
    live.observeForever(observer)
    idleUntil { rows != null }
    live.removeObserver(observer)
    return rows!!
}

/**
 * setup() takes the activity through create, start, resume and visible.
 */
fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun <T : Activity> launch(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

/** What TopToast shows on this activity now, or null. */
fun topToastText(activity: Activity): String? =
    activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        .findViewWithTag<TextView>(TopToast)?.text?.toString()

/**
 * Only a dialog that is showing counts; a dismissed latest dialog gives null.
 */
fun latestDialogMessage(): String? =
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Photo files as CameraCaptureActivity would hand them back. */
fun photoFiles(count: Int): List<File> = (1..count).map { i ->
    File.createTempFile("photo$i-", ".jpg").apply {
        // A real 8x8 JPEG written with ImageIO on the JVM, with the first pixel set to the value
        // i.
        val image = java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, i) }
        javax.imageio.ImageIO.write(image, "jpg", this)
    }
}

/** stubs/ShopServer.java, started as the README says, on a free port on 127.0.0.1. */
class ShopServerProcess : Closeable {
    /**
     * Binding port 0 gets a free port, which is released at once so the server can bind it.
     */
    val port = ServerSocket(0).use { it.localPort }
    val dataDir: Path = Files.createTempDirectory("shop")
    val url = "http://127.0.0.1:$port/"
    /**
     * Runs the .java file directly with the JDK's java launcher, resolved from the working folder,
     * and sends its output to target/shop-server.log.
     */
    private val process = ProcessBuilder(
        "${System.getProperty("java.home")}/bin/java", "stubs/ShopServer.java", "$port", "$dataDir"
    ).redirectErrorStream(true).redirectOutput(File("target/shop-server.log")).start()

    init {
        val end = System.currentTimeMillis() + 30000
        // Tries to connect every 100 ms until the server accepts, and fails if the process has
        // exited or 30 s have passed.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < end) { "ShopServer did not start" }
            Thread.sleep(100)
        }
    }

    /**
     * listFiles gives null when photos is not a folder, and the !! then fails.
     */
    fun photos(): List<File> = dataDir.resolve("photos").toFile().listFiles()!!.toList()

    fun shipment(id: Long): String = dataDir.resolve("shipments/$id.json").toFile().readText()

    /**
     * Waits for the exit so the port and the data are released before the next test.
     */
    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** MainActivity's capture button, with the capture screen handing back these photos. */
fun capturePhotos(main: MainActivity, files: List<File>) {
    // The capture screen is never created: the test answers MainActivity's start-for-result at
    // once with RESULT_OK and only photo_paths, with no timestamps or hashes.
    main.findViewById<android.view.View>(R.id.buttonCapture)!!.performClick()
    val intent = shadowOf(main).nextStartedActivityForResult.intent
    shadowOf(main).receiveResult(intent, Activity.RESULT_OK,
        android.content.Intent().putStringArrayListExtra("photo_paths", ArrayList(files.map { it.path })))
    idleFor(500)
}

fun <T : android.view.View> Activity.v(id: Int): T = findViewById(id)!!

fun Activity.text(id: Int): String = v<TextView>(id).text.toString()
