/*
 * Posts a character's proactive message as a notification on its own channel: one notification per
 * character (a newer message replaces the older one), titled with the character's name and opening
 * the app when tapped. It does nothing when notifications are off or not permitted, and never
 * throws, so a notification problem cannot change how the companion reports a trigger.
 */
package com.galvatia.product.android.companion

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.galvatia.product.android.R

class ProactiveNotifier(context: Context) {
    private val appContext = context.applicationContext

    fun notify(characterId: String, displayName: String, text: String) {
        try {
            val manager = NotificationManagerCompat.from(appContext)
            if (!manager.areNotificationsEnabled()) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) return
            // Creating an existing channel again only updates its name and description.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, appContext.getString(R.string.proactive_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = appContext.getString(R.string.proactive_channel_description) },
            )
            // The launcher intent opens MainActivity.
            val open = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.let {
                PendingIntent.getActivity(appContext, characterId.hashCode(), it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle(appContext.getString(R.string.proactive_notification_title, displayName))
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            manager.notify(characterId, NOTIFICATION_ID, notification)
        } catch (failure: Exception) {
            Log.w(TAG, "notify failed type=${failure.javaClass.simpleName}")
        }
    }

    private companion object {
        const val TAG = "TapestryCompanion"
        const val CHANNEL_ID = "proactive"
        // Notifications are told apart by their tag, the character id.
        const val NOTIFICATION_ID = 1
    }
}
