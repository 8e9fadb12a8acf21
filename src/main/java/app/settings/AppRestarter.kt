/*
 * Relaunches the app in two steps: it schedules LaunchActivity through AlarmManager, then kills
 * the current process. restartApp can be called directly, or from a confirmation dialog whose
 * positive button calls it. The alarm must be set before the kill, because nothing in this process
 * runs afterward.
 */
package app.settings

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog
import app.res.AppStrings
import flipboard.activities.LaunchActivity
import util.PendingIntentFlags

object AppRestarter {
    /**
     * The dismiss button has no listener, so declining only closes the dialog and the process
     * keeps running.
     */
    fun showErrorDialog(context: Context, title: String) {
        AlertDialog.Builder(context).setTitle(title)
            .setMessage(AppStrings.appRestartMessage)
            .setPositiveButton("Close App") { dialogInterface, i -> onRestartClicked(context, dialogInterface, i) }
            .setNegativeButton(AppStrings.restartDismissButton, null)
            .show()
    }

    fun restartApp(context: Context) {
        val activityIntent = Intent(context, LaunchActivity::class.java).apply { flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 combined with FLAG_CANCEL_CURRENT replaces any earlier restart intent
        // that has the same code.
        val intentId = 0

        val activityPendingIntent =
            PendingIntent.getActivity(context,
                intentId,
                activityIntent,
                PendingIntentFlags.withMutability(PendingIntent.FLAG_CANCEL_CURRENT, false))

        // Relaunch the app shortly after this process is killed
        ContextCompat.getSystemService(context, AlarmManager::class.java)
            ?.set(AlarmManager.RTC,System.currentTimeMillis() + 100, activityPendingIntent)
        // Sending the task to the back hides it before the process dies; a context that is not an
        // Activity skips this step.
        if (context is Activity) {
            context.moveTaskToBack(true)
        }
        Process.killProcess(Process.myPid())
    }

    private fun onRestartClicked(context: Context, dialogInterface: DialogInterface, i: Int) {
        restartApp(context)
    }

}
