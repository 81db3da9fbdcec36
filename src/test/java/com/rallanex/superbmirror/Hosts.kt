package com.rallanex.superbmirror

import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.PointF
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.IBinder
import androidx.car.app.HandshakeInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.SessionInfo
import androidx.car.app.model.Action
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The hosts' parts that the tests play: the car host, the capture consent, the accessibility system. */
object Hosts {

    /** Clears the state that a previous test left in the shared object. */
    fun reset() {
        accessibility?.destroy()
        accessibility = null
        ScreenCaptureService.stop(RuntimeEnvironment.getApplication())
        ProjectionManager.setProjectionActive(false)
        ProjectionManager.onCarDisconnected()
        ProjectionManager.markSpeedUnavailable()
        if (ProjectionManager.fitMode == FitMode.FILL) ProjectionManager.toggleFitMode()
        ProjectionManager.activeFitModeForTouch = FitMode.FIT
    }

    /** Connects a car as its host would: session from the app's CarAppService, then the handshake. */
    fun connectCar(apiLevel: Int = 7): TestCarContext {
        val app = RuntimeEnvironment.getApplication()
        val session = Robolectric.setupService(MirrorCarAppService::class.java)
            .onCreateSession(SessionInfo.DEFAULT_SESSION_INFO)
        val carContext = TestCarContext.createCarContext(app)
        carContext.updateHandshakeInfo(HandshakeInfo(app.packageName, apiLevel))
        sessionController = SessionController(session, carContext, Intent())
        moveCar(carContext, Lifecycle.State.RESUMED)
        return carContext
    }

    private var sessionController: SessionController? = null

    /** The host moves the session and, with it, the car context that its screens follow. */
    fun moveCar(carContext: TestCarContext, state: Lifecycle.State) {
        sessionController!!.moveToState(state)
        carContext.lifecycleOwner.registry.currentState = state
        shadowOf(RuntimeEnvironment.getApplication().mainLooper).idle()
    }

    /** What the consent screen returns on OK: a result carrying the system's projection token. */
    fun consentResult(): Intent {
        val token = Binder()
        val projection = Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(IMediaProjection::class.java)
        ) { _, method, _ ->
            when (method.returnType) {
                Boolean::class.javaPrimitiveType -> method.name == "isValid"
                Int::class.javaPrimitiveType -> 0
                IBinder::class.java -> token
                else -> null
            }
        } as IMediaProjection
        token.attachInterface(projection, "android.media.projection.IMediaProjection")
        return Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token)
    }

    private var accessibility: ServiceController<CarTouchAccessibilityService>? = null

    /** The system binding the enabled accessibility service. */
    fun connectAccessibility(): CarTouchAccessibilityService {
        val controller = Robolectric.buildService(CarTouchAccessibilityService::class.java).create()
        accessibility = controller
        CarTouchAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(controller.get())
        return controller.get()
    }

    /** The system running the capture service that the consent started. */
    fun runStartedCapture(): ScreenCaptureService {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        return Robolectric.buildService(ScreenCaptureService::class.java, intent).create()
            .startCommand(0, 1).get()
    }

    /** Where a dispatched gesture starts and ends on the phone. */
    fun ends(gesture: GestureDescription): List<PointF> {
        val p = gesture.getStroke(0).path.approximate(0.5f)
        return listOf(PointF(p[1], p[2]), PointF(p[p.size - 2], p[p.size - 1]))
    }

    fun click(action: Action) {
        action.onClickDelegate!!.sendClick(object : OnDoneCallback {})
        shadowOf(RuntimeEnvironment.getApplication().mainLooper).idle()
    }
}
