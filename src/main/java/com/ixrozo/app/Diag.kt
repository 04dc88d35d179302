/*
 * Keeps a rolling event log of at most 400 entries, stored as JSON in the app's files directory,
 * and builds a diagnostic report from it. `init` loads the previous log, sets the file, and
 * installs a crash handler that logs and writes before handing the crash on to the handler it
 * replaced. Until `init` runs, `flush` has no file to write to. The deque, the file and `dirty`
 * are all guarded by the lock on `events`.
 */
package com.ixrozo.app

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Diag {
    private const val MAX = 400
    private val events = ArrayDeque<JSONObject>()
    private var file: File? = null
    /**
     * Set by `ev` and cleared by `flush`.
     */
    private var dirty = false

    fun init(ctx: Context) {
        synchronized(events) {
            // A second `init` does nothing, so the crash handler is chained only once.
            if (file != null) return
            file = File(ctx.filesDir, "diagnostic.json")
            // A missing or unreadable file leaves the log as loaded so far.
            runCatching {
                val arr = JSONArray(file!!.readText())
                for (i in 0 until arr.length()) events.addLast(arr.getJSONObject(i))
            }
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                val frame = e.stackTrace.firstOrNull { it.className.startsWith("com.ixrozo") }
                val where = frame?.let { "${it.fileName}:${it.lineNumber}" } ?: ""
                ev("plantage", "${e.javaClass.simpleName} $where")
                flush()
                // Runs after `flush`, so the previous handler's crash handling still happens.
                previous?.uncaughtException(t, e)
            }
        }
    }

    fun ev(code: String, detail: Any? = null) = synchronized(events) {
        val entry = JSONObject().put("t", System.currentTimeMillis()).put("c", code)
        if (detail != null) entry.put("d", detail)
        events.addLast(entry)
        while (events.size > MAX) events.removeFirst()
        dirty = true
        // Writes when the size is a multiple of 10. Once the cap of 400 is reached, the size stays
        // at 400, so every event writes.
        if (events.size % 10 == 0) flush()
    }

    /** Écrit le journal seulement s'il a changé depuis la dernière écriture. */
    fun flush() = synchronized(events) {
        if (dirty) runCatching {
            file?.writeText(JSONArray(ArrayList(events)).toString())
        }
        dirty = false
    }

    /** Le diagnostic complet : [extra], les dernières causes d'arrêt du processus, l'appareil
     *  et le journal des événements. */
    fun report(ctx: Context, extra: JSONObject): JSONObject {
        val exits = JSONArray()
        runCatching {
            val am = ctx.getSystemService(ActivityManager::class.java)
            // Up to 8 recent exits. On systems without this API, the failure is caught and `fins`
            // stays empty.
            for (x in am.getHistoricalProcessExitReasons(ctx.packageName, 0, 8)) {
                exits.put(JSONObject()
                    .put("t", x.timestamp)
                    .put("raison", x.reason)
                    .put("importance", x.importance)
                    .put("description", x.description?.take(120)))
            }
        }
        flush()
        // Copies `extra` through its text form, so the caller's object is left unchanged.
        return JSONObject(extra.toString())
            .put("android", Build.VERSION.SDK_INT)
            .put("modele", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("fins", exits)
            .put("evenements", synchronized(events) { JSONArray(ArrayList(events)) })
    }
}
