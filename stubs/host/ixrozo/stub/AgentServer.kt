// Stand-in for the outside LLM agent server that the Ixrozo app pairs with.
/*
 * Run on this machine by the start harness and the tests: HTTPS on localhost with a self-signed
 * certificate made at the first start, and the JVM's trust store pointed at it so OkHttp trusts
 * it. Every answer is computed from the request: a run repeats the user's text and adds a tool, a
 * ```telephone or ```carte block, or an approval when the text asks for one. Files live in
 * [store]; updates are the files "maj/<version>.apk" found there.
 */
package ixrozo.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class AgentServer private constructor(val store: File) {
    val key: String = UUID.randomUUID().toString().replace("-", "")
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val http = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
    val port: Int get() = http.address.port
    val url get() = "https://localhost:$port/ixrozo-app"
    /** Même serveur, mais sans /v1/runs : l'appli retombe sur /v1/chat/completions. */
    val chatOnlyUrl get() = "https://localhost:$port/chat-seul"

    private val runs = ConcurrentHashMap<String, Run>()
    private val byKey = HashMap<String, String>()   // Idempotency-Key → run_id
    private val consignes = CopyOnWriteArrayList<String>()
    private val messages = CopyOnWriteArrayList<JSONObject>()

    fun link(name: String = "Stub", base: String = url) = "ixrozo://pair?u=${enc(base)}&k=$key&n=${enc(name)}"

    fun stop() { http.stop(0); pool.shutdownNow() }

    /** Une run : ses événements (rejoués à chaque lecteur), son état pour le polling. */
    private class Run(val id: String, val input: String) {
        val events = CopyOnWriteArrayList<JSONObject>()
        val steers = ArrayList<String>()
        val said = StringBuilder()
        @Volatile var status = "running"
        @Volatile var choice: String? = null
        @Volatile var approval: JSONObject? = null
        val over get() = status in END
        fun emit(event: String, o: JSONObject = JSONObject()) { events += o.put("event", event) }
        @Synchronized fun say(d: String) { if (!over) { said.append(d); emit("message.delta", JSONObject().put("delta", d)) } }
        @Synchronized fun end(st: String, o: JSONObject = JSONObject()): Boolean {
            if (over) return false
            status = st; approval = null; emit("run.$st", o.put("output", said.toString())); return true
        }
    }

    private fun work(r: Run) {
        val low = r.input.lowercase()
        if ("cherche" in low) {
            r.emit("tool.started", JSONObject().put("tool", "recherche_web"))
            val t0 = System.nanoTime(); Thread.sleep(300)
            r.emit("tool.completed", JSONObject().put("tool", "recherche_web")
                .put("duration", (System.nanoTime() - t0) / 1e9).put("error", false))
        }
        var text = reply(r.input)
        if ("supprime" in low || "approbation" in low) {
            val ask = JSONObject().put("command", "Supprimer : ${r.input.trim()}").put("request_id", "ap-" + r.id.takeLast(8))
            synchronized(r) {
                if (r.over) return
                r.approval = ask; r.status = "waiting_for_approval"
                r.emit("approval.request", JSONObject(ask.toString()).put("description", "Action sur le serveur : ${r.input.trim()}"))
            }
            while (r.choice == null) { if (r.over) return; Thread.sleep(50) }
            synchronized(r) { if (r.over) return; r.approval = null; r.status = "running" }
            text = if (r.choice == "deny") "Refusé : je n'ai rien fait pour « ${r.input.trim()} »."
            else "Approuvé : c'est fait pour « ${r.input.trim()} »."
        }
        for (piece in text.chunked(24)) { if (r.over) return; r.say(piece); Thread.sleep(80) }
        synchronized(r) {   // les consignes arrivées pendant la run s'ajoutent à la réponse
            r.steers.forEach { r.say("\n(Consigne prise en compte : $it)") }
            val inTok = (r.input.length + 3) / 4; val outTok = (r.said.length + 3) / 4
            r.end("completed", JSONObject().put("usage", JSONObject().put("input_tokens", inTok)
                .put("output_tokens", outTok).put("total_tokens", inTok + outTok)))
        }
    }

    /** Réponse calculée du texte : écho, plus un bloc téléphone et/ou carte si le texte en demande. */
    private fun reply(input: String): String {
        val t = input.trim(); val low = t.lowercase()
        val sb = StringBuilder("Tu as dit : « $t ».")
        val acts = ArrayList<JSONObject>()
        fun who(o: JSONObject, s: String) = s.trim().let { o.put(if (it.matches(Regex("[+\\d ]+"))) "numero" else "contact", it) }
        Regex("""\bappelle\s+(?:le\s+)?([^,.:;!?]+)""", RegexOption.IGNORE_CASE).find(t)?.let {
            acts += who(JSONObject().put("action", "appeler"), it.groupValues[1])
        }
        if ("sms" in low || "texto" in low) {
            val to = Regex("""\bà\s+([^,.:;!?]+)""", RegexOption.IGNORE_CASE).find(t)?.groupValues?.get(1) ?: ""
            acts += who(JSONObject().put("action", "sms"), to).put("texte", t.substringAfter(':', t).trim())
        }
        // « ajoute à l'agenda TITRE le QUAND », « rappelle-moi TITRE le QUAND », « agenda du QUAND »
        Regex("""(ajoute à l'agenda|rappelle-moi|agenda du)\s+(?:(.+?)\s+le\s+)?(\S+)\s*$""", RegexOption.IGNORE_CASE).find(t)?.let {
            val (what, title, day) = it.destructured
            acts += when (what.lowercase()) {
                "agenda du" -> JSONObject().put("action", "agenda_lire").put("debut", day)
                "rappelle-moi" -> JSONObject().put("action", "rappel").put("titre", title).put("quand", day)
                else -> JSONObject().put("action", "agenda_ajouter").put("titre", title).put("debut", day)
            }
        }
        if ("réveil" in low) {
            val h = Regex("""(\d{1,2})\s*h\s*(\d{2})?""").find(low)
            acts += JSONObject().put("action", "alarme").put("heure", h?.groupValues?.get(1)?.toInt() ?: 7)
                .put("minute", h?.groupValues?.get(2)?.toIntOrNull() ?: 0).put("libelle", "Réveil")
        }
        if (acts.isNotEmpty()) sb.append("\n```telephone\n").append(if (acts.size == 1) acts[0] else JSONArray(acts)).append("\n```")
        if ("carte" in low) sb.append("\n```carte\n")
            .append(JSONObject().put("titre", t.take(40).trim()).put("texte", "Tu as demandé : $t")).append("\n```")
        return sb.toString()
    }

    private fun route(ex: HttpExchange) {
        val raw = ex.requestURI.rawPath
        if (raw == "/modele.zip") return send(ex, 200, modelZip(), "application/zip")
        val base = listOf("/ixrozo-app", "/chat-seul").firstOrNull { raw.startsWith("$it/") } ?: return say(ex, 404, "inconnu")
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") return say(ex, 401, "clé refusée")
        val s = raw.removePrefix("$base/").split('/').map { URLDecoder.decode(it, "UTF-8") }
        val m = ex.requestMethod
        when {
            s == listOf("v1", "runs") && m == "POST" ->
                if (base == "/chat-seul") say(ex, 404, "pas de /v1/runs ici") else launch(ex)
            s.size in 3..4 && s[0] == "v1" && s[1] == "runs" -> runOp(ex, runs[s[2]] ?: return say(ex, 404, "run inconnue"), s.getOrNull(3))
            s == listOf("v1", "chat", "completions") && m == "POST" -> chat(ex)
            s[0] == "depot" && s.size == 3 && (m == "PUT" || m == "POST") -> {
                val f = file("chat phone/${s[1]}/${s[2]}") ?: return say(ex, 400, "chemin refusé")
                f.parentFile.mkdirs(); ex.requestBody.use { i -> f.outputStream().use { i.copyTo(it) } }
                json(ex, JSONObject().put("path", "chat phone/${s[1]}/${s[2]}").put("size", f.length()))
            }
            s[0] == "fichier" && m == "GET" -> {
                val f = file(s.drop(1).joinToString("/"))?.takeIf { it.isFile } ?: return say(ex, 404, "fichier absent")
                send(ex, 200, f.readBytes(), if (f.extension in setOf("md", "txt")) "text/plain; charset=utf-8"
                    else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream")
            }
            s == listOf("prises") -> json(ex, JSONArray(File(store, "chat phone/_mot_appel").list()?.sorted() ?: emptyList<String>()))
            s == listOf("voix") && m == "POST" -> voix(ex)
            s == listOf("proactif") -> proactif(ex, m)
            s[0] == "maj" && s.size <= 2 -> {
                val apk = File(store, "maj").listFiles { f -> f.name.endsWith(".apk") }?.maxWithOrNull(byVersion)
                    ?: return say(ex, 404, "aucune mise à jour")
                if (s.size == 2) send(ex, 200, apk.readBytes(), "application/vnd.android.package-archive")
                else json(ex, JSONObject().put("name", apk.name.removeSuffix(".apk"))
                    .put("notes", File(apk.path.removeSuffix(".apk") + ".txt").takeIf { it.isFile }?.readText()?.trim() ?: "")
                    .put("size", apk.length()))
            }
            else -> say(ex, 404, "inconnu")
        }
    }

    private fun launch(ex: HttpExchange) {
        val input = body(ex).optString("input")
        if (input.isBlank()) return say(ex, 400, "input vide")
        val idem = ex.requestHeaders.getFirst("Idempotency-Key")
        val r = synchronized(byKey) {
            idem?.let { byKey[it] }?.let { runs[it] } ?: Run("run_" + UUID.randomUUID().toString().replace("-", ""), input).also {
                runs[it.id] = it; idem?.let { k -> byKey[k] = it.id }; pool.execute { work(it) }
            }
        }
        json(ex, JSONObject().put("run_id", r.id).put("status", r.status))
    }

    private fun runOp(ex: HttpExchange, r: Run, op: String?) {
        when (op) {
            null -> json(ex, JSONObject().put("run_id", r.id).put("status", r.status).put("output", synchronized(r) { r.said.toString() })
                .apply { r.approval?.let { put("approval", it) } })
            "events" -> sse(ex) { w ->
                var i = 0; var quiet = 0
                while (true) {
                    val e = r.events.getOrNull(i)
                    if (e == null) { Thread.sleep(50); if (++quiet % 100 == 0) w(": attente\n\n"); continue }
                    w("data: $e\n\n"); i++
                    if (e.optString("event").removePrefix("run.") in END) break
                }
            }
            "steer" -> synchronized(r) {
                if (r.over) say(ex, 409, "run terminée") else { r.steers += body(ex).optString("text"); json(ex, JSONObject().put("ok", true)) }
            }
            "approval" -> {
                val b = body(ex); val ask = r.approval
                if (ask == null || b.optString("request_id", ask.optString("request_id")) != ask.optString("request_id"))
                    return say(ex, 409, "aucune approbation en attente")
                r.choice = b.optString("choice", "deny"); json(ex, JSONObject().put("ok", true))
            }
            "stop" -> { r.end("cancelled"); json(ex, JSONObject().put("status", r.status)) }
            else -> say(ex, 404, "inconnu")
        }
    }

    private fun chat(ex: HttpExchange) {
        val msgs = body(ex).optJSONArray("messages") ?: JSONArray()
        // Only the last user message shapes the answer; a real chat-completions endpoint passes
        // every message to the model.
        val input = (msgs.length() - 1 downTo 0).map { msgs.getJSONObject(it) }
            .firstOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
        ex.responseHeaders.set("X-Hermes-Session-Id",
            ex.requestHeaders.getFirst("X-Hermes-Session-Id") ?: "stub-" + UUID.randomUUID().toString().take(8))
        sse(ex) { w ->
            for (piece in reply(input).chunked(24)) {
                // Unlike the usual chat-completions stream chunks, each one here carries only
                // choices with index and delta, with no id, model or finish_reason.
                w("data: " + JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0)
                    .put("delta", JSONObject().put("content", piece)))) + "\n\n")
                Thread.sleep(50)
            }
            w("data: [DONE]\n\n")
        }
    }

    /** Un son dont la durée croît avec le texte (et la hauteur dépend de la voix) : WAV 16 kHz mono 16 bits. */
    private fun voix(ex: HttpExchange) {
        val b = body(ex); val t = b.optString("texte").trim()
        if (t.isEmpty()) return say(ex, 400, "texte vide")
        val n = (16000 * (0.3 + 0.06 * t.length)).toInt(); val f = 180.0 + Math.floorMod(b.optString("voix").hashCode(), 120)
        val w = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        w.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(16000).putInt(32000).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) w.putShort((sin(2 * Math.PI * f * i / 16000) * 8000).toInt().toShort())
        send(ex, 200, w.array(), "audio/wav")
    }

    /** Consignes durables et messages de l'agent ; POST applique une opération puis répond comme GET. */
    private fun proactif(ex: HttpExchange, m: String) {
        var depuis = 0L
        if (m == "POST") {
            val op = body(ex)
            op.optString("ajout").takeIf { it.isNotBlank() }?.let { consignes.addIfAbsent(it.trim()) }
            op.optString("retrait").takeIf { it.isNotBlank() }?.let { consignes.remove(it.trim()) }
            op.optString("message").takeIf { it.isNotBlank() }?.let {
                messages += JSONObject().put("t", System.currentTimeMillis()).put("texte", it).put("niveau", op.optString("niveau", "info"))
            }
        } else depuis = ex.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("depuis=") }?.substringAfter('=')?.toLongOrNull() ?: 0
        json(ex, JSONObject().put("consignes", JSONArray(consignes))
            .put("messages", JSONArray(messages.filter { it.getLong("t") > depuis })))
    }

    /**
     * Aucun paquet servi ne contient de petit modèle Vosk français : l'archive est faite ici, avec la
     * disposition et le fichier uuid que ModelStore vérifie. Elle ne sait pas reconnaître la parole.
     */
    private fun modelZip(): ByteArray = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z ->
            mapOf("uuid" to "fr-small-0.22\n".toByteArray(), "am/final.mdl" to kotlin.random.Random(22).nextBytes(200_000),
                "LISEZMOI.txt" to "Modèle factice du serveur de test : la reconnaissance réelle demande le vrai modèle.\n".toByteArray())
                .forEach { (n, d) -> z.putNextEntry(ZipEntry(n)); z.write(d); z.closeEntry() }
        }
    }.toByteArray()

    /** Chemin du dépôt, refusé s'il sort de [store]. */
    private fun file(path: String): File? = File(store, path).canonicalFile
        .takeIf { it.path.startsWith(store.canonicalPath + File.separator) }

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
    private fun json(ex: HttpExchange, o: Any) = send(ex, 200, o.toString().toByteArray(), "application/json; charset=utf-8")
    private fun say(ex: HttpExchange, code: Int, msg: String) =
        send(ex, code, JSONObject().put("error", msg).toString().toByteArray(), "application/json; charset=utf-8")
    private fun send(ex: HttpExchange, code: Int, data: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (data.isEmpty()) -1 else data.size.toLong())
        ex.responseBody.use { it.write(data) }
    }
    private fun sse(ex: HttpExchange, body: ((String) -> Unit) -> Unit) {
        ex.responseHeaders.set("Content-Type", "text/event-stream"); ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { o -> body { o.write(it.toByteArray()); o.flush() } }
    }

    companion object {
        private val END = setOf("completed", "failed", "cancelled")
        private const val PASS = "ixrozo-stub"
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        private fun ver(f: File) = f.name.removeSuffix(".apk").split('.').map { it.toIntOrNull() ?: 0 }
        private val byVersion = Comparator<File> { a, b ->
            val x = ver(a); val y = ver(b)
            (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
        }

        /**
         * Certificat auto-signé pour localhost, fait une fois par JVM (retrouvé par une propriété
         * système, commune à tous les chargeurs de classes) : les clients OkHttp déjà construits le
         * gardent. Le trust store de la JVM ne contient alors que lui.
         */
        private fun tls(): SSLContext {
            val ks = System.getProperty("ixrozo.stub.keystore")?.let(::File)?.takeIf { it.isFile } ?: run {
                val d = Files.createTempDirectory("ixrozo-tls").toFile()
                val f = File(d, "serveur.p12")
                val tool = File(System.getProperty("java.home"), "bin/keytool").takeIf { it.isFile }?.path ?: "keytool"
                val p = ProcessBuilder(tool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", f.path,
                    "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start()
                val log = p.inputStream.readBytes().decodeToString()
                check(p.waitFor() == 0) { "keytool : $log" }
                val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub", load(f).getCertificate("stub")) }
                File(d, "confiance.p12").outputStream().use { trust.store(it, PASS.toCharArray()) }
                System.setProperty("ixrozo.stub.keystore", f.path); f
            }
            System.setProperty("javax.net.ssl.trustStore", File(ks.parentFile, "confiance.p12").path)
            System.setProperty("javax.net.ssl.trustStorePassword", PASS)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(load(ks), PASS.toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }
        private fun load(f: File) = KeyStore.getInstance("PKCS12").apply { f.inputStream().use { load(it, PASS.toCharArray()) } }

        /** Démarre le serveur ; [dir] est son dépôt de fichiers (dossier temporaire si null). */
        fun start(dir: File? = null): AgentServer {
            val s = AgentServer((dir ?: Files.createTempDirectory("ixrozo-stub").toFile()).apply { mkdirs() })
            s.http.httpsConfigurator = HttpsConfigurator(tls())
            s.http.executor = s.pool
            s.http.createContext("/") { ex ->
                try { s.route(ex) } catch (e: Throwable) { runCatching { s.say(ex, 500, e.toString()) } } finally { ex.close() }
            }
            s.http.start()
            System.setProperty("ixrozo.model.url", "https://localhost:${s.port}/modele.zip")
            return s
        }
    }
}
