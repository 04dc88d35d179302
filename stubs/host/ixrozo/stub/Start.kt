// The start: runs the app under Robolectric (its Android host here) against the stub agent server.
/*
 * It plays the host's and the finger's part only: opens MainActivity with a pairing link to the
 * stub server, starts the VoiceService that MainActivity asks for, then reads standard input, one
 * call of the page's bridge `Ixrozo` a line, written as the page would (`send("bonjour")`,
 * `setWake(false)`, `info()`), prints its result, and prints every piece of JavaScript that the app
 * sends to the page. It stops at the end of input, once the app has been quiet for 3 s.
 */
package ixrozo.stub

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.ixrozo.app.MainActivity
import com.ixrozo.app.VoiceService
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
import org.robolectric.shadows.ShadowWebView

object Start {
    @JvmStatic fun main(args: Array<String>) {
        val r = JUnitCore.runClasses(Session::class.java)
        r.failures.forEach { System.err.println(it.trace) }
        System.exit(if (r.wasSuccessful()) 0 else 1)
    }
}

/** Prints each piece of JavaScript that the app sends to the page. */
@Implements(WebView::class)
class PrintingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        println("js> $script")
        super.evaluateJavascript(script, callback)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintingWebView::class])
class Session {
    @Test fun run() {
        val server = AgentServer.start()
        println("serveur d'agent : ${server.url}")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(server.link()))).setup().get()
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(VoiceService::class.java, it).create().startCommand(0, 1) }
        val web = a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0).let { (it as android.view.ViewGroup).getChildAt(0) }
        val bridge = shadowOf(web as WebView).getJavascriptInterface("Ixrozo")

        val lines = LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach { lines.put(it) }; lines.put("\u0000") }.apply { isDaemon = true }.start()
        var quietSince = Long.MAX_VALUE
        while (System.currentTimeMillis() - quietSince < 3000 || quietSince == Long.MAX_VALUE) {
            shadowOf(Looper.getMainLooper()).idle()
            val line = lines.poll() ?: run { Thread.sleep(20); null } ?: continue
            if (line == "\u0000") { quietSince = System.currentTimeMillis(); continue }
            val call = Regex("""^\s*(\w+)\s*\((.*)\)\s*;?\s*$""").find(line) ?: run { println("? appel attendu : methode(arguments)"); null } ?: continue
            val given = JSONArray("[" + call.groupValues[2] + "]")
            val m = bridge.javaClass.methods.firstOrNull { it.name == call.groupValues[1] && it.parameterCount == given.length() }
                ?: run { println("? méthode inconnue : ${call.groupValues[1]}/${given.length()}"); null } ?: continue
            val args = m.parameterTypes.mapIndexed { i, t -> when (t) {
                Boolean::class.javaPrimitiveType -> given.getBoolean(i)
                Int::class.javaPrimitiveType -> given.getInt(i)
                Double::class.javaPrimitiveType -> given.getDouble(i)
                else -> given.getString(i)
            } }
            val res = runCatching { m.invoke(bridge, *args.toTypedArray()) }
            println("= " + (res.getOrNull()?.takeIf { it != Unit } ?: res.exceptionOrNull()?.cause ?: ""))
        }
        server.stop()
    }
}
