/*
 * The foreground service that joins the app's parts. It hears the user (SpeechRecognizer), sends
 * the text through AgentClient with the current profile, streams the reply to the page through ui,
 * speaks it with TextToSpeech or CloudVoice (TtsListener and CloudListener bring the progress
 * back), runs the reply's phone blocks with PhoneTools after a spoken yes where Decisions asks for
 * one, and passes server approvals on. Between replies it waits for the wake phrase (WakeWord,
 * with the enrolled voice when voiceWake is on). Its state goes to the page, or to SunOverlay when
 * the page is not visible. Every method but the worker threads runs on the main looper.
 */
package com.ixrozo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** L'agent vocal : écoute, interroge l'agent, parle, agit sur le téléphone. */
class VoiceService : Service() {

    enum class State { IDLE, WAKE, LISTENING, THINKING, SPEAKING }

    val main = Handler(Looper.getMainLooper())
    var state = State.IDLE; private set
    var tts: TextToSpeech? = null; private set
    var ttsReady = false; private set
    val ttsListener = TtsListener(this)
    lateinit var cloud: CloudVoice; private set
    var acking = false
    val ackTimeout = Runnable { if (acking) { acking = false; listen() } }
    var pendingUtterances = 0
    var replyDone = true
    /** Action en attente d'un « oui » dit à voix haute (bloc téléphone ou approbation). */
    var pending: JSONObject? = null; private set

    private lateinit var prefs: Prefs
    private lateinit var overlay: SunOverlay
    private lateinit var tools: PhoneTools
    private lateinit var wake: WakeWord
    private val client = AgentClient()
    private val http = OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS).build()
    private val liveState = MutableLiveData<Any?>()
    private val stateObserver = ObserverAdapter { s -> showState(s as State) }
    private var recognizer: SpeechRecognizer? = null
    private var focus: AudioFocusRequest? = null
    private var speakReply = false
    private var fromCar = false
    private var lastUser = ""
    private val queue = ArrayDeque<JSONObject>()
    private val takes = ArrayList<FloatArray>()
    private val journal = ArrayDeque<String>()
    private val heard = ArrayDeque<String>()
    private val waitLine = Runnable { if (state == State.THINKING) speak("Je cherche encore, un instant.", "wait") }
    private val poll = object : Runnable {
        override fun run() { proactif(null); main.postDelayed(this, 15 * 60_000L) }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Prefs(this)
        Diag.init(this)
        Diag.ev("service")
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH_SERVICE, "Agent vocal", NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(NotificationChannel(CH_LOUD, "Messages importants", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(CH_QUIET, "Messages", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, note(CH_SERVICE, "Ixrozo est à l'écoute", null))
        cloud = CloudVoice(CloudFetchRef(this), CloudListener(this))
        overlay = SunOverlay(this)
        tools = PhoneTools(this)
        wake = WakeWord(this, { t, final -> if (final) addHeard(t) },
            { prefs.voiceWake && hasVoiceModel() }) { wakeUp() }
        tts = TextToSpeech(this) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            tts?.language = Locale.FRANCE
            tts?.setSpeechRate(prefs.speechRate)
            tts?.setOnUtteranceProgressListener(ttsListener)
            tts?.voices?.firstOrNull { it.name == prefs.voice }?.let { tts?.voice = it }
        }
        liveState.observeForever(stateObserver)
        resumePending()
        armWake()
        main.postDelayed(poll, 60_000L)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "talk" -> listen()
            "send" -> intent.getStringExtra("text")?.let { sendText(it, false) }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        main.removeCallbacksAndMessages(null)
        client.cancel(); cloud.stop(); wake.stop()
        recognizer?.destroy(); tts?.shutdown(); overlay.destroy()
        liveState.removeObserver(stateObserver)
        Diag.flush()
        super.onDestroy()
    }

    private fun note(ch: String, text: String, title: String?): Notification =
        NotificationCompat.Builder(this, ch).setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title ?: "Ixrozo").setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java).putExtra("chat", true), PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(ch != CH_SERVICE).build()

    // === État ================================================================

    fun setState(s: State) { state = s; liveState.value = s }

    private fun showState(s: State) {
        val name = s.name.lowercase()
        emit("state", JSONObject().put("state", name))
        if (!uiVisible && s != State.IDLE && s != State.WAKE) overlay.show(name) else if (s == State.IDLE || s == State.WAKE) overlay.hideSoon()
    }

    fun snapshot(): JSONObject = JSONObject().put("state", state.name.lowercase())
        .put("wake", prefs.wakeEnabled).put("model", wake.loaded).put("voiceModel", hasVoiceModel())
        .put("pending", pending?.let { label(it) } ?: JSONObject.NULL)

    fun log(s: String) {
        synchronized(journal) { journal.addLast("${System.currentTimeMillis()} $s"); while (journal.size > 100) journal.removeFirst() }
        emit("log", JSONObject().put("text", s))
    }

    private fun emit(type: String, data: JSONObject) { main.post { ui?.invoke(type, data) } }

    private fun addHeard(t: String) {
        synchronized(heard) { heard.addLast(t); while (heard.size > 50) heard.removeFirst() }
    }

    fun journalList() = synchronized(journal) { JSONArray(journal.toList()) }
    fun heardList() = synchronized(heard) { JSONArray(heard.toList()) }

    fun uiShown() = overlay.hide()

    fun clearCarNotif() = getSystemService(NotificationManager::class.java).cancel(CAR_NOTIF)

    // === Veille et écoute ====================================================

    private fun armWake() {
        if (!prefs.wakeEnabled) { wake.stop(); return }
        setState(State.WAKE)
        // La bibliothèque native de Vosk peut manquer (processeur non servi) : pas de veille alors.
        runCatching {
            wake.init({ emit("model", JSONObject().put("p", it)) }) { ok, err ->
                main.post {
                    if (!ok) log("modèle vocal indisponible : $err")
                    else if (state == State.WAKE && prefs.wakeEnabled) wake.start()
                }
            }
        }.onFailure { log("veille indisponible : $it") }
    }

    private fun wakeUp() {
        Diag.ev("reveil_service")
        acking = true
        speak("Oui ?", "ack", true)
        main.postDelayed(ackTimeout, 4000)
    }

    fun talkFromCar() { fromCar = true; listen() }

    fun listen() {
        main.removeCallbacks(ackTimeout)
        wake.stop(); tts?.stop(); cloud.stop()
        if (prefs.btMic) runCatching { @Suppress("DEPRECATION") audio().startBluetoothSco() }
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also { recognizer = it }
        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) { overlay.level((rmsdB / 10f).coerceIn(0f, 1f)) }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onError(error: Int) { log("écoute : erreur $error"); dropFocus(); afterReply() }
            override fun onResults(results: Bundle?) {
                val t = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                dropFocus()
                if (t.isBlank()) afterReply() else { addHeard(t); answer(t) }
            }
            override fun onPartialResults(partialResults: Bundle?) {
                partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    ?.let { emit("partial", JSONObject().put("text", it)); overlay.text(it) }
            }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        setState(State.LISTENING)
        r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
    }

    fun listenForAnswer() = listen()

    /** Ce qui a été dit : réponse à la question en attente, ou nouveau message. */
    private fun answer(t: String) {
        val p = pending
        when {
            p == null -> sendText(t, true)
            !Decisions.needsConfirm(p, true, t) -> resolvePending(true)
            Decisions.isYes(t) && p.has("runId") -> resolvePending(true)
            Decisions.isNo(t) -> resolvePending(false)
            else -> { pending = null; queue.clear(); sendText(t, true) }
        }
    }

    // === Envoi et réponse ====================================================

    fun sendText(text: String, voice: Boolean) {
        val p = prefs.current() ?: run { MainActivity.event("error", "Aucun agent relié : scanne le QR code de liaison"); return }
        cloud.stop(); tts?.stop()
        // Une tâche en cours reçoit le message comme consigne.
        if (client.activeRun != null) {
            client.steer(text) { ok -> emit("steer", JSONObject().put("text", text).put("ok", ok)) }
            return
        }
        speakReply = voice || prefs.speakAlways
        lastUser = text; pending = null; queue.clear()
        prefs.addHistory(p, "user", text)
        emit("user", JSONObject().put("text", text))
        setState(State.THINKING)
        if (speakReply) main.postDelayed(waitLine, 8000)
        val input = if (prefs.deepSearch) "(Recherche approfondie demandée.)\n$text" else text
        client.send(p, input, Reply(p))
    }

    private fun resumePending() {
        val p = prefs.current() ?: return
        val id = prefs.pendingRun(p).ifEmpty { return }
        log("reprise de la tâche $id")
        speakReply = false
        setState(State.THINKING)
        client.resume(p, id, Reply(p))
    }

    private inner class Reply(val p: Profile) : AgentClient.Listener {
        val acc = StringBuilder()
        override fun onRun(runId: String) { prefs.setPendingRun(p, runId) }
        override fun onDelta(text: String) {
            acc.append(text)
            val shown = Decisions.hideOpenCard(PhoneTools.visiblePart(acc.toString()))
            emit("delta", JSONObject().put("text", shown))
            overlay.text(shown)
        }
        override fun onTool(tool: String) = emit("tool", JSONObject().put("tool", tool))
        override fun onToolDone(tool: String, seconds: Double, error: Boolean) =
            emit("tooldone", JSONObject().put("tool", tool).put("seconds", seconds).put("error", error))
        override fun onApproval(runId: String, label: String, requestId: String?) {
            main.post { ask(JSONObject().put("runId", runId).put("label", label).put("requestId", requestId ?: JSONObject.NULL)) }
        }
        override fun onUsage(usage: JSONObject) = emit("usage", usage)
        override fun onResync(full: String) { acc.setLength(0); acc.append(full) }
        override fun onDone(full: String, session: String) { main.post { finish(p, full, session) } }
        override fun onError(msg: String) {
            main.post {
                main.removeCallbacks(waitLine)
                prefs.setPendingRun(p, "")
                log(msg)
                MainActivity.event("error", msg)
                replyDone = true
                if (speakReply) speakAll(msg) else afterReply()
            }
        }
    }

    private fun finish(p: Profile, full: String, session: String) {
        main.removeCallbacks(waitLine)
        prefs.setPendingRun(p, "")
        if (session.isNotEmpty()) prefs.saveSession(p, session)
        val (prose, actions) = Decisions.phoneActions(full)
        val (text, cards) = Decisions.cards(prose)
        prefs.addHistory(p, "agent", full)
        emit("done", JSONObject().put("text", text).put("cards", JSONArray(cards)))
        if (fromCar) {
            fromCar = false
            getSystemService(NotificationManager::class.java).notify(CAR_NOTIF, note(CH_QUIET, text, "Réponse d'Ixrozo"))
        }
        queue.addAll(actions)
        val said = StringBuilder(text)
        runQueue(said)
        replyDone = pending == null
        if (speakReply && said.isNotBlank()) speakAll(said.toString())
        else if (pending == null) afterReply() else if (!speakReply) setState(State.IDLE)
    }

    /** Exécute les actions en file jusqu'à la première qui demande un « oui ». */
    private fun runQueue(said: StringBuilder) {
        while (queue.isNotEmpty()) {
            val a = queue.removeFirst()
            if (Decisions.needsConfirm(a, false, lastUser)) { ask(a, said); return }
            val r = tools.run(a)
            Diag.ev("action", "${r.action} ${r.ok}")
            emit("action", JSONObject().put("action", r.action).put("ok", r.ok).put("data", r.data ?: JSONObject.NULL))
            if (r.needsReply) said.append("\n").append(if (r.data is String) r.data else if (r.ok) "C'est fait." else "Ça n'a pas marché.")
        }
    }

    private fun label(a: JSONObject) = if (a.has("runId")) a.optString("label") else Decisions.label(a)

    /** Pose la question de confirmation ; [said] : réponse en cours, sinon on la dit seule. */
    private fun ask(a: JSONObject, said: StringBuilder? = null) {
        pending = a
        val q = label(a) + ". Tu confirmes ?"
        emit("confirm", JSONObject().put("label", label(a)))
        if (said != null) { said.append("\n").append(q); return }
        replyDone = false
        if (speakReply) speakAll(q) else setState(State.IDLE)
    }

    fun resolvePending(yes: Boolean) {
        val a = pending ?: return
        pending = null
        val said = StringBuilder()
        if (a.has("runId")) {
            client.approve(a.getString("runId"), a.optString("requestId").takeIf { a.opt("requestId") is String }, yes)
            emit("approved", JSONObject().put("yes", yes))
            setState(State.THINKING)
            return
        }
        if (yes) {
            val r = tools.run(a)
            emit("action", JSONObject().put("action", r.action).put("ok", r.ok).put("data", r.data ?: JSONObject.NULL))
            said.append(if (r.ok && !r.needsReply) "C'est fait." else r.data?.toString() ?: "")
            runQueue(said)
        } else { queue.clear(); said.append("D'accord, je ne fais rien.") }
        replyDone = pending == null
        if (speakReply) speakAll(said.toString()) else if (pending == null) afterReply()
    }

    // === Parole ==============================================================

    private fun audio() = getSystemService(AudioManager::class.java)

    private fun useCloud() = prefs.current() != null && tts?.voices?.any { it.name == prefs.voice } != true

    private fun speak(text: String, id: String, cache: Boolean = false) {
        if (focus == null) focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT).build()).build()
            .also { audio().requestAudioFocus(it) }
        if (useCloud()) cloud.speak(text, id, cache)
        else if (ttsReady) tts?.speak(text, TextToSpeech.QUEUE_ADD,
            Bundle().apply { putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC) }, id)
        else main.post { ttsListener.onDone(id) }
    }

    /** Dit un texte phrase par phrase ; chaque phrase compte dans pendingUtterances. */
    private fun speakAll(text: String) {
        val lines = Decisions.cleanForVoice(text).split(Regex("(?<=[.!?…])\\s+")).filter { it.isNotBlank() }
        if (lines.isEmpty()) { ttsListener.onDone("r"); return }
        pendingUtterances += lines.size
        lines.forEachIndexed { i, l -> speak(l, "r$i") }
    }

    fun firstWord() {
        main.removeCallbacks(waitLine)
        if (state != State.SPEAKING) setState(State.SPEAKING)
        // Barge-in : le mot d'appel, entendu pendant qu'on parle, coupe la parole.
        if (prefs.bargeIn && wake.loaded && !acking) wake.start(whileSpeaking = true)
    }

    fun dropFocus() {
        focus?.let { audio().abandonAudioFocusRequest(it) }
        focus = null
        if (prefs.btMic) runCatching { @Suppress("DEPRECATION") audio().stopBluetoothSco() }
    }

    fun afterReply() {
        replyDone = true
        if (prefs.wakeEnabled) { wake.stop(); armWake() } else setState(State.IDLE)
    }

    fun hush() {
        main.removeCallbacks(ackTimeout); main.removeCallbacks(waitLine)
        client.stop(); tts?.stop(); cloud.stop(); recognizer?.cancel()
        val p = prefs.current(); if (p != null) prefs.setPendingRun(p, "")
        pending = null; queue.clear(); acking = false; pendingUtterances = 0
        dropFocus()
        afterReply()
    }

    fun setRate(v: Float) { prefs.speechRate = v; tts?.setSpeechRate(prefs.speechRate) }

    fun voiceList(): JSONArray {
        val a = JSONArray().put(JSONObject().put("code", "den").put("name", "Voix naturelle").put("cloud", true))
        tts?.voices?.filter { it.locale.language == "fr" }?.sortedBy { it.name }
            ?.forEach { a.put(JSONObject().put("code", it.name).put("name", it.name).put("cloud", false)) }
        return a
    }

    fun setVoice(code: String) { tts?.voices?.firstOrNull { it.name == code }?.let { tts?.voice = it } }

    fun testVoice() { replyDone = true; speakAll("Bonjour, je suis Ixrozo. Voici ma voix.") }

    /** Fichier audio d'une ligne dite par la voix naturelle du serveur ; null s'il n'y en a pas. */
    fun cloudFetch(text: String, cache: Boolean): File? {
        val p = prefs.current() ?: return null
        val dir = File(cacheDir, "voix").apply { mkdirs() }
        val f = File(dir, "${prefs.voice}-${text.hashCode()}.wav")
        if (cache && f.length() > 0) return f
        return runCatching {
            http.newCall(Request.Builder().url(p.url.trimEnd('/') + "/voix")
                .header("Authorization", "Bearer ${p.key}")
                .post(JSONObject().put("texte", text).put("voix", prefs.voice).toString().toRequestBody(JSON)).build())
                .execute().use { r -> if (r.isSuccessful) r.body!!.bytes().also { f.writeBytes(it) } else null }
        }.getOrNull()?.let { f }
    }

    // === Voix de l'utilisateur (réveil par la voix) ==========================

    fun hasVoiceModel() = VoiceWake.file(filesDir).exists()

    fun setVoiceWake(on: Boolean) { prefs.voiceWake = on; if (state == State.WAKE) { wake.stop(); armWake() } }

    /** Enregistre un mot d'appel, le garde pour l'enrôlement et le dépose sur le serveur. */
    fun voiceTake(first: Boolean) {
        if (first) takes.clear()
        wake.stop()
        emit("voicetake", JSONObject().put("state", "rec"))
        Thread {
            val r = runCatching {
                val wav = WakeTrainer.record(2.0)
                synchronized(takes) { takes += VoiceWake.wavToFloats(wav) }
                prefs.current()?.let { put(it, "_mot_appel", "prise-${System.currentTimeMillis()}.wav", wav, "audio/wav") }
            }
            emit("voicetake", JSONObject().put("state", if (r.isSuccess) "ok" else "err").put("n", takes.size))
            main.post { if (state == State.WAKE) wake.start() }
        }.start()
    }

    fun voiceEnroll(fromServer: Boolean) {
        Thread {
            val recs = if (fromServer) prefs.current()?.let { runCatching { WakeTrainer.fetchOld(it) }.getOrNull() } ?: emptyList()
                else synchronized(takes) { takes.toList() }
            val m = VoiceWake.enroll(recs)
            if (m != null) { VoiceWake.save(filesDir, m); prefs.voiceWake = true }
            emit("voiceenroll", JSONObject().put("ok", m != null).put("n", recs.size))
            main.post { if (m != null && state == State.WAKE) { wake.stop(); armWake() } }
        }.start()
    }

    // === Serveur : messages proactifs, mémoire, diagnostic ===================

    private fun call(p: Profile, path: String, body: JSONObject? = null): String? {
        val b = Request.Builder().url(p.url.trimEnd('/') + path).header("Authorization", "Bearer ${p.key}")
        if (body != null) b.post(body.toString().toRequestBody(JSON))
        return http.newCall(b.build()).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }

    private fun put(p: Profile, folder: String, name: String, data: ByteArray, type: String) {
        val path = "/depot/" + Uri.encode(folder) + "/" + Uri.encode(name)
        http.newCall(Request.Builder().url(p.url.trimEnd('/') + path).header("Authorization", "Bearer ${p.key}")
            .put(data.toRequestBody(type.toMediaType())).build()).execute().use {
            if (!it.isSuccessful) throw java.io.IOException("le serveur répond ${it.code}")
        }
    }

    /** Consignes durables et messages de l'agent ; [op] les modifie d'abord. */
    fun proactif(op: JSONObject?) {
        val p = prefs.current() ?: return
        Thread {
            val r = runCatching {
                JSONObject(call(p, if (op != null) "/proactif" else "/proactif?depuis=${prefs.notifSeen}", op) ?: "{}")
            }.getOrNull() ?: return@Thread
            emit("proactif", r)
            val msgs = r.optJSONArray("messages") ?: return@Thread
            val nm = getSystemService(NotificationManager::class.java)
            val day = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(java.util.Date())
            for (i in 0 until msgs.length()) {
                val m = msgs.getJSONObject(i)
                if (m.optLong("t") <= prefs.notifSeen) continue
                prefs.notifSeen = m.optLong("t")
                val today = prefs.notifToday(day)
                val level = Decisions.alert(m.optString("niveau"), Calendar.getInstance().get(Calendar.HOUR_OF_DAY), today,
                    nm.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL)
                if (level == Decisions.Alert.IGNOREE) continue
                prefs.notifCount(day, today + 1)
                nm.notify(m.optLong("t").toInt(), note(if (level == Decisions.Alert.BRUYANTE) CH_LOUD else CH_QUIET, m.optString("texte"), null))
            }
        }.start()
    }

    private fun memoryPath(p: Profile) = "/fichier/chat%20phone/${Uri.encode(prefs.folder(p))}/memoire.md"

    fun memoryLoad() {
        val p = prefs.current() ?: return
        Thread {
            val t = runCatching { call(p, memoryPath(p)) }
            emit("memory", JSONObject().put("text", t.getOrNull().orEmpty()).put("ok", t.isSuccess))
        }.start()
    }

    /** {ajout} ajoute une ligne, {retrait} l'enlève ; les entrées échues partent aussi. */
    fun memoryChange(op: JSONObject) {
        val p = prefs.current() ?: return
        Thread {
            val r = runCatching {
                val today = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(java.util.Date())
                val lines = call(p, memoryPath(p)).orEmpty().lines().filter { it.isNotBlank() }.toMutableList()
                op.optString("retrait").trim().takeIf { it.isNotEmpty() }?.let { x -> lines.removeAll { it.removePrefix("- ").trim() == x } }
                op.optString("ajout").trim().takeIf { it.isNotEmpty() }?.let { lines += "- $it" }
                lines.removeAll { e -> Decisions.until(e)?.let { it < today } == true }
                val text = lines.joinToString("\n", postfix = "\n")
                put(p, prefs.folder(p), "memoire.md", text.toByteArray(), "text/markdown")
                text
            }
            emit("memory", JSONObject().put("text", r.getOrNull().orEmpty()).put("ok", r.isSuccess))
        }.start()
    }

    fun sendDiagnostic() {
        val p = prefs.current() ?: return
        Thread {
            val r = runCatching {
                val rep = Diag.report(this, JSONObject().put("version", Updater.currentName(this))
                    .put("etat", snapshot()).put("journal", journalList()))
                put(p, "_diagnostic", "diagnostic-${System.currentTimeMillis()}.json", rep.toString(2).toByteArray(), "application/json")
            }
            emit("diag", JSONObject().put("ok", r.isSuccess))
        }.start()
    }

    companion object {
        private const val CH_SERVICE = "ixrozo_service"
        private const val CH_LOUD = "ixrozo_alerte"
        private const val CH_QUIET = "ixrozo_info"
        private const val CAR_NOTIF = 7
        private val JSON = "application/json".toMediaType()

        @Volatile var instance: VoiceService? = null; private set
        /** Événements vers la page (type, données). */
        @Volatile var ui: ((String, JSONObject) -> Unit)? = null
        @Volatile var uiVisible = false; private set

        fun setUiVisible(v: Boolean) {
            uiVisible = v
            instance?.let { s -> s.main.post { s.showState(s.state) } }
        }

        fun start(ctx: Context, action: String? = null, text: String? = null) {
            ctx.startForegroundService(Intent(ctx, VoiceService::class.java).setAction(action).putExtra("text", text))
        }
    }
}
