/*
 * Checks what AdConfig's getters answer after initialize has read settings from a local
 * MockWebServer. load does one initialize against the server it is given and closes that server
 * afterwards. It also asserts that the callback ran. assertGetters reads all six getters in one
 * go. With nothing served, the tests expect displayAds false, testMode false, a threshold of 4 and
 * defaultIds.
 */
package com.example.andradio

import com.example.andradio.config.AdConfig
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdConfigTest {
    private fun load(server: MockWebServer) = server.use {
        var called = false
        AdConfig.initialize(RuntimeEnvironment.getApplication()) { called = true }
        // The response arrives on a network thread, so the looper is polled until the callback has
        // run.
        idleUntil { called }
        assertTrue("callback", called)
    }

    private fun assertGetters(displayAds: Boolean, testMode: Boolean, threshold: Int, ids: List<String>) {
        assertEquals(displayAds, AdConfig.shouldDisplayAds())
        assertEquals(testMode, AdConfig.isTestMode())
        assertEquals(threshold, AdConfig.getThresholdForInterstitial())
        assertEquals(ids, listOf(AdConfig.getAppId(), AdConfig.getBannerId(), AdConfig.getInterstitialId()))
    }

    private val defaultIds = listOf(
        "ca-app-pub-0000000000000000~0000000000",
        "ca-app-pub-0000000000000000/0000000001",
        "ca-app-pub-0000000000000000/0000000002"
    )

    @Test
    fun gettersAnswerFromTheServedSettings() {
        load(serveStubs())
        assertGetters(true, false, 3, listOf("production-app", "production-banner", "production-interstitial"))
    }

    @Test
    fun testModePicksTheTestIds() {
        load(serveBody("""{"settings": {"testMode": true},
            "test": {"appId": "t-app", "bannerId": "t-banner", "interstitialId": "t-inter"},
            "production": {"appId": "p-app", "bannerId": "p-banner", "interstitialId": "p-inter"}}"""))
        // testMode selects the test ids. displayAds and the threshold are absent and fall back to
        // false and 4.
        assertGetters(false, true, 4, listOf("t-app", "t-banner", "t-inter"))
    }

    @Test
    fun eachMissingFieldFallsBackToItsDefault() {
        load(serveBody("""{"settings": {"displayAds": true}, "production": {"appId": "p-app"}}"""))
        // Only appId is served. With testMode at its default false, production's appId is used and
        // the other two ids keep their defaults.
        assertGetters(true, false, 4, listOf("p-app") + defaultIds.drop(1))
    }

    @Test
    fun anEmptyOrFailedLoadStillCallsBackAndForgetsEarlierSettings() {
        // Stub settings are loaded first, so defaults after the empty body show the earlier values
        // were dropped, not kept.
        load(serveStubs())
        load(serveBody(""))
        assertGetters(false, false, 4, defaultIds)
        load(serveStubs())
        load(serveNothing())
        assertGetters(false, false, 4, defaultIds)
    }
}
