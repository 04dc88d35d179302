package com.ixrozo.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/** Entraînement de la voix : enregistrer et récupérer les mots d'appel déjà enregistrés. */
object WakeTrainer {
    private const val RATE = 16000
    private val http = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()

    /** Enregistre [seconds] secondes de micro, renvoie un wav mono 16 kHz 16 bits. */
    fun record(seconds: Double = 2.0): ByteArray {
        val need = (RATE * 2 * seconds).toInt()
        val min = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(min, need)
        )
        check(rec.state == AudioRecord.STATE_INITIALIZED) { rec.release(); "micro indisponible" }
        val pcm = ByteArray(need)
        try {
            rec.startRecording()
            var got = 0
            while (got < need) {
                val n = rec.read(pcm, got, need - got)
                if (n <= 0) break
                got += n
            }
        } finally {
            rec.stop()
            rec.release()
        }
        return wav(pcm)
    }

    fun wav(pcm: ByteArray): ByteArray {
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()); h.putInt(36 + pcm.size); h.put("WAVEfmt ".toByteArray())
        h.putInt(16); h.putShort(1); h.putShort(1)
        h.putInt(RATE); h.putInt(RATE * 2); h.putShort(2); h.putShort(16)
        h.put("data".toByteArray()); h.putInt(pcm.size)
        return ByteArrayOutputStream(44 + pcm.size).apply {
            write(h.array()); write(pcm)
        }.toByteArray()
    }

    /** Télécharge les mots d'appel déjà enregistrés, convertis en échantillons. */
    fun fetchOld(p: Profile): List<FloatArray> {
        val base = p.url.trimEnd('/')
        val names = http.newCall(
            Request.Builder().url("$base/prises")
                .header("Authorization", "Bearer ${p.key}").build()
        ).execute().use {
            JSONArray(it.body?.string() ?: "[]")
        }.let { j -> List(j.length()) { j.getString(it) } }
        val out = mutableListOf<FloatArray>()
        for (n in names) {
            val wav = http.newCall(
                Request.Builder()
                    .url("$base/fichier/chat%20phone/_mot_appel/${URLEncoder.encode(n, "UTF-8")}")
                    .header("Authorization", "Bearer ${p.key}").build()
            ).execute().use { if (it.isSuccessful) it.body?.bytes() else null } ?: continue
            VoiceWake.wavToFloats(wav)?.let { out += it }
        }
        return out
    }
}
