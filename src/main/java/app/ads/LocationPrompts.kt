/*
 * Keeps the last coarse network location in memory and handles the permission and prompt that lead
 * to it. Updates run on the main looper at most every 15 minutes and feed one shared listener,
 * which stores each fix in lastLocation; stopping removes that listener. A settings flag remembers
 * whether the permission was granted last time, so a revocation is noticed and drops the kept
 * location. Another flag makes the home-screen prompt show only once.
 */
package app.ads

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale
import flipboard.service.FlipboardPrefs

/** The device's location for local content, taken while the app is visible and the user allows it. */
object LocationPrompts {
    /**
     * 15 minutes in milliseconds, the least time between updates.
     */
    private const val UPDATE_INTERVAL_MS = 15 * 60 * 1000L
    private var lastLocation: Location? = null
    /**
     * One listener serves all callers, so removeUpdates stops whatever startLocationUpdates
     * started.
     */
    private val listener = LocationListener { lastLocation = it }

    private fun isPermissionGranted(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** A permission taken back in the system settings drops the location the app kept. */
    @JvmStatic
    fun checkPermissionRevoked(context: Context) {
        val prefs = FlipboardPrefs.getPreferences()
        val granted = isPermissionGranted(context)
        // Only a change from granted to denied clears the location. The flag is then rewritten
        // with the current answer.
        if (prefs.getBoolean("location_permission_granted", false) && !granted) {
            lastLocation = null
        }
        prefs.edit().putBoolean("location_permission_granted", granted).apply()
    }

    @SuppressLint("MissingPermission")
    @JvmStatic
    fun startLocationUpdates(context: Context) {
        if (!isPermissionGranted(context)) return
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With the network provider switched off there are no fixes to ask for, so nothing starts.
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return
        // The device's last known fix fills the gap until the first update, but it never replaces
        // a location already kept.
        lastLocation = lastLocation ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        // A minimum distance of 0 means every fix that arrives after the interval counts, however
        // small the move.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL_MS, 0f, listener, Looper.getMainLooper())
    }

    @JvmStatic
    fun stopLocationUpdates(context: Context) {
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
    }

    private const val REQUEST_LOCATION_PERMISSION = 4242

    /** Local topics are offered where the device's locale is a United States one. */
    @JvmStatic
    fun isLocationAvailableForLocale() = Locale.getDefault().country == "US"

    /** Asks for the location permission that local topics need; with it granted, takes the location at once. */
    @JvmStatic
    fun onLocalTopicsRequested(activity: Activity, navFrom: String) {
        if (isPermissionGranted(activity)) {
            startLocationUpdates(activity)
        } else {
            // The answer comes back under REQUEST_LOCATION_PERMISSION, the code that the Activity
            // overload of onActivityResult looks for.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION_PERMISSION)
        }
    }

    /** Back from a location request of [onLocalTopicsRequested]: the location is taken if the user allowed it. */
    @JvmStatic
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, navFrom: String) {
        // Other request codes are ignored. The flag is updated first; the updates then start only
        // if the permission is now held.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            checkPermissionRevoked(activity)
            startLocationUpdates(activity)
        }
    }
    /** The last location the updates gave, or null before the first or once the permission was revoked. */
    fun getLastLocation(): Location? = lastLocation
    /* The prompt for local topics on the home screen. */
    /**
     * Asks once, where the app may not read the location yet, whether to show local topics; a yes
     * asks for the permission, and the updates start once it is given. True when the prompt showed.
     */
    fun showLocationPromptIfNeeded(activity: flipboard.activities.FlipboardActivity, navFrom: String): Boolean {
        val prefs = FlipboardPrefs.getPreferences()
        // Shown at most once: a granted permission or an earlier showing skips it.
        if (isPermissionGranted(activity) || prefs.getBoolean("location_prompt_shown", false)) return false
        // The flag is stored before the dialog shows, so dismissing the dialog still counts as
        // shown.
        prefs.edit().putBoolean("location_prompt_shown", true).apply()
        flipboard.gui.ActionDialog.createFromResId(activity, app.res.R.string.local_topics_prompt_title, app.res.R.string.local_topics_prompt_message)
            .setPrimaryAction(app.res.R.string.local_topics_prompt_accept) {
                androidx.core.app.ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 0)
            }
            .setSecondaryAction(app.res.R.string.not_now_button)
            .show()
        return true
    }

    /** Back from a screen where the user may have allowed the location: updates start if so. */
    fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, navFrom: String) {
        // Unlike the Activity overload, any request code refreshes the flag and tries the updates,
        // which start only if the permission is now held.
        checkPermissionRevoked(context)
        startLocationUpdates(context)
    }
}
