/*
 * Exercises the jobs that depend on the stub agent server: memory edits, file uploads, the
 * document viewer, diagnostics, proactive notifications, update download and install, plus the
 * pure alert-level and progress-counting rules. Results are checked both through page events and
 * by reading server.store directly. Tests that drive the service wait with until and clear events
 * between steps so each wait sees a fresh event.
 */
package com.ixrozo.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import com.ixrozo.app.Harness.bridge
import com.ixrozo.app.Harness.event
import com.ixrozo.app.Harness.server
import com.ixrozo.app.Harness.until
import com.ixrozo.app.Harness.web
import ixrozo.stub.pick
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Les travaux qui passent par les fichiers et messages du serveur d'agent. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @Test fun memoryIsChangedLoadedAndShown() {
        val a = Harness.open().get()
        Harness.service()
        val b = bridge(a)
        assertTrue(b.hasMemory())
        // An object with "ajout" adds a memory line.
        b.memoryChange("""{"ajout":"aime le thé"}""")
        until("mémoire") { event("memory") != null }
        Harness.events.clear()
        // This entry carries an end date already past, and the later load shows it is absent.
        b.memoryChange("""{"ajout":"vieux rendez-vous (jusqu'au 2000-01-01)"}""")
        until("mémoire") { event("memory") != null }
        Harness.events.clear()
        b.memoryLoad()
        until("mémoire") { event("memory") != null }
        // Memory is loaded as Markdown list lines, one per entry.
        assertEquals("- aime le thé\n", event("memory")!!.getString("text"))
        b.showMemory()
        val v = shadowOf(Harness.app).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, v.component!!.className)
        // The folder part is URI-encoded, and the space in "chat phone" is expected as %20.
        val folder = Uri.encode(Prefs(a).folder(Prefs(a).current()!!))
        assertEquals("${server.url}/fichier/chat%20phone/$folder/memoire.md", v.getStringExtra("url"))
    }

    @Test fun importedFilesAreUploadedUnderTheirOwnNamesWithProgressEvents() {
        val a = Harness.open().get()
        val list = File(a.filesDir, "liste courses.txt").apply { writeText("à déposer") }
        // The name contains a colon, which the server copy is expected to hold as photo_1.bin
        // while the space in the other name is kept.
        val photo = File(a.filesDir, "photo:1.bin").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        bridge(a).importFile()
        until { shadowOf(a).peekNextStartedActivityForResult() != null }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).peekNextStartedActivityForResult().intent.action)
        pick(a, listOf(list, photo))
        val p = Prefs(a)
        val stored = File(server.store, "chat phone/${p.folder(p.current()!!)}")
        // Waits for the last script the page ran to report photo_1.bin with ok true, which marks
        // that upload as finished.
        until("dépôt") { shadowOf(web(a)).lastEvaluatedJavascript?.run { contains("photo_1.bin") && contains("\"ok\":true") } == true }
        assertEquals("à déposer", File(stored, "liste courses.txt").readText())
        assertEquals(3000L, File(stored, "photo_1.bin").length())
        // Events reach the page as a guarded onEvent('upload', ...) call.
        assertTrue(shadowOf(web(a)).lastEvaluatedJavascript.startsWith("try{onEvent('upload',"))
        assertTrue(shadowOf(web(a)).lastEvaluatedJavascript.contains("\"size\":3000"))
    }

    @Test fun viewerShowsTextAndSharesOtherDocumentsThroughTheFileProvider() {
        Harness.open().get()
        File(server.store, "docs").mkdirs()
        File(server.store, "docs/notes.txt").writeText("liste des courses")
        File(server.store, "docs/rapport.docx").writeBytes(byteArrayOf(1, 2, 3))
        val txt = Robolectric.buildActivity(ViewerActivity::class.java,
            Intent().putExtra("url", "${server.url}/fichier/docs/notes.txt")).setup().get()
        // The viewer's page is child 1 of the content root's first child.
        val page = (txt.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as WebView
        until("texte") { shadowOf(page).lastLoadDataWithBaseURL?.data == "liste des courses" }
        val doc = Robolectric.buildActivity(ViewerActivity::class.java,
            Intent().putExtra("url", "${server.url}/fichier/docs/rapport.docx")).setup().get()
        // A document type shown neither as text nor as a PDF makes the viewer finish after
        // starting a chooser wrapping a VIEW intent on a FileProvider URI.
        until("appli") { doc.isFinishing }
        val chooser = shadowOf(doc).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content://com.ixrozo.app.fichiers/vue/rapport.docx", view.dataString)
        // Text saved under a .pdf name is expected to load an error page instead of a document.
        File(server.store, "docs/abime.pdf").writeText("pas un PDF")
        val pdf = Robolectric.buildActivity(ViewerActivity::class.java,
            Intent().putExtra("url", "${server.url}/fichier/docs/abime.pdf")).setup().get()
        val shown = (pdf.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as WebView
        until("erreur") { shadowOf(shown).lastLoadDataWithBaseURL?.data?.contains("Impossible d'ouvrir ce document") == true }
    }

    @Test fun diagnosticGoesToTheServerWithTheLog() {
        val a = Harness.open().get()
        val svc = Harness.service()
        // Both the Diag event and the service log line are expected in the report sent to the
        // server.
        Diag.ev("essai_diag")
        svc.log("une ligne du journal")
        bridge(a).sendDiagnostic()
        until("diagnostic") { event("diag") != null }
        assertTrue(event("diag")!!.getBoolean("ok"))
        // The report file with the greatest name is the one read.
        val sent = File(server.store, "chat phone/_diagnostic").listFiles()!!.maxBy { it.name }.readText()
        val rep = JSONObject(sent)
        assertTrue(rep.getJSONArray("evenements").toString().contains("essai_diag"))
        assertTrue(rep.getJSONArray("journal").toString().contains("une ligne du journal"))
        assertTrue(JSONArray(bridge(a).journal()).toString().contains("une ligne du journal"))
    }

    @Test fun proactiveMessagesBecomeNotificationsAndAreCounted() {
        val a = Harness.open().get()
        Harness.service()
        bridge(a).proactif("""{"message":"Le pain est prêt","niveau":"critique","ajout":"me rappeler le pain"}""")
        // Waits for both the notification carrying the message and the "proactif" event, whose
        // consignes include the "ajout" text.
        until("notification") { shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications.any {
            it.extras.getString("android.text") == "Le pain est prêt" } && event("proactif") != null }
        assertTrue(event("proactif")!!.getJSONArray("consignes").toString().contains("me rappeler le pain"))
        val p = Prefs(a)
        // The day's counter is keyed by a yyyy-MM-dd date, so one message today gives 1.
        assertEquals(1, p.notifToday(SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(Date())))
        assertTrue(p.notifSeen > 0)
    }

    @Test fun alertLevelsFollowTheHourTheCountAndDoNotDisturb() {
        // The second argument is an hour and the third a count. "critique" is loud even at 3 with
        // 30 and the last flag true. "important" is ignored at 10 with 20, loud at 10 with 5, and
        // silent at 23 or with the flag true. "info" is always silent.
        assertEquals(Decisions.Alert.BRUYANTE, Decisions.alert("critique", 3, 30, true))
        assertEquals(Decisions.Alert.IGNOREE, Decisions.alert("important", 10, 20, false))
        assertEquals(Decisions.Alert.BRUYANTE, Decisions.alert("important", 10, 5, false))
        assertEquals(Decisions.Alert.SILENCIEUSE, Decisions.alert("important", 23, 0, false))
        assertEquals(Decisions.Alert.SILENCIEUSE, Decisions.alert("important", 10, 0, true))
        assertEquals(Decisions.Alert.SILENCIEUSE, Decisions.alert("info", 10, 0, false))
    }

    @Test fun newerVersionIsFoundDownloadedAndHandedToTheInstaller() {
        File(server.store, "maj").mkdirs()
        // The server offers version 2.0 as a 300000-byte APK with its notes in a matching .txt
        // file.
        File(server.store, "maj/2.0.apk").writeBytes(ByteArray(300_000) { it.toByte() })
        File(server.store, "maj/2.0.txt").writeText("Nouveautés")
        val a = Harness.open().get()
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        val b = bridge(a)
        // The installed version is 1.0, so 2.0 counts as newer.
        assertEquals("1.0", b.version())
        b.checkUpdate()
        until("mise à jour") { shadowOf(web(a)).lastEvaluatedJavascript?.contains("onEvent('update'") == true }
        assertTrue(shadowOf(web(a)).lastEvaluatedJavascript.contains("\"name\":\"2.0\",\"notes\":\"Nouveautés\",\"size\":300000"))
        while (shadowOf(Harness.app).nextStartedActivity != null) Unit
        b.installUpdate()
        var install: Intent? = null
        until("installeur") { shadowOf(Harness.app).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        // The APK is copied into the cache under maj/ixrozo-2.0.apk and handed to the installer
        // through the FileProvider.
        assertEquals("content://com.ixrozo.app.fichiers/maj/ixrozo-2.0.apk", install!!.dataString)
        assertEquals(300_000L, File(a.cacheDir, "maj/ixrozo-2.0.apk").length())
        File(server.store, "maj/2.0.apk").delete()
        // Once the APK is gone, the notes file alone yields no update.
        assertEquals(null, Updater.check(a))
    }

    @Test fun downloadProgressIsReportedOncePerPercent() {
        val seen = ArrayList<Int>()
        // The stream is read whole with a total of 200. Every reported percentage must be
        // distinct, at least one must be reported, and the last must be 100.
        CountingInputStream(200, { seen += it }, ByteArray(200).inputStream()).use { it.readBytes() }
        assertEquals(seen.distinct(), seen)
        assertEquals(100, seen.last())
        assertFalse(seen.isEmpty())
    }
}
