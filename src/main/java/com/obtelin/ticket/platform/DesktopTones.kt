/*
 * Turns each JpSound into notes, synthesizes them as 16-bit little-endian mono PCM and plays that
 * on one daemon worker thread through a SourceDataLine. Requests play in call order, since the
 * single worker blocks on drain for each one. The volatile busy flag, written only by the worker,
 * lets play drop radar sweeps while another sound is running.
 */
package com.obtelin.ticket.platform

import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin

/**
 * Sons synthétisés pour Desktop : succès, erreur, impression, tap, sonar radar,
 * nouveau routeur. Mono 16 bits 44,1 kHz, enveloppe exponentielle (attaque 4 ms)
 * + balayage de fréquence optionnel. Lecture asynchrone sur un worker daemon
 * via javax.sound.sampled.
 */
object DesktopTones {

    private const val RATE = 44_100f

    /**
     * One tone of a sound; render plays the notes back to back, each followed by gapMs of silence.
     */
    private data class Note(
        val hz: Double,
        val ms: Int,
        val vol: Double,
        /** Vitesse du decay exponentiel, rapportée à la durée de la note — plus haut = plus sec. */
        val decay: Double = 6.0,
        /** Pente de fréquence en Hz par seconde (0 = tenu). */
        val glide: Double = 0.0,
        /** Silence après la note, ms. */
        val gapMs: Int = 0,
    )

    private fun notes(sound: JpSound): List<Note> = when (sound) {
        JpSound.RadarSweep -> listOf(Note(1450.0, 28, 0.10, decay = 14.0))
        JpSound.RadarPing -> listOf(Note(1760.0, 230, 0.32, decay = 9.0))
        JpSound.NewRouter -> listOf(
            Note(1175.0, 150, 0.35, decay = 5.0, gapMs = 40),
            Note(1568.0, 150, 0.35, decay = 5.0, gapMs = 40),
            Note(2093.0, 320, 0.38, decay = 4.0),
        )
        JpSound.Success -> listOf(
            Note(988.0, 110, 0.30, gapMs = 20),
            Note(1319.0, 180, 0.30),
        )
        JpSound.Error -> listOf(
            Note(440.0, 160, 0.30, glide = -400.0, gapMs = 30),
            Note(330.0, 220, 0.30),
        )
        JpSound.Print -> listOf(Note(1200.0, 90, 0.25, decay = 10.0))
        JpSound.Tap -> listOf(Note(1600.0, 30, 0.18, decay = 16.0))
    }

    private fun render(notes: List<Note>): ByteArray {
        val out = ByteArrayOutputStream()
        for (n in notes) {
            // The sample count truncates: 28 ms gives 44100 × 28 / 1000 = 1234.8, so 1234 samples.
            val count = (RATE * n.ms / 1000).toInt()
            // Phase is accumulated per sample so that a glide changes pitch without jumps; it
            // restarts at zero for each note.
            var phase = 0.0
            for (i in 0 until count) {
                val t = i / RATE.toDouble()
                val hz = n.hz + n.glide * t
                phase += 2.0 * PI * hz / RATE
                // Linear ramp over 176.4 samples (4 ms); at i = 88 the gain is about 0.5.
                val attack = (i / (RATE * 0.004)).coerceAtMost(1.0)
                // The exponent reaches -decay at the end of the note, so decay 6 leaves about e^-6
                // ≈ 0.25 % of the peak.
                val env = attack * Math.exp(-n.decay * (t * 1000 / n.ms))
                val sample = (sin(phase) * env * n.vol * Short.MAX_VALUE).toInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                // Low byte first, matching the little-endian AudioFormat built in play.
                out.write(sample and 0xFF)
                out.write((sample shr 8) and 0xFF)
            }
            repeat((RATE * n.gapMs / 1000).toInt()) { out.write(0); out.write(0) }
        }
        return out.toByteArray()
    }

    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "jpc-sons").apply { isDaemon = true }
    }

    @Volatile private var busy = false

    fun play(sound: JpSound) {
        // Le balayage est ignoré tant qu'un autre son est en cours de lecture.
        if (busy && sound == JpSound.RadarSweep) return
        // busy is read on the caller's thread before queuing, so sweeps queued before playback
        // starts still play; only RadarSweep is ever dropped here.
        worker.execute {
            busy = true
            try {
                val pcm = render(notes(sound))
                val fmt = AudioFormat(RATE, 16, 1, true, false)
                val line = AudioSystem.getSourceDataLine(fmt)
                line.open(fmt, 8192)
                line.start()
                line.write(pcm, 0, pcm.size)
                line.drain()
                line.close()
            } catch (_: Throwable) {
                // Les erreurs audio sont ignorées.
            } finally {
                busy = false
            }
        }
    }
}
