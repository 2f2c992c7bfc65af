/*
 * Test helpers for background sync. A local HTTP server records request bodies and answers with a
 * status and body the test can set. A loop runs the main looper until a condition holds or five
 * seconds pass.
 */
package com.dorvenex.agenda

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Plays the sync server on a local port, which it names in dorvenex.supabase.url: every request
 * gets status and body, and its JSON body is kept in requests.
 */
class TestSyncServer : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requests = LinkedBlockingQueue<JSONObject>()

    /**
     * Volatile because tests set status and body on their own thread while the server's handler
     * thread reads them.
     */
    @Volatile var status = 200

    @Volatile var body = """{"version": 1, "contacts": []}"""

    init {
        server.createContext("/functions/v1/sync-contacts") { exchange ->
            requests += JSONObject(exchange.requestBody.readBytes().decodeToString())
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Clients read this property when they are built, so only clients created after this
        // server reach its port.
        System.setProperty("dorvenex.supabase.url", "http://127.0.0.1:${server.address.port}")
    }

    /** Waits for the request of a sync that runs in the background. */
    fun takeRequest(): JSONObject = requireNotNull(requests.poll(5, TimeUnit.SECONDS)) { "no sync request" }

    override fun close() = server.stop(0)
}

/** Runs the main looper until condition holds, for work that a background thread posts back. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue(condition())
}
