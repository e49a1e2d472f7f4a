// Small working replacement of the flutter_callkit_incoming plugin: it keeps the active calls, and its
// receiver accepts or declines one as its call notification would and tells the registered callbacks.
package com.hiennv.flutter_callkit_incoming

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

private val activeCalls = mutableListOf<Data>()

/**
 * The context is ignored and calls live only in this process's memory, unlike the plugin, which
 * keeps them in shared preferences.
 */
fun getDataActiveCalls(context: Context): List<Data> = activeCalls.toList()

class Data(val id: String, val extra: Map<String, Any?>) {
    var isAccepted = false

    fun toBundle() = Bundle().apply {
        putString(EXTRA_CALLKIT_ID, id)
        putSerializable(EXTRA_CALLKIT_EXTRA, HashMap(extra))
    }
}

interface CallkitEventCallback {
    enum class CallEvent { ACCEPT, DECLINE }

    fun onCallEvent(event: CallEvent, callData: Bundle)
}

class FlutterCallkitIncomingPlugin {
    companion object {
        internal val eventCallbacks = mutableListOf<CallkitEventCallback>()

        fun registerEventCallback(callback: CallkitEventCallback) {
            eventCallbacks += callback
        }

        /** The Dart side's showCallkitIncoming: the call becomes active and its notification shows. */
        fun showCallkitIncoming(data: Data) {
            // Only records the call; unlike the plugin, no notification is posted.
            activeCalls += data
        }
    }
}

class CallkitIncomingBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getBundleExtra(EXTRA_CALLKIT_INCOMING_DATA)?.getString(EXTRA_CALLKIT_ID)
        val call = activeCalls.firstOrNull { it.id == id } ?: return
        val event = if (intent.action == ACTION_CALL_ACCEPT) {
            call.isAccepted = true
            CallkitEventCallback.CallEvent.ACCEPT
        } else {
            activeCalls -= call
            CallkitEventCallback.CallEvent.DECLINE
        }
        FlutterCallkitIncomingPlugin.eventCallbacks.toList().forEach { it.onCallEvent(event, call.toBundle()) }
    }

    companion object {
        fun getIntentAccept(context: Context, data: Bundle) = intent(context, ACTION_CALL_ACCEPT, data)

        /** What the notification's decline button sends. */
        fun getIntentDecline(context: Context, data: Bundle) = intent(context, ACTION_CALL_DECLINE, data)

        private fun intent(context: Context, action: String, data: Bundle) =
            Intent(context, CallkitIncomingBroadcastReceiver::class.java)
                .setAction(action)
                .putExtra(EXTRA_CALLKIT_INCOMING_DATA, data)
    }
}

private const val ACTION_CALL_ACCEPT = "com.hiennv.flutter_callkit_incoming.ACTION_CALL_ACCEPT"
private const val ACTION_CALL_DECLINE = "com.hiennv.flutter_callkit_incoming.ACTION_CALL_DECLINE"
private const val EXTRA_CALLKIT_INCOMING_DATA = "EXTRA_CALLKIT_INCOMING_DATA"
private const val EXTRA_CALLKIT_ID = "EXTRA_CALLKIT_ID"
const val EXTRA_CALLKIT_EXTRA = "EXTRA_CALLKIT_EXTRA"
