/*
 * Runs MainActivity under Robolectric against the stub server, acting as the host for the service
 * and media. setUp builds one RadioPlayerService. It registers that service's binder so the
 * activity's bindService connects to this same instance. It also captures each MediaPlayer the
 * code creates. launch must come first in each test, since list, stations and server depend on it.
 * tap, leave and press then act as the user and the system: a list click, the app going to the
 * background, and a notification button sending its intent.
 */
package com.example.andradio

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.widget.ListView
import com.example.andradio.service.RadioPlayerService
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The app as a user starts it; the test does the host's part (service, binder, audio device). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    private lateinit var service: RadioPlayerService
    private lateinit var screen: ActivityController<MainActivity>
    private var player: MediaPlayer? = null
    /**
     * SharedViewModel is one object for the whole process, so its stations carry over between
     * tests unless launch clears them.
     */
    private val stations get() = SharedViewModel.getInstance().stations
    private val list get() = screen.get().requireViewById<ListView>(android.R.id.list)

    @Before
    fun setUp() {
        // Each new MediaPlayer replaces the last, so assertions always see the most recent
        // playback.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        service = Robolectric.buildService(RadioPlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioPlayerService::class.java), service.onBind(Intent())
        )
    }

    @After
    fun tearDown() = server.shutdown()

    private fun launch(data: MockWebServer = serveStubs()) {
        server = data
        // Cleared so the wait below ends on this load rather than on stations left by an earlier
        // test.
        SharedViewModel.getInstance().stations = emptyList()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { list.adapter.count > 0 || ShadowToast.shownToastCount() > 0 }
        // The shadow player needs info for each source it is given. A 3,600,000 ms duration with a
        // 0 ms preparation delay makes each stream prepare at once.
        stations.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.streamUrl), MediaInfo(3_600_000, 0)) }
    }

    private fun tap(position: Int) {
        list.performItemClick(null, position, position.toLong())
        idle()
    }

    private fun assertPlaying(position: Int) {
        assertEquals(State.STARTED, shadowOf(player).state)
        assertEquals(DataSource.toDataSource(stations[position].streamUrl), shadowOf(player).dataSource)
        assertTrue(service.isPlaying)
    }

    /** Leaves the app, so that the service shows its notification. */
    private fun leave(): Notification {
        // Pausing and stopping runs onStop, which sets the service to the background state.
        screen.pause().stop()
        idle()
        return shadowOf(service).lastForegroundNotification
    }

    /** What the system does when a notification button is pressed: hands its intent to the service. */
    private fun press(notification: Notification, button: String) {
        val action = notification.actions.single { it.title == button }
        // The PendingIntent's saved intent is handed to onStartCommand, with start id 1.
        service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 1)
        idle()
    }

    @Test
    fun startShowsEveryStationName() {
        val launcher = app.packageManager.getLaunchIntentForPackage("com.example.andradio")
        assertEquals(MainActivity::class.java.name, launcher?.component?.className)
        launch()
        // The names and their order come from the stub station file.
        assertEquals(listOf("Radio Zagreb", "Radio Split", "Radio Rijeka"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
    }

    @Test
    fun aFailedLoadShowsItsMessage() {
        launch(serveNothing())
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Failed to load stations: "))
    }

    @Test
    fun tappingAStationPlaysItsStream() {
        launch()
        tap(1)
        assertPlaying(1)
    }

    @Test
    fun stopButtonStopsPlayback() {
        launch()
        tap(0)
        screen.get().requireViewById<android.view.View>(android.R.id.button1).performClick()
        assertFalse(service.isPlaying)
        // END means the player was released, not just stopped.
        assertEquals(State.END, shadowOf(player).state)
    }

    @Test
    @Config(shadows = [DevicePlayer::class])
    fun aStreamThatNeverStartsIsNotPlaying() {
        launch()
        // Re-registering with a 1000 ms preparation delay keeps each stream preparing until the
        // looper advances.
        stations.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.streamUrl), MediaInfo(3_600_000, 1000)) }
        // The stream fails while it prepares.
        tap(0)
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        assertFalse(service.isPlaying)
        // Stop is pressed while the stream prepares.
        tap(1)
        // DevicePlayer throws if stop comes while preparing. Idling 2 seconds then lets the 1000
        // ms preparation run out before the checks.
        screen.get().requireViewById<android.view.View>(android.R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(service.isPlaying)
        assertEquals(State.END, shadowOf(player).state)
    }

    @Test
    fun notificationShowsOnlyWhileInBackground() {
        launch()
        tap(1)
        val notification = leave()
        assertEquals("Radio Split", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(listOf("Previous", "Pause", "Play", "Next"), notification.actions.map { it.title.toString() })
        screen.start()
        idle()
        // Back in the foreground, the service no longer holds a foreground notification.
        assertNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun pauseAndPlayFromTheNotification() {
        launch()
        tap(0)
        val notification = leave()
        press(notification, "Pause")
        assertEquals(State.PAUSED, shadowOf(player).state)
        assertFalse(service.isPlaying)
        press(notification, "Play")
        assertPlaying(0)
    }

    @Test
    fun nextAndPreviousWrapAround() {
        launch()
        tap(2)
        val notification = leave()
        // From index 2 of three, Next gives (2 + 1) % 3 = 0, and Previous gives floorMod(-1, 3) =
        // 2.
        press(notification, "Next")
        assertPlaying(0)
        press(notification, "Previous")
        assertPlaying(2)
    }
}

/** MediaPlayer as a device runs it: stop() throws while the stream is still preparing. */
@Implements(MediaPlayer::class)
class DevicePlayer : ShadowMediaPlayer() {
    @Implementation
    override fun _stop() {
        // check throws IllegalStateException, which is what the shadow's stop() now does while the
        // state is PREPARING.
        check(state != State.PREPARING) { "stop called while preparing" }
        super._stop()
    }
}
