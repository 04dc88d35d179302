// The start: runs the app under Robolectric (its Android host here) against the stub agent server.
/*
 * It plays the host's and the user's part only: opens MainActivity with a pairing link to the
 * stub server, starts the services and creates the app's own screens that the app asks for (the
 * phone's speech engine ready, with a French voice; its contacts and calendar from Phone.kt), then
 * reads standard input, one line at a time once the app has been quiet for 1 s and is not speaking
 * (a line `!…` as soon as the app is busy): a call of the page's bridge `Ixrozo`, written as the
 * page would (`send("bonjour")`, `setWake(false)`, `info()`), or one of the user's lines that the
 * README lists (`> ce qu'on dit`, `fichier PATH…`, `autoriser`, `fond`, `retour`, `verrou`,
 * `voiture [action]`, `contact NOM NUMÉRO`, `lien URL`). It prints each call's result, every piece
 * of JavaScript that the app sends to the page, what the phone says, plays and texts, the screens
 * opened, what the viewer shows, the notifications and the sun. It stops at the end of input, once
 * the app has been quiet for 3 s.
 */
package ixrozo.stub

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.Surface
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.SurfaceContainer
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.core.content.FileProvider
import com.ixrozo.app.IxrozoCarService
import com.ixrozo.app.LockSunActivity
import com.ixrozo.app.MainActivity
import com.ixrozo.app.MiniSun
import com.ixrozo.app.Prefs
import com.ixrozo.app.ViewerActivity
import com.ixrozo.app.VoiceService
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource

object Start {
    /** Heure de la dernière ligne imprimée : l'appli est calme quand elle n'imprime plus rien. */
    @Volatile var said = System.currentTimeMillis()

    fun out(s: String) { println(s); said = System.currentTimeMillis() }

    @JvmStatic fun main(args: Array<String>) {
        val r = JUnitCore.runClasses(Session::class.java)
        r.failures.forEach { System.err.println(it.trace) }
        System.exit(if (r.wasSuccessful()) 0 else 1)
    }
}

/** Prints each piece of JavaScript that the app sends to the page, and what the viewer shows. */
@Implements(WebView::class)
class PrintingWebView : ShadowWebView() {
    @RealObject private lateinit var view: WebView

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        Start.out("js> $script")
        super.evaluateJavascript(script, callback)
    }

    private fun shows(s: String) { if (view.context is ViewerActivity) Start.out("vue> " + s.replace(Regex("\\s+"), " ").trim().take(200)) }

    @Implementation
    override fun loadUrl(url: String) { shows(url); super.loadUrl(url) }

    @Implementation
    override fun loadDataWithBaseURL(base: String?, data: String, mime: String?, encoding: String?, history: String?) {
        shows(if (mime == "text/html") data.replace(Regex("<[^>]*>"), " ") else data)
        super.loadDataWithBaseURL(base, data, mime, encoding, history)
    }
}

/** The phone's speech engine: prints each line it says. */
@Implements(TextToSpeech::class)
class SpeakingTts : ShadowTextToSpeech() {
    @Implementation
    override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
        Start.out("dit> $text")
        return super.speak(text, queueMode, params, utteranceId)
    }
}

/** The phone's player: plays any WAV file for the time its header gives, and prints it. */
@Implements(MediaPlayer::class)
class PlayingMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(path: String) {
        val wav = File(path).readBytes()
        if (wav.size < 44 || String(wav, 0, 4) != "RIFF") throw IOException("fichier illisible : $path")
        val bytesPerSecond = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int
        addMediaInfo(DataSource.toDataSource(path), MediaInfo(((wav.size - 44) * 1000L / bytesPerSecond).toInt(), 0))
        Start.out("joue> $path")
        super.setDataSource(path)
    }
}

/** Answers the file picker that [a] opened as the system's does: content:// URIs with each file's name and size. */
fun pick(a: Activity, files: List<File>) {
    val asked = shadowOf(a).nextStartedActivityForResult ?: return Start.out("? aucun sélecteur ouvert : importFile() d'abord")
    val dir = File(a.cacheDir, "vue/choix-${System.nanoTime()}").apply { mkdirs() }
    val uris = files.map { FileProvider.getUriForFile(a, "${a.packageName}.fichiers", it.copyTo(File(dir, it.name))) }
    val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply { clipData = clip })
}

/** A GET of [url] by the page's WebView, as [tap] on a link or not. */
fun request(url: String, tap: Boolean) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = tap
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** What the speech recognizer hears, as the result of the listening in progress. */
fun hear(text: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
})

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintingWebView::class, SpeakingTts::class, PlayingMediaPlayer::class, SendingSmsManager::class])
class Session {
    @Test fun run() {
        val server = AgentServer.start()
        println("serveur d'agent : ${server.url} (dépôt : ${server.store})")
        val app = RuntimeEnvironment.getApplication()
        phone()
        ShadowTextToSpeech.addVoice(phoneVoice)
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val c = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(server.link()))).setup()
        val a = c.get()
        val web = a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0).let { (it as android.view.ViewGroup).getChildAt(0) as WebView }
        val bridge = shadowOf(web).getJavascriptInterface("Ixrozo")
        val prefs = Prefs(app)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notes = HashSet<Any>()
        var svc: org.robolectric.android.controller.ServiceController<VoiceService>? = null
        var starts = 0
        var away = false
        var sun = "caché"
        var car: NavigationTemplate? = null
        val surface = Surface(SurfaceTexture(false))

        val lines = LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach { lines.put(it) }; lines.put("\u0000") }.apply { isDaemon = true }.start()
        var ended = false
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            // Le système : services demandés, écrans ouverts, notifications, soleil.
            shadowOf(app).nextStartedService?.takeIf { it.component?.className == VoiceService::class.java.name }?.let {
                if (VoiceService.instance == null) svc = Robolectric.buildService(VoiceService::class.java, it).create()
                    .also { s -> shadowOf(s.get().tts).onInitListener.onInit(TextToSpeech.SUCCESS) }
                svc?.withIntent(it)?.startCommand(0, ++starts)
            }
            shadowOf(app).nextStartedActivity?.let {
                Start.out("écran> " + listOfNotNull(it.action, it.dataString, it.component?.shortClassName).joinToString(" "))
                it.component?.takeIf { c -> c.packageName == app.packageName && c.className != MainActivity::class.java.name }
                    ?.let { c -> Robolectric.buildActivity(app.classLoader.loadClass(c.className).asSubclass(Activity::class.java), it).setup() }
            }
            nm.allNotifications.filter { notes.add(it) }.forEach {
                Start.out("notif> ${it.extras.getCharSequence("android.title")} : ${it.extras.getCharSequence("android.text")}")
            }
            val shown = wm.views.filterIsInstance<MiniSun>().firstOrNull()?.let { it to "par-dessus les applis" }
                ?: LockSunActivity.current?.takeIf { !it.isFinishing }?.sun?.let { it to "écran verrouillé" }
            val now = shown?.let { (s, where) -> VoiceService.State.values().map { it.name.lowercase() }
                .firstOrNull { MiniSun.colorOf(it) == s.color } + " ($where)" } ?: "caché"
            if (now != sun) { sun = now; Start.out("soleil> $sun") }

            val quiet = System.currentTimeMillis() - Start.said
            if (ended) { if (quiet > 3000) break else continue }
            // Une ligne « !… » passe dès que l'appli est occupée : une run en cours, ou sa voix qui parle.
            val speaking = VoiceService.instance?.run { state == VoiceService.State.SPEAKING || pendingUtterances > 0 } == true
            val busy = speaking || prefs.current()?.let { prefs.pendingRun(it).isNotEmpty() } == true
            if (!(busy && lines.peek()?.trim()?.startsWith("!") == true) && (quiet < 1000 || speaking)) continue
            val line = lines.poll()?.trim()?.removePrefix("!") ?: continue
            Start.said = System.currentTimeMillis()
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            when {
                line == "\u0000" -> ended = true
                line.startsWith(">") -> if (VoiceService.instance?.state != VoiceService.State.LISTENING) Start.out("? personne n'écoute : talk() d'abord")
                    else hear(line.drop(1).trim())
                word == "contact" -> Regex("""(.+?)\s+([+\d][\d ]*)""").matchEntire(rest)?.let { contact(it.groupValues[1], it.groupValues[2]) }
                    ?: Start.out("? contact NOM NUMÉRO attendu")
                word == "lien" -> if (!shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(rest, tap = true))) web.loadUrl(rest)
                word == "fichier" -> pick(a, Regex("\"([^\"]*)\"|(\\S+)").findAll(rest).map { File(it.groupValues[1].ifEmpty { it.groupValues[2] }) }.toList())
                line == "autoriser" -> {
                    shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
                    ShadowSettings.setCanDrawOverlays(true)
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    shadowOf(a).lastRequestedPermission?.let { a.onRequestPermissionsResult(it.requestCode, it.requestedPermissions,
                        IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }) }
                }
                line == "fond" || line == "verrou" -> {
                    if (line == "verrou") shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
                    if (!away) { c.pause().stop(); away = true }
                }
                line == "retour" -> {
                    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
                    if (away) { c.restart().start().resume(); away = false }
                }
                word == "voiture" && rest.isEmpty() -> {
                    val session = Robolectric.buildService(IxrozoCarService::class.java).create().get().onCreateSession()
                        .apply { carContext = CarContext(app) }
                    val screen = session.onCreateScreen(Intent())
                    session.carContext.getCarService(AppManager::class.java).surfaceCallback
                        ?.onSurfaceAvailable(SurfaceContainer(surface, 800, 480, 160))
                    car = screen.onGetTemplate() as NavigationTemplate
                    Start.out("voiture> " + car!!.actionStrip!!.actions.joinToString(" | ") { it.title ?: "" })
                }
                word == "voiture" -> car?.actionStrip?.actions?.firstOrNull { it.title == rest }?.onClickListener?.onClick()
                    ?: Start.out("? pas d'action « $rest » : voiture d'abord")
                else -> call(bridge, line)
            }
        }
        surface.release()
        server.stop()
    }

    /** Calls the bridge as the page would and prints the result. */
    private fun call(bridge: Any, line: String) {
        val call = Regex("""^\s*(\w+)\s*\((.*)\)\s*;?\s*$""").find(line) ?: return Start.out("? appel attendu : methode(arguments)")
        val given = JSONArray("[" + call.groupValues[2] + "]")
        val m = bridge.javaClass.methods.firstOrNull { it.name == call.groupValues[1] && it.parameterCount == given.length() }
            ?: return Start.out("? méthode inconnue : ${call.groupValues[1]}/${given.length()}")
        val args = m.parameterTypes.mapIndexed { i, t -> when (t) {
            Boolean::class.javaPrimitiveType -> given.getBoolean(i)
            Int::class.javaPrimitiveType -> given.getInt(i)
            Double::class.javaPrimitiveType -> given.getDouble(i)
            else -> given.getString(i)
        } }
        val res = runCatching { m.invoke(bridge, *args.toTypedArray()) }
        Start.out("= " + (res.getOrNull()?.takeIf { it != Unit } ?: res.exceptionOrNull()?.cause ?: ""))
    }
}
