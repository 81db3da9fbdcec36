/*
 * Provides an accessibility service that injects taps, swipes and global back/home actions into
 * the phone on request. When the system connects the service, it stores itself in a static
 * volatile field, and it clears that field on unbind or destroy. The companion functions read that
 * field once and return false when no service is bound, so callers can use them at any time.
 * isEnabledInSettings reports true if the service is live or is listed in the secure settings
 * string of enabled services. Incoming accessibility events are ignored.
 */
package com.rallanex.superbmirror

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent

class CarTouchAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Publishes this connected instance so the companion helpers can dispatch gestures; until
        // this runs, every perform call returns false.
        instance = this
        Log.i(TAG, "CarTouchAccessibilityService baglandi")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Dokunmatik yansıtmada olay akışını işlemiyoruz.
    }

    override fun onInterrupt() {
        Log.w(TAG, "CarTouchAccessibilityService kesintiye ugradi")
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Clears the reference so later perform calls return false instead of reaching an unbound
        // service.
        instance = null
        Log.i(TAG, "CarTouchAccessibilityService ayrildi")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        // Clears the field only if it still points at this object, so destroying an old instance
        // does not drop a newer one that has already connected.
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    /**
     * A path with a single moveTo and a 60 ms duration is a stationary stroke, which the system
     * delivers as a tap at (x, y). The result only says whether dispatchGesture accepted the
     * gesture, because no completion callback is passed.
     */
    fun dispatchTap(x: Float, y: Float): Boolean {
        val path = Path().apply {
            moveTo(x, y)
        }
        val stroke = GestureDescription.StrokeDescription(path, 0L, 60L)
        val gesture = GestureDescription.Builder().addStroke(stroke).build()
        return dispatchGesture(gesture, null, null)
    }

    fun dispatchSwipe(
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float,
        durationMs: Long
    ): Boolean {
        val path = Path().apply {
            moveTo(startX, startY)
            lineTo(endX, endY)
        }
        // Clamps the duration to 80..450 ms; for example the default 180 stays 180, 30 becomes 80
        // and 1000 becomes 450.
        val safeDuration = durationMs.coerceIn(80L, 450L)
        val stroke = GestureDescription.StrokeDescription(path, 0L, safeDuration)
        val gesture = GestureDescription.Builder().addStroke(stroke).build()
        return dispatchGesture(gesture, null, null)
    }

    companion object {
        private const val TAG = "SuperbMirror"

        /**
         * Volatile so a reference written by the lifecycle callbacks is seen by callers on other
         * threads.
         */
        @Volatile
        private var instance: CarTouchAccessibilityService? = null

        fun isRunning(): Boolean = instance != null

        fun isEnabledInSettings(context: Context): Boolean {
            // A live connection counts as enabled without reading settings.
            if (isRunning()) return true
            // The setting holds colon-separated flattened component names; null means no service
            // is enabled.
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            val expected = ComponentName(
                context,
                CarTouchAccessibilityService::class.java
            ).flattenToString()
            // Matches ignoring case; an empty setting splits into one empty entry and so returns
            // false.
            return enabled.split(':').any { it.equals(expected, ignoreCase = true) }
        }

        /**
         * @param x Telefon ekran X (0..phoneWidth)
         * @param y Telefon ekran Y (0..phoneHeight)
         */
        fun performTap(x: Float, y: Float): Boolean {
            // Reads the field once into a local, so an unbind that runs at the same moment cannot
            // null it between the check and the call.
            val svc = instance ?: return false
            return svc.dispatchTap(x, y)
        }

        fun performSwipe(
            startX: Float,
            startY: Float,
            endX: Float,
            endY: Float,
            durationMs: Long = 180L
        ): Boolean {
            val svc = instance ?: return false
            return svc.dispatchSwipe(startX, startY, endX, endY, durationMs)
        }

        fun performBack(): Boolean {
            val svc = instance ?: return false
            // Sends the system back action through the bound service; returns false when none is
            // connected.
            return svc.performGlobalAction(GLOBAL_ACTION_BACK)
        }

        fun performHome(): Boolean {
            val svc = instance ?: return false
            return svc.performGlobalAction(GLOBAL_ACTION_HOME)
        }
    }
}
