package com.example.andradio

import android.os.Looper
import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** The data server's stand-in: answers each path with the file under stubs/, on 127.0.0.1. */
fun serveStubs() = serve(object : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val file = File("stubs" + request.path)
        return if (file.isFile) MockResponse().setBody(file.readText()) else MockResponse().setResponseCode(404)
    }
})

/** A server that answers every request with [body]. */
fun serveBody(body: String) = serve(object : Dispatcher() {
    override fun dispatch(request: RecordedRequest) = MockResponse().setBody(body)
})

/** Points the app at a port where nothing answers. */
fun serveNothing() = serveBody("").also { it.shutdown() }

private fun serve(answers: Dispatcher) = MockWebServer().apply {
    dispatcher = answers
    start(InetAddress.getByName("127.0.0.1"), 0)
    System.setProperty("andradio.data.url", url("/").toString().trimEnd('/'))
}

/** Runs what is posted to the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done]: the network answers on its own threads. */
fun idleUntil(done: () -> Boolean) {
    repeat(200) {
        idle()
        if (done()) return
        Thread.sleep(25)
    }
}
