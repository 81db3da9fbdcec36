/*
 * Main screen that shows setup checks (notification permission, accessibility service, mirroring)
 * and car status, with buttons to grant each one and to start or stop mirroring. It listens to
 * ProjectionManager state between onStart and onStop. It redraws everything through refreshUi
 * after each permission result, lifecycle step or state change. Starting runs through notification
 * permission on Android 13+, then the system screen capture consent, whose result is handed to
 * ScreenCaptureService; stopping goes straight to the service. Phone metrics are pushed to
 * ProjectionManager in onCreate, onResume and on configuration change.
 */
package com.rallanex.superbmirror

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity(), ProjectionManager.StateListener {

    private lateinit var tvCarStatus: TextView
    private lateinit var tvMirrorStatus: TextView
    private lateinit var tvSafetyBanner: TextView
    private lateinit var tvStatusNotification: TextView
    private lateinit var tvStatusAccessibility: TextView
    private lateinit var tvStatusMirror: TextView
    private lateinit var btnNotification: Button
    private lateinit var btnAccessibility: Button
    private lateinit var btnToggleMirror: Button
    private lateinit var btnGuide: Button

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. A denial only shows a warning, and the UI is redrawn either
     * way.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                Toast.makeText(
                    this,
                    "Bildirim izni verilmedi. Yansıtma servisi bildirimi görünmeyebilir.",
                    Toast.LENGTH_LONG
                ).show()
            }
            refreshUi()
        }

    /**
     * The result code and data Intent together form the capture consent. Both are passed to
     * ScreenCaptureService only when the user approved; a cancel or null data shows a toast
     * instead.
     */
    private val screenCaptureLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                ScreenCaptureService.start(this, result.resultCode, data)
            } else {
                Toast.makeText(this, "Ekran yansıtma izni iptal edildi.", Toast.LENGTH_SHORT).show()
            }
            refreshUi()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Sends the current phone metrics to ProjectionManager before the first refreshUi.
        ProjectionManager.refreshPhoneMetrics(this)

        tvCarStatus = findViewById(R.id.tvCarStatus)
        tvMirrorStatus = findViewById(R.id.tvMirrorStatus)
        tvSafetyBanner = findViewById(R.id.tvSafetyBanner)
        tvStatusNotification = findViewById(R.id.tvStatusNotification)
        tvStatusAccessibility = findViewById(R.id.tvStatusAccessibility)
        tvStatusMirror = findViewById(R.id.tvStatusMirror)
        btnNotification = findViewById(R.id.btnNotification)
        btnAccessibility = findViewById(R.id.btnAccessibility)
        btnToggleMirror = findViewById(R.id.btnToggleMirror)
        btnGuide = findViewById(R.id.btnGuide)

        btnNotification.setOnClickListener { requestNotificationPermission() }
        btnAccessibility.setOnClickListener { openAccessibilitySettings() }
        btnToggleMirror.setOnClickListener { toggleMirroring() }
        btnGuide.setOnClickListener { showSetupGuideDialog() }

        refreshUi()
    }

    override fun onStart() {
        super.onStart()
        // Paired with removeStateListener in onStop, so state callbacks arrive only while the
        // activity is started; refreshUi then catches changes made while it was stopped.
        ProjectionManager.addStateListener(this)
        refreshUi()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads metrics on resume, since display size or rotation may have changed while the
        // activity was in the background.
        ProjectionManager.refreshPhoneMetrics(this)
        refreshUi()
    }

    override fun onStop() {
        ProjectionManager.removeStateListener(this)
        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwards size or rotation changes; Android calls this only for changes the manifest
        // declares the activity handles itself.
        ProjectionManager.onPhoneConfigurationChanged(this)
    }

    override fun onStateChanged() {
        refreshUi()
    }

    private fun hasNotificationPermission(): Boolean {
        // Before Android 13, POST_NOTIFICATIONS is not a runtime permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(this, "Bu Android sürümünde ek bildirim izni gerekmiyor.", Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (hasNotificationPermission()) {
            Toast.makeText(this, "Bildirim izni zaten verilmiş.", Toast.LENGTH_SHORT).show()
            return
        }
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun openAccessibilitySettings() {
        // If no activity handles this settings action, startActivity throws; the failure is caught
        // and shown as a toast instead of crashing.
        runCatching {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }.onFailure {
            Toast.makeText(this, "Erişilebilirlik ayarları açılamadı.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun toggleMirroring() {
        // While projection is active, the same button acts as stop.
        if (ProjectionManager.isProjectionActive) {
            ScreenCaptureService.stop(this)
            refreshUi()
            return
        }

        // Without notification permission on Android 13+, the flow stops here and asks for it; the
        // user must press the button again after granting.
        if (!hasNotificationPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(this, "Önce 1. adımdan bildirim izni verin.", Toast.LENGTH_LONG).show()
            requestNotificationPermission()
            return
        }

        Toast.makeText(this, "Açılan pencerede 'Tüm ekran' seçeneğini seçin.", Toast.LENGTH_LONG).show()
        val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // createScreenCaptureIntent opens the system consent dialog, and its outcome arrives in
        // screenCaptureLauncher.
        screenCaptureLauncher.launch(mpm.createScreenCaptureIntent())
    }

    private fun showSetupGuideDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.guide_dialog_title)
            .setMessage(R.string.guide_dialog_body)
            .setPositiveButton(R.string.guide_dialog_close, null)
            .show()
    }

    private fun refreshUi() {
        val notifOk = hasNotificationPermission()
        // Counts the service as enabled if it is connected or listed in secure settings, so the
        // badge can show ✓ before the service binds.
        val accOk = CarTouchAccessibilityService.isEnabledInSettings(this)
        val mirrorOn = ProjectionManager.isProjectionActive
        val carConnected = ProjectionManager.isCarConnected

        setCheckBadge(tvStatusNotification, notifOk)
        setCheckBadge(tvStatusAccessibility, accOk)
        setCheckBadge(tvStatusMirror, mirrorOn)

        tvCarStatus.text = getString(
            if (carConnected) R.string.status_car_connected else R.string.status_car_disconnected
        )
        tvMirrorStatus.text = getString(
            if (mirrorOn) R.string.status_mirror_on else R.string.status_mirror_off
        )

        // The banner text depends only on the speed lock flag.
        if (ProjectionManager.isSpeedLocked) {
            tvSafetyBanner.text = getString(R.string.safety_speed_locked)
        } else {
            tvSafetyBanner.text = getString(R.string.safety_park_only)
        }

        // The button label and colour follow projection state, matching the start/stop decision in
        // toggleMirroring.
        if (mirrorOn) {
            btnToggleMirror.setText(R.string.step_mirror_stop)
            btnToggleMirror.setBackgroundResource(R.drawable.bg_button_danger)
        } else {
            btnToggleMirror.setText(R.string.step_mirror_start)
            btnToggleMirror.setBackgroundResource(R.drawable.bg_button_primary)
        }
    }

    private fun setCheckBadge(view: TextView, ok: Boolean) {
        // Badges are plain check or cross glyphs, tinted from colour resources.
        view.text = if (ok) "✓" else "✗"
        view.setTextColor(
            ContextCompat.getColor(
                this,
                if (ok) R.color.status_ok else R.color.status_missing
            )
        )
    }
}
