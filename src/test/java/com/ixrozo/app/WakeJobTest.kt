/*
 * Checks the wake pipeline. The speech model is fetched and reported ready, and the text matcher
 * accepts the phrase. Six tone takes placed in the stub server's store are learned by voiceEnroll
 * into a voice model, which VoiceWake loads from filesDir. A fresh take is then cut by the
 * detector and scored against that model, and wake is finally switched off.
 */
package com.ixrozo.app

import com.ixrozo.app.Harness.bridge
import com.ixrozo.app.Harness.event
import com.ixrozo.app.Harness.server
import com.ixrozo.app.Harness.until
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WakeJobTest {
    /** 0,3 s de silence, 0,6 s de son, 0,4 s de silence : une prise du mot d'appel. */
    private fun take(f: Double): ByteArray {
        // At 16 kHz, 1.3 s is 20800 samples, and indices 4800 to 14399 carry a sine of amplitude
        // 9000.
        val s = ShortArray(16000 * 13 / 10) { i -> if (i in 4800 until 14400) (sin(2 * Math.PI * f * i / 16000) * 9000).toInt().toShort() else 0 }
        return WakeTrainer.wav(ByteBuffer.allocate(s.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(s) }.array())
    }

    @Test fun modelDownloadsWakePhraseMatchesAndTheVoiceIsEnrolled() {
        val a = Harness.open().get()
        var last = -1
        ModelStore.fetch(a) { last = it }
        assertTrue(ModelStore.ready(a))
        assertEquals(100, last)
        assertTrue(WakeWord.matches("Dis Ixrozo, quelle heure"))
        assertFalse(WakeWord.matches("bonjour"))

        // The six takes, at 300, 307, and so on up to 335 Hz, go into the folder that the server's
        // /prises lists.
        val dir = File(server.store, "chat phone/_mot_appel").apply { mkdirs() }
        for (i in 0 until 6) File(dir, "prise$i.wav").writeBytes(take(300.0 + 7 * i))
        val svc = Harness.service()
        assertFalse(bridge(a).hasVoiceModel())
        // Voice wake is switched off first, and a successful enrollment turns it back on in Prefs.
        bridge(a).setVoiceWake(false)
        bridge(a).voiceEnroll(true)
        until("voix apprise") { event("voiceenroll") != null }
        assertTrue(event("voiceenroll")!!.getBoolean("ok"))
        assertTrue(bridge(a).hasVoiceModel())
        assertTrue(Prefs(a).voiceWake)
        val m = VoiceWake.load(a.filesDir)!!
        // Le détecteur découpe la prise entendue, et elle ressemble à la voix apprise.
        var seg: FloatArray? = null
        // Reads the take back as 16-bit samples after a 44-byte header. Each little-endian pair
        // joins the masked low byte with the high byte shifted by 8, so the sample keeps its sign.
        val pcm = take(300.0).let { w -> ShortArray((w.size - 44) / 2) { ((w[44 + 2 * it].toInt() and 0xFF) or (w[45 + 2 * it].toInt() shl 8)).toShort() } }
        VoiceWake.Detector { seg = it }.feed(pcm, pcm.size)
        assertTrue(VoiceWake.score(VoiceWake.mfcc(seg!!), m.templates) <= m.threshold)

        bridge(a).setWake(false)
        until { svc.state == VoiceService.State.IDLE }
        assertFalse(Prefs(a).wakeEnabled)
    }
}
