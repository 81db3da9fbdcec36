/*
 * Drives the app through a test car host and checks what both hosts see: connection state on the
 * phone, the template's actions, car touches turned into phone gestures, back and home, the speed
 * lock and the rate of input hints. ProjectionManager is a single object that outlives each test,
 * so setUp resets it before connecting a car. Mirroring is simulated by marking projection active
 * with a 800x480 car surface that has no real Surface, so drawing returns early while the touch
 * callbacks still run.
 */
package com.rallanex.superbmirror

import android.accessibilityservice.AccessibilityService
import android.graphics.PointF
import android.os.Looper
import android.widget.TextView
import androidx.car.app.SurfaceContainer
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.ProjectedCarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.info.Speed
import androidx.car.app.model.Action
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarTest {

    private lateinit var car: TestCarContext
    /**
     * Looked up on each use, so it always belongs to the car connected in setUp.
     */
    private val appManager get() = car.getCarService(TestAppManager::class.java)
    private val screen get() = car.getCarService(TestScreenManager::class.java).screensPushed.last()

    @Before
    fun setUp() {
        // Must come before connectCar, since reset also marks the car as disconnected.
        Hosts.reset()
        car = Hosts.connectCar()
        idle(10_001) // a phone's clock has run for a while; Robolectric's starts near zero
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due; with 0
     * only the tasks already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun actions(): Pair<List<Action>, List<Action>> {
        val template = screen.onGetTemplate() as NavigationTemplate
        return template.actionStrip!!.actions to template.mapActionStrip!!.actions
    }

    private fun speed(mps: Float?) {
        // The timestamp is 0; a null speed is sent as unavailable rather than as a value.
        val value = CarValue(mps, 0, if (mps == null) CarValue.STATUS_UNAVAILABLE else CarValue.STATUS_SUCCESS)
        val hw = car.getCarService(CarHardwareManager::class.java) as ProjectedCarHardwareManager
        // The speed is in metres per second: 10 m/s is 36 km/h, above the 5 km/h threshold in
        // ProjectionManager.
        hw.feedSpeed(Speed.Builder().setDisplaySpeedMetersPerSecond(value).build())
        idle()
    }

    /** Mirroring on a 800x480 car display with the phone at Robolectric's 320x470. */
    private fun mirroring() {
        // Only the flag is set; no capture service runs.
        ProjectionManager.setProjectionActive(true)
        // A null surface with an 800x480 size at 160 dpi, so drawFrame returns early but touch
        // mapping has a car size.
        appManager.surfaceCallback!!.onSurfaceAvailable(SurfaceContainer(null, 800, 480, 160))
    }

    @Test
    fun carConnectsAndDisconnectsOnThePhoneScreen() {
        // Created after the car connected, so its first status already reads connected.
        val phone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val carStatus = phone.findViewById<TextView>(R.id.tvCarStatus)
        assertTrue(ProjectionManager.isCarConnected)
        assertEquals(phone.getString(R.string.status_car_connected), carStatus.text)
        assertNotNull(appManager.surfaceCallback)

        // Destroying the session is what reports the disconnect.
        Hosts.moveCar(car, Lifecycle.State.DESTROYED)
        assertFalse(ProjectionManager.isCarConnected)
        assertEquals(phone.getString(R.string.status_car_disconnected), carStatus.text)
    }

    @Test
    fun templateStartsStopsAndTogglesFit() {
        val (main, map) = actions()
        assertEquals(listOf("Başlat", "Sığdır"), main.map { it.title.toString() })
        assertEquals(Action.PAN, map[0])
        // The first action while not mirroring only shows a toast, checked by its first word.
        Hosts.click(main[0])
        assertTrue(appManager.toastsShown.last().startsWith("Telefonda"))

        // The second action toggles the fit mode from FIT to FILL.
        Hosts.click(main[1])
        assertEquals(FitMode.FILL, ProjectionManager.fitMode)
        assertTrue(appManager.toastsShown.last().startsWith("Doldur modu"))

        val app = car.applicationContext
        ScreenCaptureService.start(app, android.app.Activity.RESULT_OK, Hosts.consentResult())
        // The consent started the service; this runs its onStartCommand with the fake projection.
        Hosts.runStartedCapture()
        val (running, _) = actions()
        // Both titles change: the first now stops, and the second reflects the FILL mode set
        // above.
        assertEquals(listOf("Durdur", "Doldur"), running.map { it.title.toString() })
        Hosts.click(running[0])
        assertFalse(ProjectionManager.isProjectionActive)
    }

    @Test
    fun carTouchesBecomePhoneGestures() {
        mirroring()
        val a11y = Hosts.connectAccessibility()
        val gestures = shadowOf(a11y).gesturesDispatched
        appManager.surfaceCallback!!.onClick(500f, 360f)
        // The tap's start point is whatever CoordinateMapper gives for the FIT layout.
        val expected = CoordinateMapper.mapCarToPhone(500f, 360f, 800, 480, 320, 470, FitMode.FIT)
        assertEquals(expected, Hosts.ends(gestures.last().description())[0])

        // With left at about 236.6 in FIT, x = 100 is in the band, so no gesture is added and the
        // count stays at 1.
        appManager.surfaceCallback!!.onClick(100f, 240f) // FIT's band
        assertEquals(1, gestures.size)

        idle(200)
        appManager.surfaceCallback!!.onScroll(10f, 20f)
        // FIT scale for 800x480 over 320x470, as drawFrame computes it.
        val scale = 480f / 470f
        // The scroll starts at the phone centre (160, 235) and moves against the delta divided by
        // scale: 10 / 1.021 is about 9.79 and 20 / 1.021 about 19.58, so it ends near (150.2,
        // 215.4).
        assertEquals(
            listOf(PointF(160f, 235f), PointF(160f - 10f / scale, 235f - 20f / scale)),
            Hosts.ends(gestures.last().description())
        )
        appManager.surfaceCallback!!.onScroll(30f, 0f) // held back within 140 ms, then the gesture ends
        appManager.surfaceCallback!!.onFling(0f, -2000f)
        // The fling ends at x 160, so the held-back 30 is not added; a -2000 velocity gives 160
        // car pixels of travel, about 156.7 on the phone, ending near y 78.3.
        assertEquals(PointF(160f, 235f - 160f / scale), Hosts.ends(gestures.last().description())[1])
        // Tap, scroll and fling; the held-back scroll adds none.
        assertEquals(3, gestures.size)
        idle(1000)
        appManager.surfaceCallback!!.onScroll(-10f, 0f) // a new gesture takes none of the old deltas
        assertEquals(PointF(160f + 10f / scale, 235f), Hosts.ends(gestures.last().description())[1])
        CarTouchAccessibilityService.performSwipe(1f, 1f, 9f, 9f, 1000L)
        // Asked for 1000 ms, the dispatched stroke lasts 450 ms.
        assertEquals(450L, gestures.last().description().getStroke(0).duration)
    }

    @Test
    fun backAndHomeAreGlobalActions() {
        val (_, map) = actions()
        Hosts.click(map[1])
        // Without the accessibility service the back action only shows a toast.
        assertEquals(1, appManager.toastsShown.size)
        val a11y = Hosts.connectAccessibility()
        Hosts.click(map[1])
        Hosts.click(map[2])
        // Back and home are performed in click order once the service is connected.
        assertEquals(
            listOf(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
            shadowOf(a11y).globalActionsPerformed
        )
    }

    @Test
    fun movingCarLocksInputAndThePhoneBanner() {
        // Created first, so its banner is listening when the speed arrives.
        val phone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mirroring()
        val a11y = Hosts.connectAccessibility()
        speed(10f)
        assertTrue(ProjectionManager.isSpeedLocked)
        assertEquals(phone.getString(R.string.safety_speed_locked), phone.findViewById<TextView>(R.id.tvSafetyBanner).text)
        appManager.surfaceCallback!!.onClick(400f, 240f)
        // While locked, a tap inside the drawn phone dispatches nothing.
        assertTrue(shadowOf(a11y).gesturesDispatched.isEmpty())

        // An unavailable speed unlocks input and returns the banner to its parked text.
        speed(null)
        assertFalse(ProjectionManager.isSpeedLocked)
        assertEquals(phone.getString(R.string.safety_park_only), phone.findViewById<TextView>(R.id.tvSafetyBanner).text)
    }

    @Test
    fun inputNeedsMirroringAndHintsAtMostEveryTenSeconds() {
        val callback = appManager.surfaceCallback!!
        callback.onClick(400f, 240f)
        // Without mirroring, input is ignored and no hint is shown.
        assertTrue(appManager.toastsShown.isEmpty())

        mirroring()
        callback.onClick(400f, 240f)
        callback.onFling(100f, 100f)
        // Without the accessibility service, a tap and a fling in a row produce only one hint.
        assertEquals(1, appManager.toastsShown.size)
        idle(10_001)
        callback.onScroll(5f, 5f)
        // 10_001 ms later the next input may show a hint again.
        assertEquals(2, appManager.toastsShown.size)
        // With no service connected, a direct tap reports failure.
        assertFalse(CarTouchAccessibilityService.performTap(1f, 1f))
    }
}
