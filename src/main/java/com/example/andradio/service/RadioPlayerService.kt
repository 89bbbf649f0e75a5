/*
 * Plays one radio stream at a time through a single MediaPlayer, reachable by binding or through
 * the static instance. playStation builds a fresh player and prepares it asynchronously, and the
 * prepared callback starts audio. Every state change goes through updatePlaybackState, which
 * records the playing flag and then shows or removes the foreground notification. The notification
 * is shown only while the app is in the background and audio is playing. Notification actions
 * arrive through onStartCommand: play and pause act here, while next and previous go to
 * SharedViewModel.
 */
package com.example.andradio.service

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import com.example.andradio.SharedViewModel
import com.example.andradio.data.RadioStation
import com.example.andradio.notification.RadioNotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RadioPlayerService : Service() {
    private var mediaPlayer: MediaPlayer? = null
    private val binder = RadioPlayerBinder()
    /**
     * Read by updateNotificationState. playStation writes it directly, and every other writer goes
     * through updatePlaybackState.
     */
    private var _isPlaying = false
    /**
     * Changed only through setBackgroundState.
     */
    private var isInBackground = false
    private var currentStation: RadioStation? = null
    private lateinit var notificationManager: RadioNotificationManager

    val isPlaying: Boolean
        get() = _isPlaying

    companion object {
        private const val TAG = "RadioPlayerService"
        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever no service is alive.
         */
        var instance: RadioPlayerService? = null
            private set

        const val ACTION_PLAY = "com.example.andradio.action.PLAY"
        const val ACTION_PAUSE = "com.example.andradio.action.PAUSE"
        const val ACTION_NEXT = "com.example.andradio.action.NEXT"
        const val ACTION_PREVIOUS = "com.example.andradio.action.PREVIOUS"
    }

    inner class RadioPlayerBinder : Binder() {
        fun getService(): RadioPlayerService = this@RadioPlayerService
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        notificationManager = RadioNotificationManager(this)
        initializePlayer()
    }

    /**
     * Releasing the old player first keeps only one player alive. The audio attributes and the
     * prepared and error listeners set here apply to each new player.
     */
    private fun initializePlayer() {
        try {
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer()
            mediaPlayer?.apply {
                setOnBufferingUpdateListener { _, percent ->
                    Log.d(TAG, "Buffer update: $percent%")
                }
                
                // setAllowedCapturePolicy exists only from API 29, so older versions build the
                // attributes without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_SYSTEM)
                            .build()
                    )
                } else {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                }

                setOnPreparedListener { mp ->
                    try {
                        // The partial wake lock keeps the CPU running for playback while the
                        // screen is off.
                        mp.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                        mp.playbackParams = PlaybackParams().apply {
                            speed = 1.0f
                            pitch = 1.0f
                        }
                        mp.start()
                        // Going through updatePlaybackState here can also raise the notification
                        // if the app is already in the background.
                        updatePlaybackState(true)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error in OnPrepared", e)
                        updatePlaybackState(false)
                    }
                }

                // A stream that fails to prepare, or breaks off later, ends up here.
                setOnErrorListener { _, what, extra ->
                    Log.e(TAG, "Player error: $what, $extra")
                    updatePlaybackState(false)
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // an OnCompletion listener.
                    true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing player", e)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> {
                // Resume playback if we have a current station
                if (currentStation != null) {
                    resumePlayback()
                }
            }
            ACTION_PAUSE -> {
                // Pause playback if we have a current station
                if (currentStation != null) {
                    pausePlayback()
                }
            }
            ACTION_NEXT -> {
                // Let the ViewModel handle station changes
                SharedViewModel.getInstance().playNextStation()
            }
            ACTION_PREVIOUS -> {
                // Let the ViewModel handle station changes
                SharedViewModel.getInstance().playPreviousStation()
            }
        }
        // START_STICKY lets the system restart the service after killing it, possibly with a null
        // intent, which matches no branch above.
        return START_STICKY
    }

    fun playStation(station: RadioStation) {
        try {
            // setDataSource is allowed only on an idle player, so each new station gets a new
            // player, and any stream already playing stops.
            initializePlayer()
            // This is set before preparation finishes, so isPlaying reports true while buffering.
            // OnPrepared, OnError or the catch block then settles the real state.
            _isPlaying = true
            currentStation = station
            mediaPlayer?.apply {
                // Returns true only for the two buffering events it logs. Other info codes are
                // reported as not handled.
                setOnInfoListener { _, what, _ ->
                    when (what) {
                        MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                            Log.d(TAG, "Buffering started")
                            true
                        }
                        MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                            Log.d(TAG, "Buffering ended")
                            true
                        }
                        else -> false
                    }
                }
                setDataSource(station.streamUrl)
                // Returns at once. Playback starts later in the prepared listener, or the error
                // listener clears the playing state.
                prepareAsync()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error playing station", e)
            // This path sets the flag directly, so the notification is not refreshed here.
            _isPlaying = false
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        // The player is released before the notification is removed. Nothing is played after this.
        mediaPlayer?.release()
        mediaPlayer = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        notificationManager.clearNotification()
    }

    fun stopPlayback() {
        try {
            mediaPlayer?.apply {
                // stop() throws while the stream is still preparing; release() is allowed in every
                // state.
                try {
                    stop()
                } catch (e: IllegalStateException) {
                    Log.w(TAG, "Stopped before the stream was prepared", e)
                }
                release()
            }
            // With the player gone, resumePlayback does nothing until playStation builds a new
            // one.
            mediaPlayer = null
            updatePlaybackState(false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            notificationManager.clearNotification()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping playback", e)
        }
    }

    fun pausePlayback() {
        try {
            // If pause throws, for example on a player that is still preparing, the catch skips
            // the state update and the playing flag stays as it was.
            mediaPlayer?.pause()
            updatePlaybackState(false)
        } catch (e: Exception) {
            Log.e(TAG, "Error pausing playback", e)
        }
    }

    fun resumePlayback() {
        try {
            // After stopPlayback there is no player, so resume returns quietly.
            val player = mediaPlayer ?: return
            player.start()
            updatePlaybackState(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error resuming playback", e)
        }
    }

    fun setBackgroundState(inBackground: Boolean) {
        // The notification is refreshed on each change, so moving to the foreground removes it and
        // moving to the background while playing shows it.
        isInBackground = inBackground
        updateNotificationState()
    }

    private fun updateNotificationState() {
        // Example: in the background and playing shows the notification. In the background and
        // paused removes it, and the service leaves the foreground.
        if (isInBackground && _isPlaying) {
            currentStation?.let { station ->
                // Notification updates run on the main thread
                CoroutineScope(Dispatchers.Main).launch {
                    // The state may have changed before this runs, e.g. a pause right after.
                    if (!isInBackground || !_isPlaying) return@launch
                    // The media-playback service type argument exists only from API 29. Both
                    // branches reuse NOTIFICATION_ID, so an update replaces the same notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(
                            RadioNotificationManager.NOTIFICATION_ID,
                            notificationManager.createNotification(station),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        )
                    } else {
                        startForeground(
                            RadioNotificationManager.NOTIFICATION_ID,
                            notificationManager.createNotification(station)
                        )
                    }
                }
            }
        } else {
            // Also runs when the app is in the foreground, so the notification never stays up
            // while the app is visible.
            stopForeground(STOP_FOREGROUND_REMOVE)
            notificationManager.clearNotification()
        }
    }

    private fun updatePlaybackState(playing: Boolean) {
        // This is the only path that keeps the playing flag and the notification in step.
        _isPlaying = playing
        updateNotificationState()
    }
}
