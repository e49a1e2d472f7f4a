/*
 * Registers the application as a callkit-incoming event listener when the process starts and, when
 * the user declines an incoming call, posts the decline to the server endpoint carried in the
 * call's extras. Validation happens on the callback thread, and the HTTP request runs on a single
 * background thread.
 */
package com.ixbetro.app

import android.app.Application
import android.os.Bundle
import com.hiennv.flutter_callkit_incoming.CallkitEventCallback
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class SpartanApplication : Application(), CallkitEventCallback {
    private val network = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        FlutterCallkitIncomingPlugin.registerEventCallback(this)
    }

    override fun onCallEvent(event: CallkitEventCallback.CallEvent, callData: Bundle) {
        if (event != CallkitEventCallback.CallEvent.DECLINE) return

        val extras = callData.getSerializable("EXTRA_CALLKIT_EXTRA") as? Map<*, *>
        val endpoint = extras?.get("endpoint")?.toString()
        val callToken = extras?.get("callToken")?.toString()
        // expiresAt is compared with System.currentTimeMillis, so it is epoch milliseconds; a
        // missing field, a past time or a token that is not exactly 64 lowercase hex characters
        // drops the decline without a request.
        val expiresAt = extras?.get("expiresAt")?.toString()?.toLongOrNull()
        if (
            endpoint == null ||
            callToken == null ||
            expiresAt == null ||
            expiresAt < System.currentTimeMillis() ||
            !callToken.matches(Regex("[0-9a-f]{64}"))
        ) {
            return
        }
        network.execute {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(endpoint)
                if (url.protocol !in listOf("http", "https") ||
                    !url.path.startsWith("/calls/")
                ) {
                    return@execute
                }
                // POST with an empty fixed-length body, no redirect following and 4-second
                // timeouts; reading responseCode waits for the server's answer so the request
                // completes before disconnect.
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 4000
                    readTimeout = 4000
                    instanceFollowRedirects = false
                    setRequestProperty("Authorization", "Bearer $callToken")
                    setFixedLengthStreamingMode(0)
                    doOutput = true
                }
                connection.outputStream.close()
                connection.responseCode
            } catch (_: Exception) {
                // Best effort; failures are ignored.
            } finally {
                connection?.disconnect()
            }
        }
    }
}
