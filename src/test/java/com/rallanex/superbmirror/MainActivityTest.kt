/*
 * Checks the phone setup screen in Robolectric: the three ✓/✗ badges and their colours, the status
 * texts and toggle button following ProjectionManager, rotation updating the phone size, the guide
 * dialog, the notification permission flow, opening accessibility settings and the
 * consent-to-capture-to-stop path. JUnit creates a new instance for each test, so each test gets
 * its own activity controller, while setUp resets the shared ProjectionManager state before the
 * activity is set up.
 */
package com.rallanex.superbmirror

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only builds the controller; setUp's setup() creates, starts and resumes the activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        // Runs before setup(), so the activity first reads the reset state.
        Hosts.reset()
        controller.setup()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()
    /**
     * Each badge shows both a symbol and a colour, and both must match.
     */
    private fun badge(id: Int, ok: Boolean) {
        assertEquals(if (ok) "✓" else "✗", text(id))
        val color = activity.getColor(if (ok) R.color.status_ok else R.color.status_missing)
        assertEquals(color, activity.findViewById<TextView>(id).currentTextColor)
    }
    /**
     * Throws if the toggle's background is not a GradientDrawable with a colour list.
     */
    private fun toggleColor() =
        (activity.findViewById<Button>(R.id.btnToggleMirror).background as GradientDrawable).color!!.defaultColor

    /** Answers the permission request as the user would. */
    private fun answerNotification(grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Only the notification permission may be requested.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The grant is recorded in the shadow app first, so a later permission check by the
        // activity sees it.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        // Runs the UI updates the result posted.
        shadowOf(activity.mainLooper).idle()
    }

    @Test
    fun setupScreenShowsBadgesStatusesAndToggle() {
        // Robolectric grants no notification permission by default, and no capture or
        // accessibility service is on, so every badge starts missing.
        badge(R.id.tvStatusNotification, false)
        badge(R.id.tvStatusAccessibility, false)
        badge(R.id.tvStatusMirror, false)
        assertEquals(activity.getString(R.string.status_car_disconnected), text(R.id.tvCarStatus))
        assertEquals(activity.getString(R.string.status_mirror_off), text(R.id.tvMirrorStatus))
        assertEquals(activity.getString(R.string.safety_park_only), text(R.id.tvSafetyBanner))
        assertEquals(activity.getString(R.string.step_mirror_start), text(R.id.btnToggleMirror))
        // Kept to prove that the toggle's colour changes once mirroring is on.
        val primary = toggleColor()

        // Setting the flag alone updates the texts through the state listener.
        ProjectionManager.setProjectionActive(true)
        assertEquals(activity.getString(R.string.status_mirror_on), text(R.id.tvMirrorStatus))
        assertEquals(activity.getString(R.string.step_mirror_stop), text(R.id.btnToggleMirror))
        assert(primary != toggleColor())

        // Rotation: the activity handles it itself and the phone size follows.
        val width = ProjectionManager.phoneWidth
        // Adding the landscape qualifier swaps the display's width and height.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(app.resources.configuration)
        // The activity handles the change itself and refreshes the metrics: 320x470 becomes
        // 470x320, so the old width is now the height.
        assertEquals(width, ProjectionManager.phoneHeight)
    }

    @Test
    fun guideDialogOpens() {
        click(R.id.btnGuide)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.guide_dialog_body), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(activity.getString(R.string.guide_dialog_close), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun notificationButtonAsksAndBadgeFollowsTheAnswer() {
        click(R.id.btnNotification)
        // A denied request gives a toast and leaves the badge at ✗.
        answerNotification(false)
        assert(ShadowToast.getTextOfLatestToast().startsWith("Bildirim izni verilmedi"))
        badge(R.id.tvStatusNotification, false)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click(R.id.btnNotification)
        // Once granted, the button only reports that, without asking again.
        assertEquals("Bildirim izni zaten verilmiş.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun accessibilityButtonOpensSettingsAndBadgeFollowsTheSetting() {
        click(R.id.btnAccessibility)
        // The first click opens the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // From now on, starting an activity that nothing resolves throws, and the activity turns
        // that into a toast.
        shadowOf(app).checkActivities(true)
        click(R.id.btnAccessibility)
        assertEquals("Erişilebilirlik ayarları açılamadı.", ShadowToast.getTextOfLatestToast())

        // A colon-separated list in which this app's service is one of two entries.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other/.Service:com.rallanex.superbmirror/com.rallanex.superbmirror.CarTouchAccessibilityService"
        )
        // The badge is checked again when the activity resumes.
        controller.pause().resume()
        badge(R.id.tvStatusAccessibility, true)
    }

    @Test
    fun toggleAsksConsentStartsCaptureAndStopsIt() {
        // Starting mirroring without notification permission asks for the permission first.
        click(R.id.btnToggleMirror) // no notification permission yet
        answerNotification(true)
        badge(R.id.tvStatusNotification, true)
        // With the permission granted, the toggle now asks for screen-capture consent.
        click(R.id.btnToggleMirror)
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Ekran yansıtma izni iptal edildi.", ShadowToast.getTextOfLatestToast())
        // A cancelled consent starts no service.
        assertNull(shadowOf(app).peekNextStartedService())

        click(R.id.btnToggleMirror)
        val again = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, Hosts.consentResult())
        // The OK result starts the service; this runs its start command, which marks mirroring
        // active.
        Hosts.runStartedCapture()
        badge(R.id.tvStatusMirror, true)
        assertEquals(activity.getString(R.string.step_mirror_stop), text(R.id.btnToggleMirror))

        // Toggling while active stops the running capture, and the badge and status follow.
        click(R.id.btnToggleMirror)
        badge(R.id.tvStatusMirror, false)
        assertEquals(activity.getString(R.string.status_mirror_off), text(R.id.tvMirrorStatus))
    }
}
