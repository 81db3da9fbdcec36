package com.rallanex.superbmirror

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface
import androidx.car.app.CarContext
import java.util.concurrent.CopyOnWriteArraySet

/**
 * State shared by the phone screen, the car screen and the capture service. Every change is
 * reported to the state listeners on the main thread.
 */
object ProjectionManager {

    /** Above this speed (km/h) the car counts as moving, and car input is locked. */
    const val SPEED_LOCK_THRESHOLD_KMH = 5f

    interface StateListener {
        fun onStateChanged()
    }

    private val listeners = CopyOnWriteArraySet<StateListener>()

    /** True only while ScreenCaptureService is capturing. */
    var isProjectionActive = false
        private set
    var isCarConnected = false
        private set
    var isSpeedLocked = false
        private set

    var phoneWidth = 0
        private set
    var phoneHeight = 0
        private set
    var phoneDpi = 0
        private set

    var carSurface: Surface? = null
        private set
    var carWidth = 0
        private set
    var carHeight = 0
        private set
    var carDpi = 0
        private set

    var fitMode = FitMode.FIT
        private set

    /** The mode the frame now on the car display was drawn with; touches are mapped with it. */
    var activeFitModeForTouch = FitMode.FIT
        internal set

    fun addStateListener(listener: StateListener) {
        listeners.add(listener)
    }

    fun removeStateListener(listener: StateListener) {
        listeners.remove(listener)
    }

    /** Reads the phone display's real size in pixels; listeners hear of it only when it changed. */
    fun refreshPhoneMetrics(context: Context) {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        context.getSystemService(DisplayManager::class.java)
            .getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
        if (metrics.widthPixels == phoneWidth && metrics.heightPixels == phoneHeight &&
            metrics.densityDpi == phoneDpi
        ) return
        phoneWidth = metrics.widthPixels
        phoneHeight = metrics.heightPixels
        phoneDpi = metrics.densityDpi
        notifyChanged()
    }

    /** After a rotation the new size reaches a running capture through the listeners. */
    fun onPhoneConfigurationChanged(context: Context) {
        refreshPhoneMetrics(context)
    }

    fun onCarConnected(carContext: CarContext) {
        isCarConnected = true
        notifyChanged()
    }

    fun onCarDisconnected() {
        isCarConnected = false
        carSurface = null
        notifyChanged()
    }

    fun onCarSurfaceAvailable(surface: Surface?, width: Int, height: Int, dpi: Int) {
        carSurface = surface
        carWidth = width
        carHeight = height
        carDpi = dpi
        notifyChanged()
    }

    fun onCarSurfaceDestroyed() {
        carSurface = null
        notifyChanged()
    }

    fun toggleFitMode(): FitMode {
        fitMode = if (fitMode == FitMode.FIT) FitMode.FILL else FitMode.FIT
        notifyChanged()
        return fitMode
    }

    fun updateVehicleSpeed(kmh: Float) {
        setSpeedLocked(kmh > SPEED_LOCK_THRESHOLD_KMH)
    }

    fun markSpeedUnavailable() {
        setSpeedLocked(false)
    }

    internal fun setProjectionActive(active: Boolean) {
        if (isProjectionActive == active) return
        isProjectionActive = active
        notifyChanged()
    }

    private fun setSpeedLocked(locked: Boolean) {
        if (isSpeedLocked == locked) return
        isSpeedLocked = locked
        notifyChanged()
    }

    private fun notifyChanged() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { notifyChanged() }
            return
        }
        listeners.forEach { it.onStateChanged() }
    }
}
