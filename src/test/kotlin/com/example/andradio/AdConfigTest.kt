package com.example.andradio

import com.example.andradio.config.AdConfig
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        idleUntil { called }
        assertTrue("callback", called)
    }

    private fun assertDefaults() {
        assertFalse(AdConfig.shouldDisplayAds())
        assertFalse(AdConfig.isTestMode())
        assertEquals(4, AdConfig.getThresholdForInterstitial())
        assertEquals("ca-app-pub-0000000000000000~0000000000", AdConfig.getAppId())
        assertEquals("ca-app-pub-0000000000000000/0000000001", AdConfig.getBannerId())
        assertEquals("ca-app-pub-0000000000000000/0000000002", AdConfig.getInterstitialId())
    }

    @Test
    fun gettersAnswerFromTheServedSettings() {
        load(serveStubs())
        assertTrue(AdConfig.shouldDisplayAds())
        assertFalse(AdConfig.isTestMode())
        assertEquals(3, AdConfig.getThresholdForInterstitial())
        assertEquals("production-app", AdConfig.getAppId())
        assertEquals("production-banner", AdConfig.getBannerId())
        assertEquals("production-interstitial", AdConfig.getInterstitialId())
    }

    @Test
    fun testModePicksTheTestIds() {
        load(serveBody("""{"settings": {"testMode": true},
            "test": {"appId": "t-app", "bannerId": "t-banner", "interstitialId": "t-inter"},
            "production": {"appId": "p-app", "bannerId": "p-banner", "interstitialId": "p-inter"}}"""))
        assertTrue(AdConfig.isTestMode())
        assertEquals("t-app", AdConfig.getAppId())
        assertEquals("t-banner", AdConfig.getBannerId())
        assertEquals("t-inter", AdConfig.getInterstitialId())
    }

    @Test
    fun eachMissingFieldFallsBackToItsDefault() {
        load(serveBody("""{"settings": {"displayAds": true}, "production": {"appId": "p-app"}}"""))
        assertTrue(AdConfig.shouldDisplayAds())
        assertFalse(AdConfig.isTestMode())
        assertEquals(4, AdConfig.getThresholdForInterstitial())
        assertEquals("p-app", AdConfig.getAppId())
        assertEquals("ca-app-pub-0000000000000000/0000000001", AdConfig.getBannerId())
        assertEquals("ca-app-pub-0000000000000000/0000000002", AdConfig.getInterstitialId())
    }

    @Test
    fun anEmptyOrFailedLoadStillCallsBackAndForgetsEarlierSettings() {
        load(serveStubs())
        load(serveBody(""))
        assertDefaults()
        load(serveStubs())
        load(serveNothing())
        assertDefaults()
    }
}
