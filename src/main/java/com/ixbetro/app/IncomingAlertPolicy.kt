/*
 * Decides whether an incoming call may ring and vibrate from the ringer mode, Do Not Disturb state
 * and ring volume.
 */
package com.ixbetro.app

import android.media.AudioManager

internal data class IncomingAlertPolicy(
    val sound: Boolean,
    val vibration: Boolean,
)

internal fun incomingAlertPolicy(
    ringerMode: Int,
    doNotDisturb: Boolean,
    ringVolume: Int,
): IncomingAlertPolicy = if (doNotDisturb || ringerMode == AudioManager.RINGER_MODE_SILENT) {
    IncomingAlertPolicy(sound = false, vibration = false)
} else {
    // Normal mode at volume 0 gives vibration only, vibrate mode gives vibration only, and any
    // other mode gives neither.
    IncomingAlertPolicy(
        sound = ringerMode == AudioManager.RINGER_MODE_NORMAL && ringVolume > 0,
        vibration = ringerMode == AudioManager.RINGER_MODE_NORMAL ||
            ringerMode == AudioManager.RINGER_MODE_VIBRATE,
    )
}
