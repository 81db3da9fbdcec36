/*
 * Shows a phone's screen on the car display and sends car touch input back to the phone. The car
 * surface goes to ProjectionManager through the surface callback. Taps are mapped by
 * CoordinateMapper and sent as phone taps through CarTouchAccessibilityService. Scrolls and flings
 * become swipes that start at the phone screen's centre. Vehicle speed is converted to km/h and
 * stored in ProjectionManager, and input is dropped while it reports projection inactive or speed
 * locked. onCreate registers the listeners and onDestroy removes them, and state changes call
 * invalidate so the action titles are rebuilt.
 */
package com.rallanex.superbmirror

import android.os.SystemClock
import android.util.Log
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.Speed
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.versioning.CarAppApiLevels
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.math.abs

class MirrorCarScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {

    /**
     * Uptime of the last accessibility hint toast; showAccessibilityHintIfNeeded uses it to show
     * the hint at most once every 10 seconds.
     */
    private var lastAccessibilityToastMs = 0L
    /**
     * Uptime of the last scroll batch sent as a swipe, which sets the 140 ms dispatch window.
     */
    private var lastScrollGestureMs = 0L
    /**
     * Uptime of the most recent scroll event of any kind, used to tell when a new gesture starts.
     */
    private var lastScrollEventMs = 0L
    /**
     * Scroll distance collected since the last dispatch, and reset whenever a new gesture starts.
     */
    private var pendingScrollDx = 0f
    private var pendingScrollDy = 0f
    /**
     * Makes sure the speed listener is added only once and removed only if it was added.
     */
    private var speedListenerRegistered = false

    /**
     * invalidate makes the host call onGetTemplate again, so the Start/Stop and Fit/Fill titles
     * match the new state.
     */
    private val stateListener = object : ProjectionManager.StateListener {
        override fun onStateChanged() {
            invalidate() // Durum degistiginde ekrani yenile
        }
    }

    private val speedListener = OnCarDataAvailableListener<Speed> { speedData ->
        val displaySpeed = speedData.displaySpeedMetersPerSecond
        val rawSpeed = speedData.rawSpeedMetersPerSecond
        // Uses the display speed first and falls back to the raw speed; the result is null only
        // when neither reports success with a value.
        val chosenMps = when {
            displaySpeed.status == CarValue.STATUS_SUCCESS && displaySpeed.value != null ->
                displaySpeed.value
            rawSpeed.status == CarValue.STATUS_SUCCESS && rawSpeed.value != null ->
                rawSpeed.value
            else -> null
        }
        // Converts m/s to km/h, so 10 m/s becomes 36 km/h; abs keeps speed in reverse positive.
        if (chosenMps != null) ProjectionManager.updateVehicleSpeed(abs(chosenMps) * 3.6f)
        else ProjectionManager.markSpeedUnavailable()
    }

    // arabadaki surface geldiginde yansitma yuzeyini bagla
    private val surfaceCallback = object : SurfaceCallback {
        // Passes the surface with its size and dpi, then invalidates the screen so the template is
        // rebuilt.
        override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
            ProjectionManager.onCarSurfaceAvailable(
                surfaceContainer.surface,
                surfaceContainer.width,
                surfaceContainer.height,
                surfaceContainer.dpi
            )
            invalidate()
        }

        override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
            ProjectionManager.onCarSurfaceDestroyed()
        }

        override fun onClick(x: Float, y: Float) {
            // Taps are ignored on hosts below Car API level 5.
            if (carContext.carAppApiLevel < CarAppApiLevels.LEVEL_5) return
            if (!ProjectionManager.isProjectionActive || ProjectionManager.isSpeedLocked)
                return
            // If the accessibility service is not running, no tap can be sent, so only the
            // rate-limited hint is shown.
            if (!CarTouchAccessibilityService.isRunning()) {
                showAccessibilityHintIfNeeded()
                return
            }
            // When the mapper returns null, the tap is dropped without any feedback.
            val phone = CoordinateMapper.mapCarToPhone(
                x, y,
                ProjectionManager.carWidth, ProjectionManager.carHeight,
                ProjectionManager.phoneWidth, ProjectionManager.phoneHeight,
                ProjectionManager.activeFitModeForTouch
            ) ?: return
            CarTouchAccessibilityService.performTap(phone.x, phone.y)
        }

        override fun onScroll(distanceX: Float, distanceY: Float) {
            if (!ProjectionManager.isProjectionActive || ProjectionManager.isSpeedLocked) return
            if (!CarTouchAccessibilityService.isRunning()) {
                showAccessibilityHintIfNeeded()
                return
            }
            val now = SystemClock.uptimeMillis()
            // A gap of 140 ms or more since the last scroll event starts a new gesture, so the
            // old gesture's unsent deltas are dropped rather than added to its first swipe.
            if (now - lastScrollEventMs >= 140) {
                pendingScrollDx = 0f
                pendingScrollDy = 0f
            }
            lastScrollEventMs = now
            // Example: events at 0, 60, 120 and 150 ms within one gesture. The first event is
            // dispatched on its own, the next two are only added, and the event at 150 ms sends
            // all three deltas together.
            pendingScrollDx += distanceX
            pendingScrollDy += distanceY
            // Scroll events within 140 ms of the last dispatch only add to the pending deltas.
            // Within a gesture they are sent with its next event after the window.
            if (now - lastScrollGestureMs < 140) return
            lastScrollGestureMs = now
            val accumulatedX = pendingScrollDx
            val accumulatedY = pendingScrollDy
            pendingScrollDx = 0f
            pendingScrollDy = 0f
            // The scroll is sent as one 160 ms swipe.
            dispatchRelativeSwipe(accumulatedX, accumulatedY, 160)
        }

        override fun onFling(velocityX: Float, velocityY: Float) {
            if (!ProjectionManager.isProjectionActive || ProjectionManager.isSpeedLocked) return
            if (!CarTouchAccessibilityService.isRunning()) {
                showAccessibilityHintIfNeeded()
                return
            }
            // Turns the fling velocity into a distance. For example, a velocityX of 2000 gives dx
            // of -160, and 5000 gives -400, which is clamped to -350. Because of the negation, the
            // subtraction in dispatchRelativeSwipe moves the swipe in the fling direction.
            val impulse = 0.08f
            val dx = (-velocityX * impulse).coerceIn(-350f, 350f)
            val dy = (-velocityY * impulse).coerceIn(-350f, 350f)
            dispatchRelativeSwipe(dx, dy, 120L)
        }

        override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
            // Pinch scale is only logged; no zoom is sent to the phone.
            Log.d("SuperbMirror", "onScale alindi: factor=$scaleFactor")
        }
    }

    /**
     * Registering itself as an observer ties onCreate and onDestroy to this screen's lifecycle.
     */
    init {
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        ProjectionManager.onCarConnected(carContext)
        ProjectionManager.addStateListener(stateListener)
        try {
            // If setting the surface callback fails, the error is only logged, and speed
            // registration below still runs.
            carContext.getCarService(AppManager::class.java).setSurfaceCallback(surfaceCallback)
            Log.i("SuperbMirror", "AppManager SurfaceCallback kaydedildi (Car API=${carContext.carAppApiLevel})")
        } catch (t: Throwable) {
            Log.e("SuperbMirror", "SurfaceCallback kayit hatasi: ${t.message}", t)
        }
        registerSpeedListenerSafely()
    }

    /**
     * Reverses onCreate: the speed listener and state listener are removed, the surface callback
     * is cleared with null (errors are ignored), and the disconnect comes last.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        unregisterSpeedListenerSafely()
        ProjectionManager.removeStateListener(stateListener)
        try {
            carContext.getCarService(AppManager::class.java).setSurfaceCallback(null)
        } catch (_: Throwable) {}
        ProjectionManager.onCarDisconnected()
    }

    /**
     * Built again on every invalidate; both titles come from the current ProjectionManager state.
     */
    override fun onGetTemplate(): Template {
        val mainTitle = if (ProjectionManager.isProjectionActive) "Durdur" else "Başlat"
        val modeTitle = if (ProjectionManager.fitMode == FitMode.FIT) "Sığdır" else "Doldur"

        val mainStrip = ActionStrip.Builder()
            .addAction(
                Action.Builder()
                    .setTitle(mainTitle)
                    .setOnClickListener {
                        // Projection can be stopped from the car but not started; starting only
                        // shows a toast that tells the user to start it on the phone.
                        if (ProjectionManager.isProjectionActive) {
                            ScreenCaptureService.stop(carContext)
                            CarToast.makeText(carContext, "Yansıtma durduruldu", CarToast.LENGTH_SHORT).show()
                        } else {
                            CarToast.makeText(
                                carContext,
                                "Telefonda Superb Mirror'u açıp 'Yansıtmayı başlat'a dokunun",
                                CarToast.LENGTH_LONG
                            ).show()
                        }
                        invalidate() // Ekrani yenile
                    }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setTitle(modeTitle)
                    .setOnClickListener {
                        // toggleFitMode returns the new mode, which chooses the message.
                        val newMode = ProjectionManager.toggleFitMode()
                        val msg = if (newMode == FitMode.FIT) "Sığdır modu (en-boy oranı korunur)"
                                  else "Doldur modu (tam ekran için telefonu yatay çevirin)"
                        CarToast.makeText(carContext, msg, CarToast.LENGTH_SHORT).show()
                        invalidate() // Ekrani yenile
                    }
                    .build()
            )
            .build()

        val backIcon = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.ic_action_back)
        ).build()
        val homeIcon = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.ic_action_home)
        ).build()

        // Harita ustundeki kontroller
        val navActionStrip = ActionStrip.Builder()
            .addAction(Action.PAN)
            .addAction(
                Action.Builder()
                    .setIcon(backIcon)
                    .setOnClickListener {
                        // performBack returns false when the action could not be sent, which shows
                        // the hint.
                        if (!CarTouchAccessibilityService.performBack()) showAccessibilityHintIfNeeded()
                    }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setIcon(homeIcon)
                    .setOnClickListener {
                        if (!CarTouchAccessibilityService.performHome()) showAccessibilityHintIfNeeded()
                    }
                    .build()
            )
            .build()

        // Action.PAN lets the host enter pan mode, in which it sends scroll and fling gestures to
        // the surface callback.
        return NavigationTemplate.Builder()
            .setActionStrip(mainStrip)
            .setMapActionStrip(navActionStrip)
            .build()
    }

    private fun registerSpeedListenerSafely() {
        if (speedListenerRegistered) return
        // The speed listener is not used below Car API level 3, and speed is marked unavailable
        // instead.
        if (carContext.carAppApiLevel < CarAppApiLevels.LEVEL_3) {
            Log.w("SuperbMirror", "Car API ${carContext.carAppApiLevel} hiz dinleyiciyi desteklemiyor")
            ProjectionManager.markSpeedUnavailable()
            return
        }
        try {
            val hw = carContext.getCarService(CarHardwareManager::class.java)
            // The main executor makes speedListener run on the main thread.
            hw.carInfo.addSpeedListener(
                ContextCompat.getMainExecutor(carContext),
                speedListener
            )
            speedListenerRegistered = true
            Log.i("SuperbMirror", "CarHardwareManager hiz dinleyici kaydedildi")
        } catch (t: Throwable) {
            Log.w("SuperbMirror", "Hiz dinleyici baslatilamadi: ${t.message}")
            ProjectionManager.markSpeedUnavailable()
        }
    }

    private fun unregisterSpeedListenerSafely() {
        if (!speedListenerRegistered) return
        try {
            val hw = carContext.getCarService(CarHardwareManager::class.java)
            hw.carInfo.removeSpeedListener(speedListener)
        } catch (_: Throwable) {
        }
        // The flag is cleared even if removal threw, so a later register call will try again.
        speedListenerRegistered = false
    }

    /**
     * Sends a swipe that starts at the centre of the phone screen and moves by the car distance
     * converted to phone pixels.
     */
    private fun dispatchRelativeSwipe(
        distanceX: Float,
        distanceY: Float,
        duration: Long
    ) {
        val phoneW = ProjectionManager.phoneWidth
        val phoneH = ProjectionManager.phoneHeight
        // Nothing is sent until the phone size is known.
        if (phoneW <= 0f || phoneH <= 0f) return

        // The lower limit of 0.1 avoids dividing by zero and caps the enlargement at 10×. For
        // example, with a scale of 0.5 and distanceX of 100, phoneDx is 200, and on a phone 1080
        // px wide endX is 540 - 200 = 340.
        val scale = CoordinateMapper.scaleFactor(
            ProjectionManager.carWidth,
            ProjectionManager.carHeight,
            ProjectionManager.phoneWidth,
            ProjectionManager.phoneHeight,
            ProjectionManager.activeFitModeForTouch
        ).coerceAtLeast(0.1f)
        val centerX = phoneW / 2f
        val centerY = phoneH / 2f
        val phoneDx = distanceX / scale
        val phoneDy = distanceY / scale
        // End points are kept 20 px inside the screen edges. For example, if centre minus delta is
        // -60, the end point becomes 20.
        val endX = (centerX - phoneDx).coerceIn(20f, phoneW - 20f)
        val endY = (centerY - phoneDy).coerceIn(20f, phoneH - 20f)
        CarTouchAccessibilityService.performSwipe(centerX, centerY, endX, endY, duration)
    }

    private fun showAccessibilityHintIfNeeded() {
        val now = SystemClock.uptimeMillis()
        // Starts at 0, so the first hint appears once uptime is over 10 seconds, and after that at
        // most once every 10 seconds.
        if (now - lastAccessibilityToastMs > 10_000L) {
            lastAccessibilityToastMs = now
            CarToast.makeText(
                carContext,
                "Dokunma için telefonda Erişilebilirlik'i açın",
                CarToast.LENGTH_LONG
            ).show()
        }
    }
}
