/*
 * Drives ScreenCaptureService under Robolectric: consent starts a foreground capture, stop
 * releases it, and a cancelled result starts nothing. The frame test draws a four-colour image
 * into the virtual display and checks each sampled pixel on a car surface against where
 * CoordinateMapper sends that point, in both fit modes; NATIVE graphics makes the drawn pixels
 * real.
 */
package com.rallanex.superbmirror

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenCaptureServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Hosts.reset()

    /**
     * Refreshes phone metrics before starting, then returns the service that Hosts ran for the
     * start request.
     */
    private fun startCapture(): ScreenCaptureService {
        ProjectionManager.refreshPhoneMetrics(app)
        ScreenCaptureService.start(app, Activity.RESULT_OK, Hosts.consentResult())
        return Hosts.runStartedCapture()
    }

    @Test
    fun consentStartsForegroundCaptureAndStopReleasesIt() {
        val service = startCapture()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(ProjectionManager.isProjectionActive)
        assertNotNull(service.virtualDisplay)

        ScreenCaptureService.stop(app)
        assertFalse(ProjectionManager.isProjectionActive)
        assertEquals(null, service.virtualDisplay)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun consentWithoutProjectionStartsNothing() {
        // With RESULT_CANCELED and an empty intent, the service still runs but stops itself
        // without projecting.
        ScreenCaptureService.start(app, Activity.RESULT_CANCELED, android.content.Intent())
        val service = Hosts.runStartedCapture()
        assertFalse(ProjectionManager.isProjectionActive)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun frameLandsOnCarSurfaceAsTheMapperInvertsIt() {
        val service = startCapture()
        // Car surface of 800x480 RGBA that holds up to two images, one read per fit mode.
        val car = ImageReader.newInstance(800, 480, PixelFormat.RGBA_8888, 2)
        ProjectionManager.onCarSurfaceAvailable(car.surface, 800, 480, 160)
        val w = ProjectionManager.phoneWidth
        val h = ProjectionManager.phoneHeight
        // The frame the phone's display renders: one colour per quarter.
        val quarter = { x: Float, y: Float ->
            if (y < h / 2) { if (x < w / 2) Color.RED else Color.GREEN } else { if (x < w / 2) Color.BLUE else Color.YELLOW }
        }
        val surface = service.virtualDisplay!!.surface
        val canvas = surface.lockHardwareCanvas()
        // Top-left corners of the four quarters; quarter() at a corner gives that quarter's
        // colour, e.g. (w/2, 0) is GREEN.
        for ((x, y) in listOf(0 to 0, w / 2 to 0, 0 to h / 2, w / 2 to h / 2)) {
            canvas.save()
            canvas.clipRect(x, y, x + w / 2, y + h / 2)
            canvas.drawColor(quarter(x.toFloat(), y.toFloat()))
            canvas.restore()
        }
        surface.unlockCanvasAndPost(canvas)

        for (mode in listOf(FitMode.FIT, FitMode.FILL)) {
            // The second pass toggles to FILL and idles the main looper, after which touches use
            // FILL and the next image matches the FILL mapping.
            if (mode == FitMode.FILL) assertEquals(FitMode.FILL, ProjectionManager.toggleFitMode())
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(mode, ProjectionManager.activeFitModeForTouch)
            val frame = car.acquireNextImage().use {
                // RGBA_8888 uses 4 bytes per pixel, so the width comes from the padded row stride
                // to match the buffer; columns past 800 are never sampled.
                Bitmap.createBitmap(it.planes[0].rowStride / 4, 480, Bitmap.Config.ARGB_8888)
                    .apply { copyPixelsFromBuffer(it.planes[0].buffer) }
            }
            for (cx in listOf(100, 300, 500, 700)) for (cy in listOf(120, 360)) {
                // Samples the centre of each 200x240 cell; a null mapping means the point falls
                // outside the phone image and must read black.
                val p = CoordinateMapper.mapCarToPhone(cx.toFloat(), cy.toFloat(), 800, 480, w, h, mode)
                assertEquals("$mode ($cx,$cy)", p?.let { quarter(it.x, it.y) } ?: Color.BLACK, frame.getPixel(cx, cy))
            }
        }
    }
}
