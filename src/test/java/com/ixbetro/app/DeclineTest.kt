/*
 * Checks that declining a call from its notification makes the app POST to the call's endpoint,
 * using a local JDK HttpServer as the chat server. answer puts a call into the plugin stub,
 * broadcasts its decline or accept intent and idles the main looper so the registered callbacks
 * run. Each request becomes one line in posts, which is read with timeouts because a request may
 * arrive after answer returns.
 */
package com.ixbetro.app

import android.os.Looper
import com.hiennv.flutter_callkit_incoming.CallkitIncomingBroadcastReceiver.Companion.getIntentAccept
import com.hiennv.flutter_callkit_incoming.CallkitIncomingBroadcastReceiver.Companion.getIntentDecline
import com.hiennv.flutter_callkit_incoming.Data
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeclineTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Sixty-four lowercase hex characters; an uppercased copy counts as a different token.
     */
    private val token = "0f".repeat(32)
    private val posts = LinkedBlockingQueue<String>()
    /**
     * Port 0 lets the system pick a free port, which url reads back. Each request is logged as
     * method, path, Authorization header and body length, for example POST /calls/1/decline, then
     * Bearer and the token, then 0.
     */
    private val chatServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = exchange.requestURI.path
            posts += "${exchange.requestMethod} $request ${exchange.requestHeaders.getFirst("Authorization")} " +
                exchange.requestBody.readBytes().size
            // A length of -1 sends no body; paths ending in fail get 500 and all others get 204.
            exchange.sendResponseHeaders(if (request.endsWith("fail")) 500 else 204, -1)
            exchange.close()
        }
        start()
    }

    @Before
    fun onlyThisProcessesAppListens() {
        // eventCallbacks is static in the stub, so applications from earlier tests may still be
        // listed. Keeping only this one means each decline is handled once.
        FlutterCallkitIncomingPlugin.eventCallbacks.retainAll { it === app }
    }

    @After
    fun stopServer() = chatServer.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${chatServer.address.port}$path"

    /** Shows an incoming call, then the user declines (or accepts) it from its notification. */
    private fun answer(
        endpoint: String,
        callToken: String = token,
        expiresAt: Long = System.currentTimeMillis() + 60_000,
        accept: Boolean = false,
    ) {
        // The endpoint doubles as the call id, so each answered call is distinct in the stub's
        // active list.
        val call = Data(endpoint, mapOf("endpoint" to endpoint, "callToken" to callToken, "expiresAt" to expiresAt))
        FlutterCallkitIncomingPlugin.showCallkitIncoming(call)
        app.sendBroadcast((if (accept) ::getIntentAccept else ::getIntentDecline)(app, call.toBundle()))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives null if no request arrives within five seconds, which then fails the assertion.
     */
    private fun nextPost() = posts.poll(5, TimeUnit.SECONDS)

    @Test
    fun declineFromTheNotificationPostsTheCallTokenToTheChatServer() {
        answer(url("/calls/1/decline"))
        assertEquals("POST /calls/1/decline Bearer $token 0", nextPost())
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun expiredCallsOtherTokensOtherPathsAndAcceptsSendNothing() {
        // posts is FIFO, so a request from any of the first four calls would be read before
        // /calls/6 and fail the equality.
        answer(url("/calls/2"), expiresAt = System.currentTimeMillis() - 1_000)
        answer(url("/calls/3"), callToken = token.uppercase())
        answer(url("/other/4"))
        answer(url("/calls/5"), accept = true)
        answer(url("/calls/6"))
        assertEquals("POST /calls/6 Bearer $token 0", nextPost())
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun aServerErrorOrNoServerLeavesTheAppSending() {
        // Port 1 refuses the connection, so only the fail and /calls/8 requests reach the server.
        // Neither the 500 nor the refusal may stop the later post.
        answer(url("/calls/fail"))
        answer("http://127.0.0.1:1/calls/7")
        answer(url("/calls/8"))
        assertEquals("POST /calls/fail Bearer $token 0", nextPost())
        assertEquals("POST /calls/8 Bearer $token 0", nextPost())
    }
}
