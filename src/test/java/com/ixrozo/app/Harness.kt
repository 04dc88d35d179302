package com.ixrozo.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import ixrozo.stub.AgentServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Ce que les tests partagent : le serveur d'agent de test et l'appli telle qu'elle s'assemble. */
object Harness {
    val server: AgentServer by lazy { AgentServer.start() }
    val app: Application get() = RuntimeEnvironment.getApplication()
    val events = ArrayList<Pair<String, JSONObject>>()

    /** Fait tourner le fil principal jusqu'à ce que [ok] soit vrai (10 s au plus). */
    fun until(what: String = "condition", ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "attendu : $what" }
            Thread.sleep(20)
        }
    }

    fun event(type: String): JSONObject? = synchronized(events) { events.lastOrNull { it.first == type }?.second }

    /** MainActivity ouverte par un lien de liaison vers le serveur de test, micro permis. */
    fun open(base: String = server.url): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // FileProvider garde les dossiers du premier test ; chaque test a les siens
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val c = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(server.link(base = base)))).setup()
        events.clear()
        val page = VoiceService.ui
        VoiceService.ui = { t, d -> synchronized(events) { events += t to d }; page?.invoke(t, d) }
        return c
    }

    fun web(a: MainActivity): WebView =
        (a.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout).getChildAt(0) as WebView

    fun bridge(a: MainActivity): MainActivity.Bridge = shadowOf(web(a)).getJavascriptInterface("Ixrozo") as MainActivity.Bridge

    /** Le service que MainActivity a demandé, démarré comme Android le ferait. */
    fun service(): VoiceService {
        val asked = shadowOf(app).nextStartedService
        return Robolectric.buildService(VoiceService::class.java, asked).create().startCommand(0, 1).get()
    }
}
