/*
 * Plays platform sounds only while the shared, volatile enabled flag is set.
 */
package com.obtelin.ticket.platform

object SoundFx {
    @Volatile var enabled: Boolean = true

    fun play(sound: JpSound) {
        if (!enabled) return
        runCatching { playPlatformSound(sound) }
        // fail silently — sound is best-effort, never crash UI
    }
}
