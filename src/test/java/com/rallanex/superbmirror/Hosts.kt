package com.rallanex.superbmirror

import android.content.Intent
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

/** The hosts' parts that the tests play: the car host, the capture consent, the accessibility system. */
object Hosts {

    /** Clears the state that a previous test left in the shared object. */
    fun reset() {
        ProjectionManager.setProjectionActive(false)
        ProjectionManager.onCarDisconnected()
        ProjectionManager.markSpeedUnavailable()
        if (ProjectionManager.fitMode == FitMode.FILL) ProjectionManager.toggleFitMode()
        ProjectionManager.activeFitModeForTouch = FitMode.FIT
    }

    /** Connects a car as its host would: session from the app's CarAppService, then the handshake. */
    fun connectCar(apiLevel: Int = 7): Pair<TestCarContext, SessionController> {
        val app = RuntimeEnvironment.getApplication()
        val session = Robolectric.setupService(MirrorCarAppService::class.java)
            .onCreateSession(SessionInfo.DEFAULT_SESSION_INFO)
        val carContext = TestCarContext.createCarContext(app)
        carContext.updateHandshakeInfo(HandshakeInfo(app.packageName, apiLevel))
        val controller = SessionController(session, carContext, Intent()).moveToState(Lifecycle.State.RESUMED)
        shadowOf(app.mainLooper).idle()
        return carContext to controller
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

    /** The system binding the enabled accessibility service. */
    fun connectAccessibility(): CarTouchAccessibilityService {
        val service = Robolectric.setupService(CarTouchAccessibilityService::class.java)
        CarTouchAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        return service
    }

    fun click(action: Action) {
        action.onClickDelegate!!.sendClick(object : OnDoneCallback {})
        shadowOf(RuntimeEnvironment.getApplication().mainLooper).idle()
    }
}
