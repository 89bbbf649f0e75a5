/*
 * Builds and clears the foreground notification for RadioPlayerService. The constructor creates
 * the low-importance channel once. After that, createNotification can be called for each station.
 * Each notification is ongoing, has the station's name as its title, and opens MainActivity when
 * tapped. Its four buttons are service PendingIntents, each carrying one of the service's ACTION_
 * strings. clearNotification cancels by NOTIFICATION_ID, which is public so other code can post
 * under the same id.
 */
package com.example.andradio.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import com.example.andradio.MainActivity
import com.example.andradio.data.RadioStation
import com.example.andradio.service.RadioPlayerService

/**
 * Builds the service's foreground notification: the station's name, and buttons that send the
 * service its actions.
 */
class RadioNotificationManager(private val service: RadioPlayerService) {
    private val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        /**
         * The same id must name the channel at creation and in the builder, or the notification
         * has no channel to post to.
         */
        private const val CHANNEL_ID = "radio_playback"
        const val NOTIFICATION_ID = 1
    }

    init {
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so each new manager can
            // safely run this.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Radio playback", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    fun createNotification(station: RadioStation): Notification {
        // From API 26 a builder must name its channel; older systems use the channel-less
        // constructor.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(service, CHANNEL_ID)
        } else {
            Notification.Builder(service)
        }
        val openApp = PendingIntent.getActivity(
            service, 0, Intent(service, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return builder
            .setContentTitle(station.name)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(openApp)
            .setOngoing(true)
            .addAction(action(1, android.R.drawable.ic_media_previous, "Previous", RadioPlayerService.ACTION_PREVIOUS))
            .addAction(action(2, android.R.drawable.ic_media_pause, "Pause", RadioPlayerService.ACTION_PAUSE))
            .addAction(action(3, android.R.drawable.ic_media_play, "Play", RadioPlayerService.ACTION_PLAY))
            .addAction(action(4, android.R.drawable.ic_media_next, "Next", RadioPlayerService.ACTION_NEXT))
            .build()
    }

    private fun action(requestCode: Int, icon: Int, title: String, action: String): Notification.Action {
        val intent = Intent(service, RadioPlayerService::class.java).setAction(action)
        // The request codes 1 to 4 keep each button's PendingIntent apart from the others'.
        val pendingIntent = PendingIntent.getService(service, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(Icon.createWithResource(service, icon), title, pendingIntent).build()
    }

    fun clearNotification() {
        manager.cancel(NOTIFICATION_ID)
    }
}
