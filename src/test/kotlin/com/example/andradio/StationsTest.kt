/*
 * Calls loadStations directly, with no activity, inside runBlocking against local servers. One
 * test checks that the stub file parses into three stations. The other runs four failing servers
 * in turn and expects each to surface as an Exception whose message starts with "Failed to load
 * stations: ".
 */
package com.example.andradio

import com.example.andradio.data.RadioStation
import com.example.andradio.data.loadStations
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StationsTest {
    @Test
    fun loadsTheServedStations() {
        serveStubs().use {
            val stations = runBlocking { loadStations() }
            assertEquals(3, stations.size)
            // RadioStation is a data class, so this compares both name and stream URL.
            assertEquals(RadioStation("Radio Zagreb", "https://streams.radio-data.example/zagreb"), stations[0])
            assertEquals("Radio Rijeka", stations[2].name)
        }
    }

    @Test
    fun everyFailureIsRethrownAsFailedToLoadStations() {
        // An empty body, bad JSON, a JSON null (no parse result) and a server that doesn't answer.
        for (server in listOf(serveBody(""), serveBody("{\"stations\": ["), serveBody("null"), serveNothing())) {
            // use shuts each server down before the next one sets the data URL.
            server.use {
                val e = assertThrows(Exception::class.java) { runBlocking { loadStations() } }
                assertTrue(e.message, e.message!!.startsWith("Failed to load stations: "))
            }
        }
    }
}
