/*
 * Runs the app as its two hosts would and prints what each screen shows. The phone half resolves
 * the launcher activity from the manifest, drives it to resumed, lists every TextView that has an
 * id and saves a PNG of the decor view. The car half finds the service that answers the car app
 * action, resumes a session on a test car context and prints both action strips of the returned
 * template. The last line reads the phone's car status after the session has run.
 */
package com.rallanex.superbmirror

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.car.app.CarAppService
import androidx.car.app.HandshakeInfo
import androidx.car.app.SessionInfo
import androidx.car.app.model.Action
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start: does the hosts' part and no more. The phone (Robolectric) launches what the manifest's
 * launcher intent names; the car host binds the app's CarAppService, opens a session, completes the
 * handshake and reads the template that the screen returns.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! ends the run with an exception if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and sized before they are drawn below.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("Telefon ekranı (${activity.javaClass.simpleName}):")
        val root = activity.window.decorView
        printViews(root)
        // createBitmap rejects a zero width or height, so this relies on the layout that setup()
        // has already done.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The path is relative to the working directory; the target folder must already exist, or
        // opening the stream throws.
        File("target/telefon.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Ekran görüntüsü: target/telefon.png")

        // Only services of this package that answer the CarAppService action are matched; first()
        // throws if the manifest declares none.
        val carService = app.packageManager
            .queryIntentServices(Intent(CarAppService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
            .first().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.setupService(Class.forName(carService) as Class<CarAppService>)
        val carContext = TestCarContext.createCarContext(app)
        // The handshake carries the host's package and car API level 7, the same level
        // Hosts.connectCar uses by default.
        carContext.updateHandshakeInfo(HandshakeInfo(app.packageName, 7))
        SessionController(service.onCreateSession(SessionInfo.DEFAULT_SESSION_INFO), carContext, Intent())
            .moveToState(Lifecycle.State.RESUMED)
        // The controller moves only the session; the car context's own lifecycle is set too,
        // because the screens follow it.
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        // The screen that the session created on resume is the last one the test screen manager
        // recorded.
        val screen = carContext.getCarService(TestScreenManager::class.java).screensPushed.last()
        val template: Template = screen.onGetTemplate()
        println("Araç ekranı (${screen.javaClass.simpleName}), ${template.javaClass.simpleName}:")
        (template as NavigationTemplate).actionStrip!!.actions.forEach { println("  eylem: ${it.title}") }
        // A map action with a resource icon prints that resource's entry name; any other, such as
        // a standard action, prints its type.
        template.mapActionStrip!!.actions.forEach { action ->
            val icon = action.icon?.icon?.let { app.resources.getResourceEntryName(it.resId) }
            println("  harita eylemi: ${icon ?: Action.typeToString(action.type)}")
        }
        // This is read after the car session has run, so it shows the connection state that the
        // session reported.
        println("Telefonda araç durumu: " + activity.findViewById<TextView>(R.id.tvCarStatus).text)
    }

    private fun printViews(view: View) {
        if (view is TextView && view.id != View.NO_ID) {
            println("  ${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        }
        // Depth first, in child order; Buttons are TextViews as well, so they are printed with
        // their text.
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it)) }
    }
}
