package com.ixrozo.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.window.OnBackInvokedDispatcher
import android.app.Activity

import androidx.webkit.WebViewAssetLoader

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import okio.BufferedSink

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var prefs: Prefs
    private var pendingUpdate: Updater.Info? = null
    private var resumeAfterPerm = false
    private var installerOpened = false
    private var permAsked = false
    private var permHelpShown = false
    private val PERM_NAMES = mapOf(
        Manifest.permission.RECORD_AUDIO to "Micro",
        Manifest.permission.POST_NOTIFICATIONS to "Notifications",
        Manifest.permission.READ_CALENDAR to "Agenda",
        Manifest.permission.WRITE_CALENDAR to "Agenda",
        Manifest.permission.READ_CONTACTS to "Contacts",
        Manifest.permission.CALL_PHONE to "Téléphone",
        Manifest.permission.SEND_SMS to "SMS",
        Manifest.permission.BLUETOOTH_CONNECT to "Appareils à proximité"
    )

    private val perms = arrayOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.SEND_SMS,
        Manifest.permission.BLUETOOTH_CONNECT
    )

    private val REQ_IMPORT = 41

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Retour (Android 13+) : on ferme d'abord ce qui est ouvert dans la page (fiche, menu,
        // chat) ; à la racine, l'appli passe en arrière-plan.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { goBack() }
        }

        // On sert l'interface depuis les assets via le domaine https d'appassets.
        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        web = WebView(this).apply {
            setBackgroundColor(0xFF06091C.toInt())
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
            }
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView, request: WebResourceRequest
                ): WebResourceResponse? = assets.shouldInterceptRequest(request.url)

                override fun shouldOverrideUrlLoading(
                    view: WebView, request: WebResourceRequest
                ): Boolean {
                    // Les liens http s'ouvrent dans la visionneuse de l'appli ; les autres
                    // (mailto, tel…) ouvrent une appli externe.
                    val url = request.url.toString()
                    if (url.startsWith("http")) ViewerActivity.open(this@MainActivity, url)
                    else runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                    return true
                }
            }
            addJavascriptInterface(Bridge(), "Ixrozo")
        }
        val root = FrameLayout(this).apply {
            setBackgroundColor(0xFF06091C.toInt())
            addView(web)
        }
        setContentView(root)
        // Le clavier (IME) remonte la zone : le composeur reste visible au lieu d'être masqué.
        root.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            val ime = insets.getInsets(WindowInsets.Type.ime())
            v.setPadding(0, bars.top, 0, maxOf(bars.bottom, ime.bottom))
            WindowInsets.CONSUMED
        }
        web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html")

        handle(intent)

        // Les événements du service vocal sont relayés à la page.
        VoiceService.ui = { type, data ->
            js("onEvent(${JSONObject.quote(type)},$data)")
        }

        // Démarre l'agent vocal si un profil est lié et que le micro est autorisé.
        if (prefs.current() != null && hasPerm(Manifest.permission.RECORD_AUDIO)) {
            VoiceService.start(this)
        }
    }

    // Intent reçu alors que l'appli est déjà ouverte : même traitement qu'au lancement.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        val uri = intent?.data
        if (uri != null) {
            val p = Profile.fromLink(uri.toString())
            if (p == null) { js("toast('Lien de liaison invalide')"); return }
            prefs.addOrReplace(p)
            val shown = JSONObject.quote(p.name.replace("'", "")).let { it.substring(1, it.length - 1) }
            js("refresh(); toast('Relié à « $shown »')")
            askAll()
        } else if (intent?.getBooleanExtra("chat", false) == true) {
            // Intent avec l'extra « chat » : on ouvre directement le chat.
            js("openChat()")
        }
    }

    override fun onResume() {
        super.onResume()
        // Signale au service que l'UI est visible.
        VoiceService.setUiVisible(true)
        // Feuille ouverte : on la réaffiche à jour.
        js("if(\$('sheet').classList.contains('on'))sheet(true)")
        // Retour au premier plan : on prévient le service et on enlève la notif « voiture ».
        VoiceService.instance?.uiShown()
        VoiceService.instance?.clearCarNotif()
        js("refresh()")
        // La permission « installer des applis » vient d'être accordée : on enchaîne la mise à
        // jour toute seule, sans qu'on ait à retoucher le bouton.
        if (resumeAfterPerm && packageManager.canRequestPackageInstalls()) {
            resumeAfterPerm = false
            startUpdate()
            return
        }
        // On revient de l'installeur sans que l'appli ait été remplacée : la mise à jour n'a
        // pas eu lieu, on le dit.
        if (installerOpened) {
            installerOpened = false
            updating = false
            js("onEvent('updstate',{text:" + JSONObject.quote(
                "Mise à jour pas faite. $SAMSUNG_TIP" +
                "Touche Réessayer ; si Play Protect s’affiche : « Plus de détails » puis « Installer sans analyser »"
            ) + "})")
            return
        }
        // Vérification auto (au plus une fois toutes les 6 h), si on ne réinstalle pas déjà.
        if (!updating) autoCheckUpdate()
    }

    private fun autoCheckUpdate() {
        val sp = getSharedPreferences("ixrozo", MODE_PRIVATE)
        val last = sp.getLong("updCheck", 0L)
        if (System.currentTimeMillis() - last < 6 * 3600_000L) {
            pendingUpdate?.let { showUpdate(it) }   // déjà vérifié récemment : on ré-affiche
            return
        }
        sp.edit().putLong("updCheck", System.currentTimeMillis()).apply()
        checkUpdate(silent = true)
    }

    private fun checkUpdate(silent: Boolean) {
        Thread {
            val res = runCatching { Updater.check(this) }
            runOnUiThread {
                res.onSuccess { info ->
                    if (info != null) { pendingUpdate = info; showUpdate(info) }
                    else if (!silent)
                        js("toast('Ixrozo est à jour (version ${Updater.currentName(this)})')")
                }.onFailure {
                    if (!silent) js("toast('Vérification impossible : pas d’internet ?')")
                }
            }
        }.start()
    }

    private fun showUpdate(i: Updater.Info) {
        js("onEvent('update'," + JSONObject()
            .put("name", i.name).put("notes", i.notes).put("size", i.size) + ")")
    }

    private fun startUpdate() {
        val info = pendingUpdate ?: return
        if (updating) return
        // L'autorisation Android d'installer d'abord (écran système normal).
        if (!packageManager.canRequestPackageInstalls()) {
            js("toast('Autorise Ixrozo à installer ses mises à jour (une seule fois), puis reviens dans l’appli', 8000)")
            resumeAfterPerm = true
            web.postDelayed({
                runCatching {
                    startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")))
                }
            }, 2500)
            return
        }
        updating = true
        Thread {
            runCatching {
                val apk = Updater.download(this, info) { p ->
                    js("onEvent('updprog',{p:$p})")
                }
                js("onEvent('updstate',{text:" + JSONObject.quote(
                    "Installation… $SAMSUNG_TIP") + "})")
                runOnUiThread {
                    // Installeur classique d'abord.
                    runCatching { Updater.installClassic(this, apk); installerOpened = true }
                        .onFailure {
                            // Échec de l'installeur classique : on passe par Updater.install.
                            Thread {
                                runCatching { Updater.install(this, apk) }
                                    .onFailure { updating = false }
                            }.start()
                        }
                }
            }.onFailure { updating = false; js("onEvent('updstate',{text:" + JSONObject.quote(
                "Mise à jour impossible : ${it.message ?: "erreur"}") + "})") }
        }.start()
    }

    override fun onPause() { VoiceService.setUiVisible(false); super.onPause() }

    @Suppress("DEPRECATION")
    override fun onBackPressed() = goBack()

    private fun goBack() {
        // Geste retour : on ferme d'abord la fiche, le menu ou le chat ouvert, et on ne met
        // l'appli en arrière-plan que si la page est à sa racine.
        web.evaluateJavascript(
            "(function(){var s=document.getElementById('sheet');if(s.classList.contains('on')){s.classList.remove('on');return 1}if(document.getElementById('drawer').classList.contains('on')){drawer(false);return 1}var c=document.getElementById('chat');if(c.classList.contains('on')){closeChat();return 1}return 0})()"
        ) { if (it != "1") moveTaskToBack(true) }
    }

    override fun onDestroy() {
        VoiceService.ui = null   // fermeture de l'UI (pas du service)
        super.onDestroy()
    }

    private fun js(code: String) {   // l'appel arrive parfois depuis un thread de fond
        runOnUiThread { if (::web.isInitialized) web.evaluateJavascript("try{$code}catch(e){}", null) }
    }

    private fun hasPerm(p: String): Boolean =
        checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    private fun askAll() {
        val missing = perms.filter { !hasPerm(it) }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        else extraPerms()
    }

    // Aide pour les autorisations à accorder à la main dans la fiche de l'appli (SMS
    // restreint, autorisations manquantes) : les étapes + le bouton des Réglages.
    private fun permHelp(): Boolean {
        val smsOk = hasPerm(Manifest.permission.SEND_SMS)
        val missing = PERM_NAMES
            .filterKeys { it != Manifest.permission.SEND_SMS && !hasPerm(it) }
            .values.distinct()
        if (permHelpShown || !(!smsOk || (permAsked && missing.isNotEmpty()))) return false
        permHelpShown = true
        val msg = StringBuilder()
        if (!smsOk) msg.append(
            "Android bloque les SMS pour les applis installées hors Play Store. " +
            "Dans la fiche de Ixrozo :\n\n" +
            "1. Autorisations → SMS → Autoriser : Android répond « Paramètre restreint », " +
            "touche OK.\n" +
            "2. Reviens sur la fiche, touche les 3 points en haut à droite → " +
            "« Autoriser les paramètres restreints ».\n" +
            "3. Autorisations → SMS → Autoriser.\n\n" +
            "Sur Samsung, si les 3 points n'apparaissent pas, coupe d'abord « Blocage " +
            "automatique ».")
        if (missing.isNotEmpty())
            msg.append(if (!smsOk) "\n\n" else "")
               .append("À autoriser dans Autorisations : ").append(missing.joinToString(", ")).append(".")
        AlertDialog.Builder(this)
            .setTitle(if (!smsOk) "Autoriser les SMS" else "Autorisations manquantes")
            .setMessage(msg)
            .setPositiveButton("Réglages") { _, _ ->
                runCatching {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")))
                }
            }
            .setNegativeButton("Plus tard") { _, _ -> extraPerms() }
            .show()
        return true
    }

    private fun extraPerms() {
        if (permHelp()) return
        // Afficher par-dessus : pour que l'agent ouvre l'agenda, Maps, etc.
        if (!Settings.canDrawOverlays(this)) {
            js("toast('Autorise « Afficher par-dessus les autres applis » pour que Ixrozo ouvre l’agenda, Maps, etc. tout seul')")
            runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")))
            }
            return
        }
        // Demande l'exemption d'optimisation batterie.
        val pm = getSystemService(PowerManager::class.java)
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            @SuppressLint("BatteryLife")
            val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName"))
            runCatching { startActivity(i) }
        }
        if (prefs.current() != null) VoiceService.start(this)
        js("refresh()")
    }

    // Fait taire l'agent avant de changer de conversation ou d'en supprimer une.
    private fun stopCurrent() { runOnUiThread { VoiceService.instance?.hush() } }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_IMPORT || resultCode != RESULT_OK || data == null) return
        val uris = mutableListOf<Uri>()
        data.clipData?.let { cd -> for (i in 0 until cd.itemCount) uris.add(cd.getItemAt(i).uri) }
            ?: data.data?.let { uris.add(it) }
        val p = prefs.current() ?: return
        val folder = prefs.folder(p)
        Thread { for (u in uris) upload(p, folder, u) }.start()
    }

    // Téléversement en flux (PUT vers /depot), avec la taille déclarée en Content-Length.
    // La progression remonte à la web app par l'événement "upload".
    private fun upload(p: Profile, folder: String, uri: Uri) {
        var size = -1L
        var name = "fichier"
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (i >= 0) c.getString(i)?.let { name = it }
                val s = c.getColumnIndex(OpenableColumns.SIZE)
                if (s >= 0) size = c.getLong(s)
            }
        }
        val safe = name.replace(Regex("[/\\\\:*?\"<>|]"), "_")
        val id = System.nanoTime().toString()
        js("onEvent('upload'," + JSONObject().put("id", id).put("name", safe).put("p", 0) + ")")

        val result = runCatching {
            val body = object : RequestBody() {
                override fun contentType() =
                    (contentResolver.getType(uri) ?: "application/octet-stream").toMediaTypeOrNull()
                override fun contentLength() = size
                override fun writeTo(sink: BufferedSink) {
                    contentResolver.openInputStream(uri)!!.use { input ->
                        val buf = ByteArray(65536)
                        var done = 0L
                        var lastPct = -1
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            sink.write(buf, 0, n)
                            done += n
                            val pct = if (size > 0) (done * 100 / size).toInt() else 0
                            if (pct != lastPct && pct % 5 == 0) {
                                js("onEvent('upload',{id:'$id',p:$pct})")
                                lastPct = pct
                            }
                        }
                    }
                }
            }
            val req = Request.Builder()
                .url(p.url.trimEnd('/') + "/depot/" + Uri.encode(folder) + "/" + Uri.encode(safe))
                .header("Authorization", "Bearer ${p.key}")
                .put(body)
                .build()
            val client = OkHttpClient.Builder()
                .writeTimeout(10, TimeUnit.MINUTES)
                .build()
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful)
                    throw Exception(if (r.code == 413) "fichier trop lourd (200 Mo max)" else "le serveur répond ${r.code}")
            }
        }
        val fin = JSONObject().put("id", id).put("name", safe)
            .put("path", "chat phone/$folder/$safe").put("size", size)
        result.onSuccess {
            js("onEvent('upload'," + fin.put("p", 100).put("ok", true) + ")")
        }.onFailure {
            js("onEvent('upload'," + fin.put("ok", false)
                .put("err", it.message ?: "erreur") + ")")
        }
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<String>, res: IntArray) {
        super.onRequestPermissionsResult(code, perms, res)
        extraPerms()
    }

    inner class Bridge {
        // État complet, en un seul appel : profils, profil actif, état de l'agent, préférences.
        @JavascriptInterface
        fun info(): String {
            val arr = JSONArray()
            for (p in prefs.profiles) arr.put(JSONObject().put("name", p.name).put("url", p.url))
            return JSONObject()
                .put("profiles", arr)
                .put("active", prefs.active)
                .put("service", VoiceService.instance?.snapshot()
                    ?: JSONObject().put("state", "off").put("wake", prefs.wakeEnabled))
                .put("speakAlways", prefs.speakAlways)
                .put("deepSearch", prefs.deepSearch)
                .put("bargeIn", prefs.bargeIn)
                .put("btMic", prefs.btMic)
                .put("voiceWake", prefs.voiceWake)
                .put("rate", prefs.speechRate)
                // L'import (PC → téléphone) ne sert que pour l'agent : on masque le bouton
                // quand le profil ne pointe pas sur /ixrozo-app.
                .put("canImport", prefs.current()?.url?.contains("/ixrozo-app") == true)
                .put("perms", JSONObject().apply {
                    perms.forEach { put(it.substringAfterLast('.'), hasPerm(it)) }
                    put("OVERLAY", Settings.canDrawOverlays(this@MainActivity))
                }).toString()
        }
        // Historique de la conversation courante.
        @JavascriptInterface
        fun history(): String =
            prefs.current()?.let { prefs.history(it).toString() } ?: "[]"
        // Message texte envoyé à l'agent comme si on l'avait dicté.
        @JavascriptInterface
        fun send(text: String) {
            if (text.isBlank()) return
            val svc = VoiceService.instance
            if (svc != null) svc.sendText(text.trim(), false)
            else VoiceService.start(this@MainActivity, "send", text.trim())
        }
        // Bouton « parler » : le service écoute, transcrit, interroge l'agent, parle.
        @JavascriptInterface
        fun talk() = runOnUiThread {
            if (!hasPerm(Manifest.permission.RECORD_AUDIO)) { askAll(); return@runOnUiThread }
            val svc = VoiceService.instance
            if (svc != null) svc.listen()
            else VoiceService.start(this@MainActivity, "talk")
        }
        // Coupe la parole / le rappel en cours (tap sur la bulle).
        @JavascriptInterface
        fun hush() = runOnUiThread { VoiceService.instance?.hush() }
        // Active/désactive l'agent vocal (la vigilance continue du service).
        @JavascriptInterface
        fun setWake(on: Boolean) = runOnUiThread {
            prefs.wakeEnabled = on
            // Service déjà lancé : on l'interrompt ; sinon on le démarre.
            val svc = VoiceService.instance
            if (svc != null) svc.hush() else VoiceService.start(this@MainActivity)
        }
        @JavascriptInterface
        fun setSpeakAlways(on: Boolean) { prefs.speakAlways = on }
        @JavascriptInterface
        fun setDeepSearch(on: Boolean) { prefs.deepSearch = on }
        // Interruption de la voix de Ixrozo par la voix (barge-in).
        @JavascriptInterface
        fun setBargeIn(on: Boolean) { prefs.bargeIn = on }
        @JavascriptInterface
        fun setBtMic(on: Boolean) { prefs.btMic = on }
        // Prise d'un échantillon de la voix de l'utilisateur (empreinte).
        @JavascriptInterface
        fun voiceTake(first: Boolean) { VoiceService.instance?.voiceTake(first) }
        // Enrôlement de la voix de l'utilisateur.
        @JavascriptInterface
        fun voiceEnroll(fromServer: Boolean) {
            VoiceService.instance?.voiceEnroll(fromServer)
        }
        @JavascriptInterface
        fun hasVoiceModel(): Boolean = VoiceService.instance?.hasVoiceModel() == true
        // Déclenchement par la voix : transmis au service s'il tourne, sinon enregistré.
        @JavascriptInterface
        fun setVoiceWake(on: Boolean) {
            val svc = VoiceService.instance
            if (svc != null) svc.setVoiceWake(on) else prefs.voiceWake = on
        }
        @JavascriptInterface
        fun proactif(op: String) { VoiceService.instance?.proactif(if (op.isEmpty()) null else JSONObject(op)) }
        // Envoi du rapport de diagnostic par le service.
        @JavascriptInterface
        fun sendDiagnostic() { VoiceService.instance?.sendDiagnostic() }
        // Réponse à la confirmation vocale d'une action sensible (tap sur la bulle).
        @JavascriptInterface
        fun confirm(yes: Boolean) { VoiceService.instance?.resolvePending(yes) }
        // Mémoire de l'agent : chargement et modifications faits par le service.
        @JavascriptInterface
        fun memoryChange(op: String) { VoiceService.instance?.memoryChange(JSONObject(op)) }
        @JavascriptInterface
        fun memoryLoad() { VoiceService.instance?.memoryLoad() }
        @JavascriptInterface
        fun hasMemory(): Boolean =
            prefs.current()?.url?.contains("/ixrozo-app") == true
        @JavascriptInterface
        fun useProfile(i: Int) { prefs.active = i; runOnUiThread {
            VoiceService.instance?.hush(); js("refresh()") } }
        @JavascriptInterface
        fun pair(link: String): Boolean {
            val p = Profile.fromLink(link) ?: return false
            prefs.addOrReplace(p)
            runOnUiThread { askAll() }
            return true
        }
        @JavascriptInterface
        fun removeProfile(i: Int) { prefs.remove(i)
            runOnUiThread { VoiceService.instance?.hush() } }
        @JavascriptInterface
        fun newChat() { prefs.current()?.let { stopCurrent(); prefs.newConv(it) } }
        @JavascriptInterface
        fun convs(): String {
            val p = prefs.current() ?: return "{\"list\":[]}"
            return JSONObject()
                .put("list", prefs.convs(p))
                .put("active", prefs.conv(p).optString("id")).toString()
        }
        @JavascriptInterface
        fun openConv(id: String) { prefs.current()?.let { stopCurrent(); prefs.openConv(it, id) } }
        @JavascriptInterface
        fun renameConv(id: String, title: String) { prefs.current()?.let { p ->
            prefs.editConv(p, id) { it.put("title", title.trim().take(60).ifEmpty { "Conversation" }) }
        } }
        @JavascriptInterface
        fun deleteConv(id: String) { prefs.current()?.let { stopCurrent(); prefs.deleteConv(it, id) } }
        @JavascriptInterface
        fun setConvPersona(id: String, persona: String, skills: String) {
            prefs.current()?.let { p -> prefs.editConv(p, id) {
                it.put("persona", persona.trim().take(1500))
                  .put("skills", skills.trim().take(600))
            } }
        }
        @JavascriptInterface
        fun showMemory() = runOnUiThread {
            val p = prefs.current() ?: return@runOnUiThread
            if (!p.url.contains("/ixrozo-app")) {
                js("toast('Mémoire par conversation : avec l’agent Ixrozo')"); return@runOnUiThread
            }
            val base = p.url.trimEnd('/')
            ViewerActivity.open(this@MainActivity,
                "$base/fichier/chat%20phone/${Uri.encode(prefs.folder(p))}/memoire.md")
        }
        @JavascriptInterface
        fun importFile() = runOnUiThread {
            runCatching {
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQ_IMPORT)
            }
        }
        // Bouton « Autoriser » des paramètres → le vrai écran Android.
        @JavascriptInterface
        fun askPermissions() = runOnUiThread { permAsked = true; permHelpShown = false; askAll() }
        // Vitesse de parole : appliquée au service s'il tourne, sinon enregistrée.
        @JavascriptInterface
        fun setRate(v: Double) = runOnUiThread {
            val svc = VoiceService.instance
            if (svc != null) svc.setRate(v.toFloat()) else prefs.speechRate = v.toFloat()
        }
        @JavascriptInterface
        fun voices(): String = VoiceService.instance?.voiceList()?.toString() ?: "[]"
        @JavascriptInterface
        fun setVoice(code: String) = runOnUiThread {
            prefs.voice = code
            VoiceService.instance?.setVoice(code)
        }
        @JavascriptInterface
        fun journal(): String = VoiceService.instance?.journalList()?.toString() ?: "[]"
        // Transcriptions brutes entendues par le micro.
        @JavascriptInterface
        fun heard(): String = VoiceService.instance?.heardList()?.toString() ?: "[]"
        // Test de la voix par le service, s'il tourne.
        @JavascriptInterface
        fun testVoice() = runOnUiThread {
            VoiceService.instance?.testVoice()
                ?: js("toast('Le service vocal ne tourne pas : active le micro dans les autorisations')")
        }

        @JavascriptInterface
        fun version(): String = Updater.currentName(this@MainActivity)

        @JavascriptInterface
        fun checkUpdate() = runOnUiThread { checkUpdate(silent = false) }

        @JavascriptInterface
        fun installUpdate() = runOnUiThread { startUpdate() }
    }

    companion object {
        /** Téléchargement/installation de mise à jour en cours (évite les doubles lancements). */
        @Volatile var updating = false
        val SAMSUNG_TIP = if (android.os.Build.MANUFACTURER.equals("samsung", true))
            "Samsung : désactive d’abord « Blocage automatique » (Paramètres → Sécurité et " +
            "confidentialité → Blocage automatique). " else ""

        /** Événement UI, depuis le service. */
        fun event(type: String, text: String) {
            VoiceService.ui?.invoke(type, JSONObject().put("text", text))
        }
    }
}
