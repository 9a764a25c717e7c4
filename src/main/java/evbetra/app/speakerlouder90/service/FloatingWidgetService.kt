/*
 * Keeps one overlay button in step with two inputs: the "floating_widget_state" and "exclude_list"
 * settings, and the front package that WidgetAccessibilityService passes in each start intent.
 * Every start and every change to either setting calls updateButton, which adds or removes the
 * window as needed. Without overlay permission, the service stops itself.
 */
package evbetra.app.speakerlouder90.service

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.model.InstalledApps
import evbetra.app.speakerlouder90.utils.AppSettings
import evbetra.app.speakerlouder90.utils.SessionManager

/**
 * A small button over other apps that opens the app. It shows while "floating_widget_state" is on
 * (absent counts as on) and the app in front is not excluded, as the excluded-apps screen decides it:
 * the user's choice in "exclude_list", else whether "remote_config_apps_list" names the app.
 */
class FloatingWidgetService : Service(), SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var session: SessionManager
    private lateinit var preferences: SharedPreferences
    private lateinit var windowManager: WindowManager
    private var button: ImageView? = null
    /**
     * The package last reported as being in front; while it is null, nothing is excluded.
     */
    private var frontPackage: String? = null

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        session = SessionManager.getInstance(this)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        preferences = getSharedPreferences("app_session", MODE_PRIVATE)
        // Registered here and removed in onDestroy, so setting changes redraw the button only
        // while the service lives.
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Adding an overlay window needs this permission, so without it the service ends instead
        // of adding the view.
        if (!AppSettings.hasOverlayPermission(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A start without the extra, such as a sticky restart with a null intent, keeps the last
        // known front package.
        intent?.getStringExtra(EXTRA_FRONT_PACKAGE)?.let { frontPackage = it }
        updateButton()
        return START_STICKY
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // Other keys are ignored, including "remote_config_apps_list", which takes effect only at
        // the next update.
        if (key == "floating_widget_state" || key == "exclude_list") updateButton()
    }

    private fun isFrontAppExcluded(): Boolean {
        val front = frontPackage ?: return false
        return AppSettings.isAppExcluded(front, session.getList("exclude_list", InstalledApps::class.java),
            session.getString("remote_config_apps_list"))
    }

    private fun updateButton() {
        val show = session.getBoolean("floating_widget_state", true) && !isFrontAppExcluded()
        val current = button
        // The window is added only when it is missing and removed only when it is present, so
        // repeated calls with the same result do nothing.
        if (show && current == null) {
            button = ImageView(this).apply {
                setImageResource(R.drawable.bg_circle_gradient)
                contentDescription = getString(R.string.app_name)
                setOnClickListener {
                    // A service has no task of its own, so starting the activity needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    startActivity(Intent(this@FloatingWidgetService, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            windowManager.addView(button, layoutParams())
        } else if (!show && current != null) {
            windowManager.removeView(current)
            button = null
        }
    }

    private fun layoutParams(): WindowManager.LayoutParams {
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE
        // The window is not focusable, so keys and focus stay with the app underneath while the
        // button still takes taps in the top end corner.
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.END }
    }

    override fun onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this)
        // The button is removed before the service ends, so no window is left behind.
        button?.let { windowManager.removeView(it) }
        button = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FRONT_PACKAGE = "front_package"
    }
}
