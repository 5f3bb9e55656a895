/*
 * Shows a short message in a single text view laid over the top of an activity's content and
 * removes it after 2.5 seconds. The view is tagged with the TopToast object, so a later call finds
 * and reuses it. That call changes the text and colour and restarts the timer instead of stacking
 * banners.
 */
package com.example.scanpack

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/** A message at the top of the screen, coloured by its type, that goes away by itself. */
object TopToast {
    private const val DURATION_MS = 2500L

    enum class Type(val color: Int) {
        SUCCESS(0xFF2E7D32.toInt()),
        ERROR(0xFFC62828.toInt()),
        INFO(0xFF1565C0.toInt()),
        WARNING(0xFFEF6C00.toInt())
    }

    /** A newer message replaces the one still showing. */
    fun show(activity: Activity, message: String, type: Type) {
        // Without a content view there is nowhere to draw, so nothing is shown.
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val view = content.findViewWithTag<ToastView>(this) ?: ToastView(activity).apply {
            tag = this@TopToast
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            textSize = 16f
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            content.addView(this, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        }
        view.text = message
        view.setBackgroundColor(type.color)
        // Cancels the pending hide so the new message gets its full time. hide is the same
        // Runnable object for the life of the view, so removeCallbacks finds it.
        view.removeCallbacks(view.hide)
        view.postDelayed(view.hide, DURATION_MS)
    }

    private class ToastView(activity: Activity) : TextView(activity) {
        val hide = Runnable { (parent as? ViewGroup)?.removeView(this) }
    }
}
