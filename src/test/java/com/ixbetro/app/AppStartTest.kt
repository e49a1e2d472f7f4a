/*
 * Starts MainActivity under Robolectric and checks that both method channels exist and reject bad
 * input. The other test classes reuse launchMain and dart. dart works because the stub messenger
 * runs the handler, and so the Result, before send returns.
 */
package com.ixbetro.app

import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Launches MainActivity as the launcher does. */
internal fun launchMain(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // setup() takes the activity from create through resume, so configureFlutterEngine has already
    // run when the controller comes back.
    return Robolectric.buildActivity(
        MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName),
    ).setup()
}

/** Sends a method call as the Dart side would; returns "success", the error code or "notImplemented". */
internal fun MainActivity.dart(channel: String, method: String, callId: String?): String {
    // Stays empty if the handler calls no Result method.
    var answer = ""
    // The stub activity sets flutterEngine in onCreate and clears it in onDestroy, so call this
    // only on a live activity.
    flutterEngine!!.dartExecutor.binaryMessenger.send(
        "spartan_chat/$channel",
        MethodCall(method, mapOf("callId" to callId)),
        object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() { answer = "notImplemented" }
        },
    )
    return answer
}

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun androidStartsTheAppAndTheLauncherActivityRegistersBothChannels() {
        val app = RuntimeEnvironment.getApplication()
        // The application class must have registered itself with the plugin before any activity
        // starts.
        assertTrue(app is SpartanApplication && app in FlutterCallkitIncomingPlugin.eventCallbacks)
        val activity = launchMain().get()
        // A channel with no handler answers notImplemented, so INVALID_CALL shows that each
        // channel is registered.
        assertEquals("INVALID_CALL", activity.dart("call_window", "show", null))
        assertEquals("INVALID_CALL", activity.dart("incoming_call_alert", "start", null))
    }

    @Test
    fun bothChannelsRejectBadCallIdsAndOtherMethods() {
        val activity = launchMain().get()
        for (channel in listOf("call_window", "incoming_call_alert")) {
            for (callId in listOf("", "  ", "x".repeat(101))) {
                assertEquals("INVALID_CALL", activity.dart(channel, "show", callId))
            }
            // A 100-character id with an unknown method gives notImplemented, not INVALID_CALL.
            assertEquals("notImplemented", activity.dart(channel, "ring", "x".repeat(100)))
        }
    }
}
