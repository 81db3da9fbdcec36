/*
 * Turns a screen-capture consent into frames on the car display. start() passes the consent result
 * as extras; onStartCommand goes foreground, drops any earlier capture, builds the projection,
 * reads the phone size and then creates an ImageReader and a mirroring VirtualDisplay of that
 * size. Each frame arrives on the main thread, is copied into one reused bitmap and drawn onto the
 * car surface. ProjectionManager changes either resize the capture or redraw the last frame.
 * stopCapture and onDestroy both end in releaseCapture, and the static instance lets stop() reach
 * a running service.
 */
package com.rallanex.superbmirror

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Foreground service that captures the phone's screen through MediaProjection and draws each frame
 * on the car surface that ProjectionManager holds, scaled and placed by the fit mode the same way
 * CoordinateMapper maps touches back.
 */
class ScreenCaptureService : Service(), ProjectionManager.StateListener {

    /**
     * Projection, display and reader callbacks are all posted here, and ProjectionManager notifies
     * on the main thread too. The service's own callbacks also run there, so these fields are only
     * touched from one thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Bilinear filtering, since frames are almost always scaled when drawn.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var projection: MediaProjection? = null
    private var imageReader: ImageReader? = null
    /**
     * Kept both as the copy buffer for the next frame and so that a new surface or fit mode can be
     * served at once; it is null when there is no capture.
     */
    private var lastFrame: Bitmap? = null
    /**
     * The part of lastFrame that holds the image, without any row padding.
     */
    private val frameRect = Rect()
    private val drawRect = RectF()

    /** The display the system renders the phone's screen into. */
    internal var virtualDisplay: VirtualDisplay? = null
        private set

    /**
     * When the system ends the projection, the whole capture is torn down and the service stops.
     */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            Log.i(TAG, "Ekran yansıtma sistem tarafından sonlandırıldı")
            stopCapture()
        }
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification is shown first, as a foreground service must do right after starting.
        startForeground(
            NOTIFICATION_ID,
            buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        )
        // Clears any capture from an earlier start, so a second consent never leaves two displays
        // or projections running.
        releaseCapture()
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        // A missing intent or extra counts as cancelled.
        val resultCode = intent?.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED)
            ?: Activity.RESULT_CANCELED
        // getMediaProjection returns null unless the result code is RESULT_OK.
        val mp = data?.let {
            getSystemService(MediaProjectionManager::class.java).getMediaProjection(resultCode, it)
        }
        if (mp == null) {
            Log.w(TAG, "Ekran yansıtma izni alınamadı, yakalama başlatılmadı")
            // stopCapture also removes the notification shown above; START_NOT_STICKY keeps the
            // system from restarting the service without a consent.
            stopCapture()
            return START_NOT_STICKY
        }
        // Set only once a projection exists, so stop() falls back to stopService while no capture
        // is running.
        instance = this
        projection = mp
        // Registered before the virtual display is created, since newer Android versions refuse to
        // create one on a projection without a callback.
        mp.registerCallback(projectionCallback, mainHandler)
        // Must run before createCapture, which sizes both the reader and the display from
        // phoneWidth, phoneHeight and phoneDpi.
        ProjectionManager.refreshPhoneMetrics(this)
        createCapture()
        ProjectionManager.addStateListener(this)
        // Set last, so listeners see mirroring as active only once the capture exists.
        ProjectionManager.setProjectionActive(true)
        Log.i(TAG, "Ekran yakalama başladı: ${ProjectionManager.phoneWidth}x${ProjectionManager.phoneHeight}")
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        releaseCapture()
        // A later instance may already have replaced this one; it is then left in place.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** A rotation resizes the capture; a new surface or fit mode gets the last frame again. */
    override fun onStateChanged() {
        // No reader means no running capture, so nothing is done.
        val reader = imageReader ?: return
        // A size mismatch means the phone rotated: a 320x470 reader with metrics now at 470x320
        // takes this branch.
        if (reader.width != ProjectionManager.phoneWidth || reader.height != ProjectionManager.phoneHeight) {
            val display = virtualDisplay ?: return
            val newReader = newImageReader()
            display.resize(newReader.width, newReader.height, ProjectionManager.phoneDpi)
            // The display is moved to the new surface before the old reader is closed, so it never
            // renders into a closed surface; the next frame reallocates lastFrame because its size
            // differs.
            display.surface = newReader.surface
            imageReader = newReader
            reader.close()
        } else {
            // Any other change, such as a new car surface or fit mode, redraws the kept frame
            // right away.
            lastFrame?.let { drawFrame(it) }
        }
    }

    private fun createCapture() {
        val reader = newImageReader()
        imageReader = reader
        virtualDisplay = projection?.createVirtualDisplay(
            "SuperbMirror",
            reader.width,
            reader.height,
            ProjectionManager.phoneDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface,
            null,
            mainHandler
        )
    }

    private fun newImageReader(): ImageReader {
        // ImageReader rejects a zero size, which phoneWidth and phoneHeight hold before metrics
        // are read, hence the floor of 1; at most two images can be acquired at once.
        val reader = ImageReader.newInstance(
            ProjectionManager.phoneWidth.coerceAtLeast(1),
            ProjectionManager.phoneHeight.coerceAtLeast(1),
            PixelFormat.RGBA_8888,
            2
        )
        reader.setOnImageAvailableListener({ onFrameAvailable(it) }, mainHandler)
        return reader
    }

    private fun onFrameAvailable(reader: ImageReader) {
        val image = reader.acquireNextImage() ?: return
        // use() closes the image, which frees its slot among the two the reader allows.
        val frame = image.use {
            val plane = it.planes[0]
            // A row may be padded, so the bitmap is as wide as the row and only the image's part
            // of it is drawn.
            val rowWidth = plane.rowStride / plane.pixelStride
            val old = lastFrame
            // The previous bitmap is reused whenever its size matches, so a steady stream
            // allocates only once.
            val frame = if (old != null && old.width == rowWidth && old.height == it.height) old
                else Bitmap.createBitmap(rowWidth, it.height, Bitmap.Config.ARGB_8888)
            frame.copyPixelsFromBuffer(plane.buffer)
            frameRect.set(0, 0, it.width, it.height)
            frame
        }
        lastFrame = frame
        drawFrame(frame)
    }

    private fun drawFrame(frame: Bitmap) {
        // Without a car surface the frame is only kept in lastFrame, for the redraw when a surface
        // arrives.
        val surface = ProjectionManager.carSurface ?: return
        val carWidth = ProjectionManager.carWidth
        val carHeight = ProjectionManager.carHeight
        val mode = ProjectionManager.fitMode
        val scale = CoordinateMapper.scaleFactor(
            carWidth, carHeight, ProjectionManager.phoneWidth, ProjectionManager.phoneHeight, mode
        )
        // Centred in both modes: FIT leaves bands around the whole phone, FILL runs over the edges
        // and is cropped. These are the offsets CoordinateMapper inverts.
        val drawWidth = ProjectionManager.phoneWidth * scale
        val drawHeight = ProjectionManager.phoneHeight * scale
        // Worked example with an 800x480 car and a 320x470 phone in FIT: scale 480/470, about
        // 1.021, so drawWidth is about 326.8, drawHeight 480, left about 236.6 and top 0.
        val left = (carWidth - drawWidth) / 2f
        val top = (carHeight - drawHeight) / 2f
        val canvas = try {
            surface.lockHardwareCanvas()
        } catch (e: Exception) {
            Log.w(TAG, "Araç yüzeyine çizilemedi: ${e.message}")
            return
        }
        // Black fills the FIT bands and any part of the previous frame that would otherwise show.
        canvas.drawColor(Color.BLACK)
        drawRect.set(left, top, left + drawWidth, top + drawHeight)
        canvas.drawBitmap(frame, frameRect, drawRect, paint)
        surface.unlockCanvasAndPost(canvas)
        // Set only once the frame is posted, so after a fit toggle touches keep the old mapping
        // until a frame in the new mode is on screen.
        ProjectionManager.activeFitModeForTouch = mode
    }

    private fun stopCapture() {
        releaseCapture()
        // stopSelf leads to onDestroy, which runs releaseCapture a second time.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Releases the display, the reader and the projection; safe to call more than once. */
    private fun releaseCapture() {
        ProjectionManager.removeStateListener(this)
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        lastFrame = null
        // projection is cleared and the callback removed before stop(), so the onStop that stop()
        // may trigger cannot start a second teardown.
        projection?.let {
            projection = null
            it.unregisterCallback(projectionCallback)
            it.stop()
        }
        // Listeners are notified only if mirroring had been active.
        ProjectionManager.setProjectionActive(false)
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Runs on every start; creating a channel that already exists does not create a second
        // one.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.capture_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.status_mirror_on))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "SuperbMirror"
        private const val CHANNEL_ID = "screen_capture"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_RESULT_CODE = "result_code"
        private const val EXTRA_DATA = "data"

        /**
         * stop() reads this from whatever thread calls it.
         */
        @Volatile
        private var instance: ScreenCaptureService? = null

        fun start(context: Context, resultCode: Int, data: Intent) {
            val intent = Intent(context, ScreenCaptureService::class.java)
                .putExtra(EXTRA_RESULT_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
            // startForegroundService requires the service to call startForeground soon after,
            // which onStartCommand does first.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            // With no running capture, the service, if it was started at all, is stopped directly.
            instance?.stopCapture() ?: context.stopService(Intent(context, ScreenCaptureService::class.java))
        }
    }
}
