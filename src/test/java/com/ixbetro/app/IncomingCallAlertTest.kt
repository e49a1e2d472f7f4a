/*
 * Checks the incoming_call_alert channel: a looping ringtone through a shadowed MediaPlayer,
 * vibration, audio focus, and the policy that picks sound and vibration. Setup registers media
 * only for the raw ringtone, so a player reaches STARTED only when it plays that resource. Setup
 * also collects every player created. Time moves only when the paused main looper is idled, which
 * steps the half-second settings re-read and the alert's time limit.
 */
package com.ixbetro.app

import android.app.NotificationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.VibratorManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class IncomingCallAlertTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
    private val looper = shadowOf(Looper.getMainLooper())
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun onlyTheRawRingtoneHasMedia() {
        // The transform names every file-descriptor source by its offset alone, so only a player
        // opened on this same resource matches the registered media.
        val ringtoneOffset = app.resources.openRawResourceFd(R.raw.spartan_phoenix_call).use { it.startOffset }
        DataSource.setFileDescriptorTransform { _, offset -> "apk@$offset" }
        // Duration 100 s, no preparation delay.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("apk@$ringtoneOffset"),
            ShadowMediaPlayer.MediaInfo(100_000, 0),
        )
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    }

    /**
     * Paused or stopped players don't count as ringing.
     */
    private fun ringing() = players.any { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }

    /**
     * Advances the looper's clock and runs every task that falls due.
     */
    private fun after(millis: Long) = looper.idleFor(Duration.ofMillis(millis))

    @Test
    fun startRingsLoopingWithTransientFocusAndVibratesUntilThatCallsStop() {
        val activity = launchMain().get()
        assertEquals("success", activity.dart("incoming_call_alert", "start", "c1"))
        // A repeated start for the same id must not create a second player, or single() below
        // fails.
        activity.dart("incoming_call_alert", "start", "c1")
        looper.idle()
        assertTrue(ringing() && players.single().isLooping && vibrator.isVibrating)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).lastAudioFocusRequest.durationHint)
        // A stop for an id that never started leaves the alert running.
        activity.dart("incoming_call_alert", "stop", "c2")
        assertTrue(ringing() && vibrator.isVibrating)
        assertEquals("success", activity.dart("incoming_call_alert", "stop", "c1"))
        assertFalse(ringing() || vibrator.isVibrating)
        assertTrue(shadowOf(audio).lastAbandonedAudioFocusRequest != null)
    }

    @Test
    fun destroyingTheActivityStopsTheAlert() {
        val controller = launchMain()
        controller.get().dart("incoming_call_alert", "start", "c1")
        looper.idle()
        // destroy() runs onDestroy, where the stub activity passes the engine to
        // cleanUpFlutterEngine. The alert must end there without any stop call.
        controller.destroy()
        assertFalse(ringing() || vibrator.isVibrating)
    }

    @Test
    fun policyFollowsRingerModeDoNotDisturbAndRingVolume() {
        val normal = AudioManager.RINGER_MODE_NORMAL
        // The arguments are ringer mode, a flag and ring volume. Going by these cases, the first
        // result flag is sound and the second is vibration. Volume 0 or vibrate mode keeps only
        // vibration. Silent mode, or the flag set to true, drops both.
        assertEquals(IncomingAlertPolicy(true, true), incomingAlertPolicy(normal, false, 5))
        assertEquals(IncomingAlertPolicy(false, true), incomingAlertPolicy(normal, false, 0))
        assertEquals(IncomingAlertPolicy(false, true), incomingAlertPolicy(AudioManager.RINGER_MODE_VIBRATE, false, 5))
        assertEquals(IncomingAlertPolicy(false, false), incomingAlertPolicy(AudioManager.RINGER_MODE_SILENT, false, 5))
        assertEquals(IncomingAlertPolicy(false, false), incomingAlertPolicy(normal, true, 5))
    }

    @Test
    fun settingsAreReReadEveryHalfSecondAndFocusLossAndTimeOutStopIt() {
        launchMain().get().dart("incoming_call_alert", "start", "c1")
        looper.idle()
        // At the next 500 ms re-read, vibrate mode silences the ringtone but keeps vibration.
        // Switching back to normal restarts the sound at the re-read after that.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        after(500)
        assertTrue(!ringing() && vibrator.isVibrating)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        after(500)
        assertTrue(ringing())
        // Calls the focus listener directly: losing focus stops the sound only, and vibration goes
        // on.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(!ringing() && vibrator.isVibrating)
        // A priority-only interruption filter stops vibration too at the next re-read.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        after(500)
        assertFalse(vibrator.isVibrating)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        // 1.5 s had passed before this step, so vibration is still expected 73.5 s after start,
        // and everything must be stopped by 75.5 s.
        after(72_000)
        assertTrue(vibrator.isVibrating)
        after(2_000)
        assertFalse(ringing() || vibrator.isVibrating)
    }
}
