/*
 * Gives every placed medium widget the same layout, whose root starts LaunchActivity when tapped.
 * The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so all instances share one
 * pending intent.
 */
package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.res.R
import flipboard.activities.LaunchActivity
import util.PendingIntentFlags

/** The home-screen widget (medium size): a tap opens the app from its launch screen. */
class FlipboardWidgetMedium : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val launch = PendingIntent.getActivity(
            context, 0, Intent(context, LaunchActivity::class.java),
            PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)
        )
        val views = RemoteViews(context.packageName, R.layout.widget_medium).apply {
            setOnClickPendingIntent(R.id.widget_medium_root, launch)
        }
        // All widget ids get the same views in a single call.
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }
}
