/*
 * Plays a looping ringtone and a repeating vibration for one incoming call at a time, and keeps
 * both in step with the ringer, Do Not Disturb and ring volume settings. start makes a call
 * active, evaluates the policy at once and then every half second on a main-looper handler, and
 * schedules a stop after 75 seconds. Each evaluation starts or stops only the sound or the
 * vibration whose flag changed. stop clears the active call and every pending handler callback,
 * then releases the player, gives up audio focus and cancels vibration.
 */
package com.ixbetro.app

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

internal class IncomingCallAlertController(context: Context) {
    private val app = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())

    private val audio = app.getSystemService(AudioManager::class.java)
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        app.getSystemService(VibratorManager::class.java).defaultVibrator!!
    } else {
        @Suppress("DEPRECATION")
        app.getSystemService(Vibrator::class.java)!!
    }

    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    private var player: MediaPlayer? = null
    private var focusRequest: AudioFocusRequest? = null
    /**
     * True while focus was requested through the pre-O listener API, so stopSound knows to abandon
     * it that way.
     */
    private var legacyFocus = false
    /**
     * ID of the call now alerting, or null when idle; the poll, the timeout and the prepared
     * callback all check it to ignore stale work.
     */
    private var activeCallId: String? = null
    /**
     * Last evaluated policy; null means the current call has not been evaluated yet, which makes
     * the first refresh apply both flags.
     */
    private var policy: IncomingAlertPolicy? = null

    /**
     * Only the sound stops here; policy keeps its sound flag, so the poll does not restart the
     * ringtone until a setting turns sound off and back on.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
            change == AudioManager.AUDIOFOCUS_LOSS
        ) {
            stopSound()
        }
    }

    private val policyTick = object : Runnable {
        override fun run() {
            val callId = activeCallId ?: return
            refreshPolicy(callId)
            if (activeCallId == callId) {
                handler.postDelayed(this, PolicyPollMs)
            }
        }
    }

    fun start(callId: String) {
        // A repeated start for the ringing call does nothing, so the poll and timeout keep
        // running; any other ID replaces the current alert.
        if (callId == activeCallId) return
        stop()
        activeCallId = callId
        // The first evaluation runs synchronously and schedules the next tick itself.
        policyTick.run()
        handler.postDelayed({ stop(callId) }, AlertMaxMs)
    }

    fun stop(expectedCallId: String? = null) {
        // With an ID, only the matching call is stopped, so a late stop for an earlier call cannot
        // cancel a newer one; with no ID it stops unconditionally.
        if (expectedCallId != null && activeCallId != expectedCallId) return
        activeCallId = null
        policy = null
        handler.removeCallbacksAndMessages(null)
        stopSound()
        stopVibration()
    }

    private fun readPolicy(): IncomingAlertPolicy = incomingAlertPolicy(
        ringerMode = audio.ringerMode,
        doNotDisturb = notifications.currentInterruptionFilter !=
            NotificationManager.INTERRUPTION_FILTER_ALL,
        ringVolume = audio.getStreamVolume(AudioManager.STREAM_RING),
    )

    private fun refreshPolicy(callId: String) {
        // If the settings cannot be read, the alert falls back to neither sound nor vibration.
        val next = try {
            readPolicy()
        } catch (error: Exception) {
            Log.w("SpartanCall", "Could not read ringing policy", error)
            IncomingAlertPolicy(sound = false, vibration = false)
        }
        val previous = policy
        if (previous == next) return
        policy = next

        // Example: previous sound=true vibration=true, next sound=false vibration=true after ring
        // volume drops to 0; only stopSound runs and vibration continues.
        if (previous == null || previous.sound != next.sound) {
            if (next.sound) startSound(callId) else stopSound()
        }
        if (previous == null || previous.vibration != next.vibration) {
            if (next.vibration) startVibration() else stopVibration()
        }
    }

    private fun requestFocus(): Boolean {
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(focusListener, handler)
                .build()
            // Stored before the result is known, so stopSound can abandon it even when the request
            // is refused.
            focusRequest = request
            audio.requestAudioFocus(request)
        } else {
            legacyFocus = true
            @Suppress("DEPRECATION")
            audio.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_RING,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            )
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun startSound(callId: String) {
        stopSound()
        try {
            if (!requestFocus()) {
                stopSound()
                return
            }
            val ringtone = MediaPlayer()
            player = ringtone
            ringtone.setAudioAttributes(attributes)
            app.resources.openRawResourceFd(R.raw.spartan_phoenix_call).use { source ->
                ringtone.setDataSource(source.fileDescriptor, source.startOffset, source.length)
            }
            ringtone.isLooping = true
            ringtone.setOnPreparedListener { prepared ->
                if (player !== prepared || activeCallId != callId) return@setOnPreparedListener
                try {
                    if (readPolicy().sound) prepared.start() else stopSound()
                } catch (error: Exception) {
                    Log.w("SpartanCall", "Ringtone playback unavailable", error)
                    stopSound()
                }
            }
            // Returning true marks the error as handled, so no completion callback follows.
            ringtone.setOnErrorListener { failed, _, _ ->
                if (player === failed) stopSound()
                true
            }
            ringtone.prepareAsync()
        } catch (error: Exception) {
            Log.w("SpartanCall", "Ringtone preparation unavailable", error)
            stopSound()
        }
    }

    private fun stopSound() {
        val ringtone = player
        player = null
        // Listeners are cleared before release so a pending prepare or error callback cannot act
        // on the released player.
        ringtone?.setOnPreparedListener(null)
        ringtone?.setOnErrorListener(null)
        ringtone?.release()

        val request = focusRequest
        focusRequest = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) {
            audio.abandonAudioFocusRequest(request)
        }
        if (legacyFocus) {
            legacyFocus = false
            @Suppress("DEPRECATION")
            audio.abandonAudioFocus(focusListener)
        }
    }

    private fun startVibration() {
        if (!vibrator.hasVibrator()) return
        // Waveform durations in milliseconds, beginning with an off segment; repeat index 0 loops
        // the whole pattern until cancel.
        val timings = longArrayOf(0, 180, 110, 180, 110, 320, 3_900)
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                vibrator.vibrate(timings, 0, attributes)
                return
            }
            val effect = if (vibrator.hasAmplitudeControl()) {
                VibrationEffect.createWaveform(
                    timings,
                    intArrayOf(0, 120, 0, 150, 0, 190, 0),
                    0,
                )
            } else {
                VibrationEffect.createWaveform(timings, 0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(
                    effect,
                    VibrationAttributes.Builder()
                        .setUsage(VibrationAttributes.USAGE_RINGTONE)
                        .build(),
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(effect, attributes)
            }
        } catch (error: Exception) {
            Log.w("SpartanCall", "Call vibration unavailable", error)
        }
    }

    private fun stopVibration() {
        try {
            vibrator.cancel()
        } catch (_: Exception) {
            // Failures here are ignored.
        }
    }

    private companion object {
        const val PolicyPollMs = 500L
        const val AlertMaxMs = 75_000L
    }
}
