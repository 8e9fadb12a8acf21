/*
 * Schedules, shows and clears a one-day reminder notification for users who haven't logged in.
 * scheduleReminder sets a one-shot alarm whose broadcast lands in onReceive, which posts a
 * notification opening FirstLaunchCoverActivity with an extra marking where it came from.
 * cancelReminder removes a pending alarm, and dismissNotification removes a notification already
 * shown.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.res.AppStrings
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.service.FlipboardManager

/**
 * Reminds a new user, a day after the first-launch cover was last shown, to finish setting up; the
 * notification opens the cover again.
 */
class FirstLaunchReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Checked when the alarm fires, not when it is set, so a user who logged in meanwhile gets
        // nothing.
        if (FlipboardManager.instance.isLoggedIn) return
        val cover = Intent(context, FirstLaunchCoverActivity::class.java)
            .putExtra("extra_from_reminder_notification", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_UPDATE_CURRENT makes the pending intent carry this intent's extra; FLAG_IMMUTABLE
        // is the mutability flag newer Android versions demand.
        val contentIntent = PendingIntent.getActivity(context, 0, cover, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Recreating a channel that already exists updates it rather than adding another.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(AppStrings.first_launch_reminder_title), NotificationManager.IMPORTANCE_DEFAULT))
        manager.notify(NOTIFICATION_ID, Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(context.getString(AppStrings.first_launch_reminder_title))
            .setContentText(context.getString(AppStrings.first_launch_reminder_text))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build())
    }

    companion object {
        private const val CHANNEL_ID = "first_launch_reminder"
        private const val NOTIFICATION_ID = 4242
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        private const val REMINDER_DELAY_MS = 24 * 60 * 60 * 1000L

        /**
         * Schedule and cancel build an equal intent (same receiver, request code 0), so cancel
         * finds the alarm that was set and a new set replaces the old one.
         */
        private fun reminderIntent(context: Context) =
            PendingIntent.getBroadcast(context, 0, Intent(context, FirstLaunchReminderReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        /** Sets the reminder a day from now; setting it again moves it on, so it is safe to repeat. */
        fun scheduleReminder(context: Context) {
            // RTC doesn't wake the device; a reminder that comes due while it sleeps arrives at
            // the next wake-up.
            context.getSystemService(AlarmManager::class.java).set(AlarmManager.RTC, System.currentTimeMillis() + REMINDER_DELAY_MS, reminderIntent(context))
        }

        fun cancelReminder(context: Context) {
            context.getSystemService(AlarmManager::class.java).cancel(reminderIntent(context))
        }

        fun dismissNotification() {
            // Uses the app context, so it needs no Context from the caller.
            FlipboardManager.instance.appContext.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
        }
    }
}
