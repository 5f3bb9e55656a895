/*
 * Sends info and warning messages to logcat and also keeps each one, timestamped, in a bounded
 * in-memory buffer whose text getLogs returns. keep and getLogs are both synchronized on the
 * object, so the buffer is never read while a line is being added.
 */
package com.example.scanpack

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Logs to logcat and keeps the latest lines for the settings screen's log view. */
object AppLogger {
    private const val MAX_LINES = 500
    private val lines = ArrayDeque<String>()

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        keep("I", tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        keep("W", tag, msg)
    }

    @Synchronized
    fun getLogs(): String = lines.joinToString("\n")

    @Synchronized
    private fun keep(level: String, tag: String, msg: String) {
        val time = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date())
        lines.addLast("$time $level/$tag: $msg")
        // Each call adds exactly one line, so dropping one is enough: the 501st line evicts the
        // oldest, leaving 500.
        if (lines.size > MAX_LINES) lines.removeFirst()
    }
}
