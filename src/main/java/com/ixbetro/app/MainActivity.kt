/*
 * Hosts the Flutter UI and answers two platform channels from Dart. The call-window channel
 * accepts a ringing call through the callkit-incoming plugin and shows or hides this activity over
 * the lock screen for one call. The alert channel forwards start and stop for a call ID to an
 * IncomingCallAlertController created with the engine. Both handlers reject a missing, blank or
 * over-100-character ID before looking at the method name. Engine cleanup and activity destruction
 * unregister the handlers and silence any alert.
 */
package com.ixbetro.app

import android.os.Build
import android.view.WindowManager
import com.hiennv.flutter_callkit_incoming.CallkitIncomingBroadcastReceiver
import com.hiennv.flutter_callkit_incoming.getDataActiveCalls
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private var alert: IncomingCallAlertController? = null
    private var alertChannel: MethodChannel? = null
    private var callWindowChannel: MethodChannel? = null
    /**
     * Call whose show request currently holds the lock-screen flags; null when none does.
     */
    private var visibleCallId: String? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        callWindowChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "spartan_chat/call_window",
        ).apply {
            setMethodCallHandler { call, result ->
                val callId = call.argument<String>("callId")
                // The ID check runs for every method, so even an unknown method with a bad ID gets
                // INVALID_CALL rather than notImplemented.
                if (callId.isNullOrBlank() || callId.length > 100) {
                    result.error("INVALID_CALL", "Call ID required", null)
                    return@setMethodCallHandler
                }
                when (call.method) {
                    "accept" -> {
                        // Only a call the plugin still lists and has not yet accepted gets an
                        // accept broadcast; otherwise the request still succeeds, so a repeated
                        // accept sends nothing.
                        val active = getDataActiveCalls(this@MainActivity)
                            .firstOrNull { item -> item.id == callId }
                        if (active != null && !active.isAccepted) {
                            sendBroadcast(
                                CallkitIncomingBroadcastReceiver.getIntentAccept(
                                    this@MainActivity,
                                    active.toBundle(),
                                ),
                            )
                        }
                        result.success(null)
                    }
                    "show", "hide" -> {
                        val enabled = call.method == "show"
                        // A hide for another call must not undo a newer show.
                        if (enabled || visibleCallId == callId) {
                            // Example: show A, show B, hide A leaves B visible; a later hide B
                            // clears the flags and resets the owner to null.
                            visibleCallId = if (enabled) callId else null
                            // Android 8.1 and later use the activity setters; older versions set
                            // the matching window flags.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                setShowWhenLocked(enabled)
                                setTurnScreenOn(enabled)
                            } else {
                                @Suppress("DEPRECATION")
                                if (enabled) {
                                    window.addFlags(
                                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                                    )
                                } else {
                                    window.clearFlags(
                                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                                    )
                                }
                            }
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        alert = IncomingCallAlertController(this)
        alertChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "spartan_chat/incoming_call_alert",
        ).apply {
            setMethodCallHandler { call, result ->
                val callId = call.argument<String>("callId")
                if (callId.isNullOrBlank() || callId.length > 100) {
                    result.error("INVALID_CALL", "A valid call ID is required", null)
                    return@setMethodCallHandler
                }
                when (call.method) {
                    "start" -> {
                        alert?.start(callId)
                        result.success(null)
                    }
                    "stop" -> {
                        // The ID is passed so a stop for an earlier call leaves the current
                        // ringing untouched.
                        alert?.stop(callId)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        callWindowChannel?.setMethodCallHandler(null)
        callWindowChannel = null
        alertChannel?.setMethodCallHandler(null)
        alertChannel = null
        // Stops any ringing without an ID check, since the controller is dropped with the engine.
        alert?.stop()
        alert = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onDestroy() {
        // After engine cleanup alert is already null, so this call is skipped.
        alert?.stop()
        super.onDestroy()
    }
}
