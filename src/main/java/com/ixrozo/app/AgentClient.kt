/*
 * Sends a user's text to an agent server and relays the reply to a Listener as it streams. send
 * posts to /v1/runs, retrying with one idempotency key; follow then reads the run's SSE events,
 * and handle turns each event into listener calls. When the stream breaks or closes before a
 * terminal event, poll checks the run status every 3 s until it ends. A 404 or 405 on launch
 * switches to sendChat, which streams from /v1/chat/completions instead. All worker threads share
 * the generation counter: send, resume and cancel bump it, and every loop stops reporting once it
 * no longer matches the value it captured.
 */
package com.ixrozo.app

import java.io.IOException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client de l'API Hermes.
 *
 * Stratégie : on essaie d'abord /v1/runs + /v1/runs/{id}/events (runs durables
 * sur le serveur). Si le serveur ne connaît pas cet endpoint (404/405), on
 * bascule sur /v1/chat/completions (streaming).
 *
 * Fiabilité :
 *  - si le flux SSE se coupe, on suit la run par polling tant qu'elle n'est
 *    pas terminée sur le serveur ;
 *  - retry automatique du lancement avec la MÊME clé d'idempotence ;
 *  - si impossible à confirmer, l'UI dit « vérifie avant de la redire » (le
 *    serveur, lui, peut avoir reçu le message).
 */
class AgentClient {

    /**
     * Callbacks run on background threads (the worker Thread or OkHttp's callback threads), never
     * on the caller's thread; only onDelta, onDone and onError have to be implemented.
     */
    interface Listener {
        fun onRun(runId: String) {}
        fun onDelta(text: String)
        fun onTool(tool: String) {}
        fun onToolDone(tool: String, seconds: Double, error: Boolean) {}
        fun onApproval(runId: String, label: String, requestId: String?) {}   // libellé humain + id d'approbation
        fun onUsage(usage: JSONObject) {}
        fun onDone(full: String, session: String)
        fun onError(msg: String)
        fun onResync(full: String) {}        // remplacer le texte streamé par l'officiel
    }

    /**
     * The 10-minute read timeout lets an SSE stream stay silent while the run works; OkHttp's
     * pingInterval only applies to HTTP/2 and web socket connections.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .pingInterval(20, TimeUnit.SECONDS) // garde la ligne vivante
        .build()
    /**
     * newBuilder shares http's connection pool and dispatcher but fails reads after 15 s; it is
     * used for the short requests: launch, status polls and fire.
     */
    private val quick = http.newBuilder().readTimeout(15, TimeUnit.SECONDS).build()
    private val json = "application/json".toMediaType()

    /**
     * Written by worker threads and read from outside, hence volatile; set by follow and resume,
     * cleared by finish and cancel; steer and stop target this run.
     */
    @Volatile var activeRun: String? = null
        private set
    private var activeProfile: Profile? = null
    /**
     * call holds the in-flight streaming call so cancel can abort it. Each worker captures
     * generation at start and treats any later change as "abandon silently".
     */
    private var call: Call? = null; @Volatile private var generation = 0

    /**
     * Trailing slashes are trimmed so a url ending in "/" plus "/v1/runs" gives a single slash.
     */
    private fun req(p: Profile, path: String) =
        Request.Builder().url(p.url.trimEnd('/') + path)
            .header("Authorization", "Bearer ${p.key}")

    /**
     * Bumping generation first makes any run still being followed or polled stop reporting. A
     * missing session is created here and stored on the profile so later messages reuse it.
     */
    fun send(p: Profile, text: String, l: Listener) {
        val gen = ++generation
        if (p.session.isEmpty()) p.session = newSession()
        activeProfile = p
        val body = JSONObject().put("input", text).put("session_id", p.session).toString()
        // Made once per send and reused for all three attempts, so the server can recognise a
        // retry of a launch it already accepted.
        val key = "ixrozo-" + UUID.randomUUID().toString()

        Thread {
            // POST /v1/runs avec 3 tentatives (même clé → idempotent côté serveur).
            var attempt = 0
            var lastErr: IOException? = null
            // The loop also ends when a newer send or cancel changes generation; no error is
            // reported in that case.
            while (gen == generation) {
                try {
                    quick.newCall(req(p, "/v1/runs").header("Idempotency-Key", key)
                        .post(body.toRequestBody(json)).build()).execute().use { r ->
                        when {
                            // These codes mean the server has no runs endpoint; the chat fallback
                            // is tried with the same text.
                            r.code == 404 || r.code == 405 -> { sendChat(p, text, gen, l); return@Thread }
                            r.code == 401 -> { l.onError("Clé refusée : refais la liaison avec le QR code"); return@Thread }
                            !r.isSuccessful -> { l.onError("Erreur du serveur (${r.code})"); return@Thread }
                            else -> {
                                // An empty or unparsable body leaves run_id empty, and the error
                                // below is reported.
                                val rid = (r.body?.string() ?: "{}").let { runCatching { JSONObject(it).optString("run_id") }.getOrDefault("") }
                                if (rid.isEmpty()) { l.onError("Réponse du serveur illisible"); return@Thread }
                                follow(p, rid, gen, l); return@Thread
                            }
                        }
                    }
                } catch (e: IOException) {
                    lastErr = e
                    // Timing: the first failure waits 1.5 s, the second waits 3 s, and the third
                    // breaks out, so there are three POSTs and 4.5 s of waiting in total.
                    attempt++
                    if (attempt >= 3) break
                    Thread.sleep(1500L * attempt)
                }
            }
            // Only an unknown host proves nothing was sent; after any other network error the
            // server may have received the POST, hence the cautious message.
            if (gen == generation)
                l.onError(if (lastErr is UnknownHostException)
                    "Pas d'internet sur le téléphone"
                else "Je ne sais pas si ta demande est bien partie : vérifie avant de la redire")
        }.start()
    }

    /** Reprend le suivi d'une tâche déjà lancée, par polling. */
    fun resume(p: Profile, runId: String, l: Listener) {
        // Polling starts with an empty buffer, so completion is reported with onDone alone and
        // never with onResync.
        val gen = ++generation
        activeProfile = p; activeRun = runId
        Thread { poll(p, runId, gen, StringBuilder(), l) }.start()
    }

    /**
     * Runs on send's worker thread and blocks until the run ends, the stream is cancelled, or
     * polling takes over.
     */
    private fun follow(p: Profile, id: String, gen: Int, l: Listener) {
        activeRun = id; l.onRun(id)
        val acc = StringBuilder()
        val events = http.newCall(req(p, "/v1/runs/$id/events")
            .header("Accept", "text/event-stream").build())
        // Stored so cancel can abort the blocking read below; the abort surfaces as an
        // IOException.
        call = events
        try {
            events.execute().use { resp ->
                val src = if (resp.isSuccessful) resp.body?.source() else null
                while (src != null && !src.exhausted()) {
                    val line = src.readUtf8Line() ?: break
                    // Each data: line must hold one whole JSON object; event:, comment and blank
                    // lines, and unparsable data, are skipped.
                    if (!line.startsWith("data:")) continue
                    val o = runCatching { JSONObject(line.substring(5).trim()) }.getOrNull() ?: continue
                    // Checked after parsing and before dispatch, so nothing reaches the listener
                    // once cancel or a new send has run.
                    if (gen != generation) return
                    if (handle(o, id, acc, p, l)) return   // terminal
                }
            }
        } catch (e: IOException) {
            // isCanceled separates a deliberate cancel (no fallback) from a dropped connection.
            if (events.isCanceled()) return        // arrêté volontairement
            // coupure réseau : la run continue côté serveur → repli sur le polling
            if (gen == generation) poll(p, id, gen, acc, l)
            return
        }
        // flux clos sans terminal → la run tourne peut-être encore
        if (gen == generation) poll(p, id, gen, acc, l)
    }

    /** Traite un événement SSE. Retourne true si la run est terminée localement. */
    private fun handle(o: JSONObject, id: String, sb: StringBuilder, p: Profile, l: Listener): Boolean {
        // The event type is read from the JSON's own "event" field, not from an SSE event: line.
        when (o.optString("event")) {
            "message.delta" -> {
                val d = o.optString("delta")
                // Empty deltas and the literal text "null" are neither accumulated nor forwarded.
                if (d.isNotEmpty() && d != "null") { sb.append(d); l.onDelta(d) }
            }
            "tool.started" -> l.onTool(o.optString("tool"))
            "tool.completed" -> l.onToolDone(o.optString("tool"),
                o.optDouble("duration", 0.0), o.optBoolean("error"))
            "approval.request" -> l.onApproval(id,
                o.optString("command").ifEmpty { o.optString("description", "une action sur le serveur") },
                o.optString("request_id").takeIf { it.isNotEmpty() })
            "run.completed" -> {
                // Usage is reported before onDone. If nothing was streamed, the final text falls
                // back to the event's output field.
                finish(); o.optJSONObject("usage")?.let { l.onUsage(it) }
                // Returning true tells follow to stop reading without falling back to polling.
                l.onDone(sb.toString().ifEmpty { o.optString("output") }, p.session); return true
            }
            "run.failed" -> { finish(); l.onError(o.optString("error")
                .ifEmpty { "La tâche a échoué sur le serveur" }); return true }
            "run.cancelled" -> { finish(); l.onDone(sb.toString(), p.session); return true }
        }
        // Unknown events, including the tool and approval ones, keep the stream going.
        return false
    }

    /** Reconnexion par polling : interroge le serveur jusqu'à la fin de la run,
     *  puis resynchronise l'affichage sur l'output officiel. */
    private fun poll(p: Profile, id: String, gen: Int, sb: StringBuilder, l: Listener) {
        // asked limits onApproval to one call per waiting period; any other non-terminal status
        // resets it, so a later approval asks again.
        var asked = false
        // 20 × 60 × 1000 = 1,200,000 ms; with a 3 s pause per round that is at most about 400
        // polls.
        val deadline = System.currentTimeMillis() + 20 * 60 * 1000   // filet : ~20 min
        while (gen == generation && System.currentTimeMillis() < deadline) {
            try {
                quick.newCall(req(p, "/v1/runs/$id").build()).execute().use { r ->
                    // 404 = le serveur ne connaît pas CETTE run : abandonner net.
                    if (r.code == 404) {
                        finish()
                        l.onError("Je n'ai plus de trace de cette tâche sur le serveur : vérifie avant de la redire")
                        // The return inside the inline use block leaves poll itself.
                        return
                    }
                    if (r.isSuccessful) {
                        val o = JSONObject(r.body?.string() ?: "{}")
                        when (o.optString("status")) {
                            "completed" -> {
                                finish()
                                val out = o.optString("output")
                                // Only when text was streamed is it replaced by the server's
                                // official output, ahead of onDone.
                                if (sb.isNotEmpty()) l.onResync(out)
                                l.onDone(out, p.session); return
                            }
                            "failed" -> { finish()
                                l.onError(o.optString("error")
                                .ifEmpty { "La tâche a échoué sur le serveur" }); return }
                            "waiting_for_approval" -> if (!asked) {
                                asked = true
                                val ap = o.optJSONObject("approval")
                                l.onApproval(id,
                                    ap?.optString("command").orEmpty().ifEmpty { "une action sur le serveur" },
                                    ap?.optString("request_id")?.takeIf { it.isNotEmpty() })
                            }
                            "cancelled" -> { finish(); l.onDone(sb.toString(), p.session); return }
                            else -> asked = false
                        }
                    }
                }
            } catch (e: IOException) {
                // on réessaie au prochain tour
            } catch (e: JSONException) {
                // on réessaie au prochain tour
            }
            // Non-2xx responses other than 404, network errors and bad JSON all wait here and are
            // retried until the deadline.
            Thread.sleep(3000)
        }
        // Reached on timeout; the check stays silent if the loop ended because the generation
        // changed.
        if (gen == generation) {
            finish()
            l.onError("Toujours pas de réponse de cette tâche : vérifie sur le serveur avant de la redire")
        }
    }

    /**
     * Only forgets the run id; it neither bumps generation nor aborts call.
     */
    private fun finish() { activeRun = null }

    /** POST asynchrone : done reçoit le succès de la requête. */
    private fun fire(p: Profile, path: String, body: JSONObject, done: (Boolean) -> Unit = {}) {
        // Enqueued, so done is called on an OkHttp thread; any non-2xx answer counts as false.
        quick.newCall(req(p, path).post(body.toString().toRequestBody(json)).build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { done(false) }
                override fun onResponse(call: Call, response: Response) {
                    response.close(); done(response.isSuccessful)
                }
            })
    }

    /** L'utilisateur envoie une consigne à la tâche en cours. */
    fun steer(text: String, done: (Boolean) -> Unit) {
        // With no profile or no active run, done(false) is called at once and nothing is sent.
        val p = activeProfile ?: return done(false)
        val id = activeRun ?: return done(false)
        fire(p, "/v1/runs/$id/steer", JSONObject().put("text", text), done)
    }

    /** Réponse à une demande d'autorisation du serveur. */
    fun approve(runId: String, requestId: String?, yes: Boolean, done: (Boolean) -> Unit = {}) {
        // Uses the runId it is given rather than activeRun, so it only needs a profile; yes maps
        // to "once", no to "deny".
        val p = activeProfile ?: return done(false)
        val body = JSONObject().put("choice", if (yes) "once" else "deny")
        requestId?.let { body.put("request_id", it) }
        fire(p, "/v1/runs/$runId/approval", body, done)
    }

    /** Bouton « Arrêter » : stopper AUSSI la run côté serveur puis couper le flux. */
    fun stop() {
        // The server stop request is fire-and-forget; the local cancel happens right away without
        // waiting for it.
        val p = activeProfile; val id = activeRun
        if (p != null && id != null) fire(p, "/v1/runs/$id/stop", JSONObject())
        cancel()
    }

    /**
     * Bumping generation makes follow and poll drop further results; a poll asleep in its 3 s
     * pause notices on its next check. activeProfile is kept.
     */
    fun cancel() { generation++; activeRun = null; call?.cancel(); call = null }

    /** Repli pour serveur sans /v1/runs : chat/completions en streaming. */
    private fun sendChat(p: Profile, text: String, gen: Int, l: Listener) {
        // Only the current message is sent; earlier context depends on the session header below.
        val msgs = JSONArray().put(JSONObject().put("role", "user").put("content", text))
        val body = JSONObject().put("model", "fediac").put("stream", true).put("messages", msgs).toString()
        val r = req(p, "/v1/chat/completions").header("Accept", "text/event-stream")
        // Ids from newSession carry LOCAL_PREFIX and are never sent, so the header only goes out
        // for a session obtained some other way.
        if (p.session.isNotEmpty() && !p.session.startsWith(LOCAL_PREFIX))
            r.header("X-Hermes-Session-Id", p.session)
        // Stored so cancel can abort this streaming call.
        call = http.newCall(r.post(body.toRequestBody(json)).build())
        call!!.enqueue(object : Callback {

            /**
             * Lecture SSE : les lignes `data:` consécutives s'accumulent jusqu'à
             * la ligne vide qui termine l'événement.
             */
            override fun onResponse(call: Call, response: Response) {
                val sb = StringBuilder()
                try {
                    if (!response.isSuccessful) { if (gen == generation) l.onError("Erreur du serveur (${response.code})"); return }
                    response.body?.source()?.let { src ->
                        var seenDone = false
                        fun flush(block: String) {
                            val data = block.trim()
                            if (data.isEmpty()) return
                            if (data == "[DONE]") { seenDone = true; return }
                            runCatching {
                                val delta = JSONObject(data)
                                    .getJSONArray("choices").getJSONObject(0)
                                    .optJSONObject("delta")?.optString("content") ?: ""
                                if (delta.isNotEmpty()) { sb.append(delta); l.onDelta(delta) }
                            }
                        }
                        val pending = StringBuilder()
                        while (!seenDone && !src.exhausted()) {
                            val line = src.readUtf8Line() ?: break
                            // A newer send or cancel silences this stream, as in follow.
                            if (gen != generation) return
                            when {
                                line.startsWith("data:") -> {
                                    // Several data: lines in one event are joined with newlines,
                                    // as SSE requires; the leading space after "data:" is removed
                                    // by the trim in flush.
                                    if (pending.isNotEmpty()) pending.append('\n')
                                    pending.append(line.substring(5))
                                }
                                // A blank line ends an event; a blank line with nothing pending,
                                // once text has arrived, is taken as the end of the reply.
                                line.isEmpty() -> if (pending.isNotEmpty()) {
                                    flush(pending.toString()); pending.setLength(0)
                                } else if (sb.isNotEmpty()) {
                                    // ligne vide sans event en attente = fin logique
                                    seenDone = true
                                }
                            }
                        }
                        // When the stream closes without an end, a pending last event is flushed;
                        // the reply is reported once, whichever way it ended.
                        if (!seenDone && pending.isNotEmpty()) flush(pending.toString())
                        l.onDone(sb.toString(), p.session)
                    }
                } catch (e: IOException) {
                    // A cut mid-stream still delivers the partial text as done; an error is only
                    // raised when nothing arrived. Nothing is reported after a newer send or cancel.
                    if (gen != generation) return
                    if (sb.isNotEmpty()) l.onDone(sb.toString(), p.session)
                    else l.onError("Coupure du réseau : ça repartira dans l'écran")
                } finally { response.close() }
            }
            override fun onFailure(call: Call, e: IOException) { if (gen == generation) l.onError("Coupure du réseau : ça repartira dans l'écran") }
        })
    }

    companion object {
        /** Préfixe d'id de session local : jamais envoyé au serveur en en-tête de session. */
        const val LOCAL_PREFIX = "api-s"
        /**
         * The UUID without dashes is 32 hex characters; 15 are kept, so ids are LOCAL_PREFIX plus
         * 15 characters, 20 in total.
         */
        fun newSession(): String =
            LOCAL_PREFIX + UUID.randomUUID().toString().replace("-", "").take(15)
    }
}
