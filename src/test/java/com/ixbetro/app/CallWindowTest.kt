/*
 * Checks the call_window channel through Robolectric's activity shadow and the plugin stub. show
 * and hide are counted per call id. accept reaches the plugin by broadcast only when that is still
 * needed.
 */
package com.ixbetro.app

import android.os.Looper
import com.hiennv.flutter_callkit_incoming.Data
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import com.hiennv.flutter_callkit_incoming.getDataActiveCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallWindowTest {
    @Test
    fun showTurnsTheScreenOnOverTheLockScreenAndOnlyTheLastCallsHideUndoesIt() {
        val activity = launchMain().get()
        val window = shadowOf(activity)
        assertEquals("success", activity.dart("call_window", "show", "a"))
        assertTrue(window.showWhenLocked && window.turnScreenOn)
        activity.dart("call_window", "show", "b")
        assertEquals("success", activity.dart("call_window", "hide", "a"))
        // With b still shown, hiding a must keep both flags set.
        assertTrue(window.showWhenLocked && window.turnScreenOn)
        activity.dart("call_window", "hide", "b")
        assertFalse(window.showWhenLocked || window.turnScreenOn)
    }

    @Test
    fun acceptGoesThroughThePluginOnlyForAnActiveCallNotYetAccepted() {
        val activity = launchMain().get()
        // A lambda, so each use re-reads how many broadcasts have been sent so far.
        val broadcasts = { shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.size }
        FlutterCallkitIncomingPlugin.showCallkitIncoming(Data("ring-1", emptyMap()))
        // An id the plugin doesn't hold still answers success but broadcasts nothing.
        assertEquals("success", activity.dart("call_window", "accept", "unknown"))
        assertEquals(0, broadcasts())
        activity.dart("call_window", "accept", "ring-1")
        // The broadcast reaches the stub receiver only when the main looper runs, so isAccepted
        // can be checked only after idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(getDataActiveCalls(activity).single { it.id == "ring-1" }.isAccepted)
        // Accepting a call that is already accepted sends no second broadcast, so the count stays
        // at 1.
        assertEquals("success", activity.dart("call_window", "accept", "ring-1"))
        assertEquals(1, broadcasts())
    }
}
