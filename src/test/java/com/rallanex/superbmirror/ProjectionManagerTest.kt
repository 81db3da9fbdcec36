/*
 * Checks ProjectionManager's shared state: the speed lock threshold, fit-mode toggling against the
 * mode touches use, and how listeners are notified. The asserts rely on Hosts.reset() leaving FIT
 * mode and no speed lock.
 */
package com.rallanex.superbmirror

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProjectionManagerTest {

    /**
     * Records the thread of each notification, so the tests can check both the count and the
     * thread.
     */
    private val heard = mutableListOf<Thread>()
    private val listener = object : ProjectionManager.StateListener {
        override fun onStateChanged() {
            heard.add(Thread.currentThread())
        }
    }

    @Before
    fun setUp() = Hosts.reset()

    @Test
    fun speedLocksAboveThresholdOnlyAndUnavailableUnlocks() {
        // A speed of exactly the threshold leaves the lock off; only a speed above it, here 0.1
        // km/h more, locks.
        ProjectionManager.updateVehicleSpeed(ProjectionManager.SPEED_LOCK_THRESHOLD_KMH)
        assertFalse(ProjectionManager.isSpeedLocked)
        ProjectionManager.updateVehicleSpeed(ProjectionManager.SPEED_LOCK_THRESHOLD_KMH + 0.1f)
        assertTrue(ProjectionManager.isSpeedLocked)
        ProjectionManager.markSpeedUnavailable()
        assertFalse(ProjectionManager.isSpeedLocked)
    }

    @Test
    fun toggleFlipsModeButTouchesKeepTheDrawnOne() {
        assertEquals(FitMode.FILL, ProjectionManager.toggleFitMode())
        // The toggle returned FILL, yet touches still map through FIT.
        assertEquals(FitMode.FIT, ProjectionManager.activeFitModeForTouch)
        assertEquals(FitMode.FIT, ProjectionManager.toggleFitMode())
    }

    @Test
    fun listenersHearEachChangeOnTheMainThreadUntilRemoved() {
        ProjectionManager.addStateListener(listener)
        ProjectionManager.toggleFitMode()
        ProjectionManager.onCarSurfaceAvailable(null, 800, 480, 160)
        ProjectionManager.onCarSurfaceDestroyed()
        ProjectionManager.updateVehicleSpeed(50f)
        ProjectionManager.updateVehicleSpeed(60f) // still locked: no change
        // The toggle, surface up, surface down and locking at 50 make four changes; 60 stays
        // locked and adds none.
        assertEquals(4, heard.size)

        val background = Thread { ProjectionManager.markSpeedUnavailable() }
        background.start()
        background.join()
        // Once the main looper is idled, the unlock made on a background thread has been heard on
        // the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper().thread, heard.last())

        ProjectionManager.removeStateListener(listener)
        ProjectionManager.toggleFitMode()
        // The unlock made the fifth; the toggle after removal adds none.
        assertEquals(5, heard.size)
    }
}
