package com.ixrozo.app

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.util.concurrent.Executors
import org.json.JSONObject
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer

/** Veille sur les mots d'appel, par reconnaissance vocale embarquée (Vosk, hors ligne).
 *  Le modèle se télécharge au premier lancement.
 *
 *  [duplex] : écoute en communication, avec annulation d'écho et réduction de bruit. */
class WakeWord(
    private val ctx: Context,
    private val onHeard: (String, Boolean) -> Unit = { _, _ -> },
    private val useVoice: () -> Boolean = { false },
    private val onWake: () -> Unit,
) {
    private var model: Model? = null
    private var captureThread: Thread? = null
    @Volatile private var loading = false
    @Volatile private var wanted = false
    @Volatile private var duplex = false
    private val main = Handler(Looper.getMainLooper())
    private val compare = Executors.newSingleThreadExecutor()
    // Filet de sécurité : tant qu'on veut écouter, relance la veille toutes les 20 s si elle est tombée.
    private val watchdog = object : Runnable {
        override fun run() {
            if (!wanted) return
            if (captureThread == null) start()
            main.postDelayed(this, 20_000)
        }
    }
    private val retry = Runnable { if (wanted && captureThread == null) start() }

    val loaded get() = model != null

    /** Télécharge si besoin, puis charge le modèle. ready(ok, erreur-lisible). */
    fun init(progress: (Int) -> Unit = {}, ready: (Boolean, String?) -> Unit) {
        if (model != null) { ready(true, null); return }
        if (loading) return  // évite de le charger deux fois
        loading = true
        LibVosk.setLogLevel(LogLevel.WARNINGS)
        Thread {
            val r = runCatching {
                if (!ModelStore.ready(ctx)) ModelStore.fetch(ctx, progress)
                model = Model(ModelStore.dir(ctx).absolutePath)
            }
            loading = false
            r.exceptionOrNull()?.let { Log.e("ixrozo", "modèle vocal", it) }
            ready(r.isSuccess, r.exceptionOrNull()?.let {
                if (it is IOException) "pas d'internet ou serveur injoignable" else it.message
            })
        }.start()
    }

    /** Écoute les mots d'appel. [whileSpeaking] : en communication, avec annulation d'écho.
     *  Une relance avec les mêmes réglages ne recrée pas l'écoute. */
    fun start(whileSpeaking: Boolean = false) {
        if (captureThread != null && duplex != whileSpeaking) stop()  // changement de mode → on repart net
        wanted = true
        duplex = whileSpeaking
        main.removeCallbacks(watchdog)
        main.postDelayed(watchdog, 20_000)
        val m = model ?: return
        if (captureThread != null) return
        Thread({ capture(m) }, "ixrozo-veille").also { captureThread = it }.start()
    }

    private fun capture(m: Model) {
        val self = Thread.currentThread()
        var rec: AudioRecord? = null
        var recognizer: Recognizer? = null
        var effects: List<AudioEffect> = emptyList()  // ceux de ce thread seulement
        try {
            val size = AudioRecord.getMinBufferSize(
                16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            val duplex = this.duplex
            rec = AudioRecord(
                if (duplex) MediaRecorder.AudioSource.VOICE_COMMUNICATION
                    else MediaRecorder.AudioSource.VOICE_RECOGNITION,
                16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(size, 16_000 * 2)
            )
            check(rec.state == AudioRecord.STATE_INITIALIZED) { "micro indisponible" }
            // Effets attachés à la session du micro : annulation d'écho et réduction de bruit, si disponibles
            if (duplex) {
                val aec = if (AcousticEchoCanceler.isAvailable())
                    AcousticEchoCanceler.create(rec.audioSessionId)?.apply { enabled = true } else null
                val ns = if (NoiseSuppressor.isAvailable())
                    NoiseSuppressor.create(rec.audioSessionId)?.apply { enabled = true } else null
                effects = listOfNotNull(aec, ns)
                Diag.ev("veille_parle", "echo=${aec?.enabled ?: "absent"} bruit=${ns?.enabled ?: "absent"}")
            }
            recognizer = Recognizer(m, 16_000f)
            val vm = voiceModel()
            val voice = vm?.let { t ->
                VoiceWake.Detector { seg -> compare.execute { compareVoice(seg, t, self) } }
            }
            rec.startRecording()
            val buf = ShortArray(1600)  // 100 ms
            while (captureThread === self) {
                val n = rec.read(buf, 0, buf.size)
                if (n <= 0) { if (n < 0) error("micro : $n"); continue }
                voice?.feed(buf, n)
                val final = recognizer.acceptWaveForm(buf, n)
                val text = if (final) recognizer.result else recognizer.partialResult
                // Le résultat est traité sur le fil principal (le thread audio n'attend jamais l'UI)
                main.post { if (captureThread === self) check(text, if (final) "text" else "partial") }
            }
        } catch (e: Exception) {
            // Un échec ne doit pas tuer la veille : elle se relance après un court répit
            Log.e("ixrozo", "écoute", e)
            Diag.ev("veille_erreur", e.javaClass.simpleName)
            main.post {
                if (captureThread === self) {
                    captureThread = null
                    if (wanted) { main.removeCallbacks(retry); main.postDelayed(retry, 1_500) }
                }
            }
        } finally {  // libérés dans tous les cas, même si on s'arrête depuis l'extérieur
            effects.forEach { runCatching { it.release() } }
            rec?.let {
                runCatching { it.stop() }
                it.release()
            }
            recognizer?.let { runCatching { it.close() } }
        }
    }

    private fun voiceModel(): VoiceWake.Model? =
        if (useVoice()) VoiceWake.load(ctx.filesDir) else null

    /** Compare un segment à la voix enregistrée, hors du thread audio (une seule file) ;
     *  réveille si le score est sous le seuil. */
    private fun compareVoice(seg: FloatArray, vm: VoiceWake.Model, self: Thread) {
        val d = VoiceWake.score(VoiceWake.mfcc(seg), vm.templates)
        Diag.ev("veille_voix", (d * 10).toInt() / 10.0)
        if (d <= vm.threshold) main.post {
            if (captureThread === self) { Diag.ev("reveil", "voix"); stop(); onWake() }
        }
    }

    fun stop() {
        wanted = false  // plus de relance
        main.removeCallbacks(retry)
        main.removeCallbacks(watchdog)
        val t = captureThread
        captureThread = null  // le thread sort dès qu'il regarde
        if (t != null && t !== Thread.currentThread()) runCatching { t.join(400) }  // laisse le micro se libérer
    }

    val running get() = captureThread != null

    /** Transmet le texte entendu et réveille si un mot d'appel y figure. */
    private fun check(json: String?, key: String) {
        val heard = runCatching { JSONObject(json ?: "{}").optString(key) }.getOrNull().orEmpty()
        if (heard.isNotBlank()) onHeard(heard, key == "text")
        // Journal de ce qui est entendu en communication
        if (heard.isNotBlank() && duplex && key == "text") Diag.ev("veille_parle_entendu", heard.take(80))
        if (heard.isNotBlank() && matches(heard)) { Diag.ev("reveil", "mots"); stop(); onWake() }
    }

    companion object {
        private val WAKE = Regex("\\bixrozo\\b", RegexOption.IGNORE_CASE)
        /** Vrai si le texte contient un mot d'appel. */
        fun matches(t: String) = WAKE.containsMatchIn(t)
    }
}
