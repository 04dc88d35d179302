/*
 * Shows a document inside the app: a toolbar with close and "Navigateur" buttons above a
 * full-screen WebView. show() picks a path from the URL's extension and whether a Prefs profile
 * claims the URL: it either loads the URL straight into the WebView or downloads it on a worker
 * thread into cacheDir/vue. Downloaded PDFs are rasterized into PNG pages listed by an index.html,
 * images get a small HTML shell, HTML and text are loaded from their contents, and other types go
 * to another app. external() rebuilds download()'s file name to find the private copy, or else
 * opens a link outside the app.
 */
package com.ixrozo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Visionneuse intégrée : on reste DANS l'application, le document s'affiche
 * dans un volet plein écran (WebView), comme si c'était une page web.
 *
 *  - PDF       → rendu natif page par page (PdfRenderer), pinch-zoom
 *  - HTML/TXT  → affichage direct dans la WebView
 *  - Image     → servie dans une petite page
 *  - Autres (docx, xlsx…) → téléchargés puis confiés à la meilleure appli
 *
 * "Navigateur" est une échappatoire explicite : URL privées (token) → la
 * copie téléchargée est confiée à une appli ; sinon le lien s'ouvre dans
 * un vrai navigateur.
 */
class ViewerActivity : Activity() {
    companion object {
        /**
         * File types the WebView shows from a local file; a downloaded PDF never reaches this
         * branch because renderPdf already produced pages for it.
         */
        private val INLINE = setOf("pdf", "png", "jpg", "jpeg", "gif", "webp")
        /**
         * Types shown from their text; a public URL of these types is loaded directly, because
         * show() only downloads them when authFor finds a profile.
         */
        private val PAGES = setOf("html", "htm", "txt")
        /**
         * Any extension here makes a public URL download first, except the PAGES entries, which
         * are also listed here but excluded in show().
         */
        private val FILES = INLINE + setOf(
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "txt", "csv", "zip",
            "html", "htm",
        )

        /**
         * FLAG_ACTIVITY_NEW_TASK lets callers start the viewer from a context that is not an
         * Activity.
         */
        fun open(ctx: Context, url: String) {
            ctx.startActivity(
                Intent(ctx, ViewerActivity::class.java).putExtra("url", url)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * The URL from the intent; external() falls back to it when the WebView is not on an http
     * page.
     */
    private var url = ""
    private lateinit var web: WebView
    private lateinit var title: TextView
    /**
     * The two-minute read timeout leaves room for large downloads; the client is shared by every
     * download in this activity.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(2, java.util.concurrent.TimeUnit.MINUTES).build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a URL the activity finishes before any view exists, so show() and the lateinit
        // fields are never reached.
        url = intent.getStringExtra("url") ?: run { finish(); return }
        // Pixel density turns dp into pixels, e.g. a 40dp button is 80px at density 2.0.
        val d = resources.displayMetrics.density

        title = TextView(this).apply { setTextColor(Color.WHITE); textSize = 15f; maxLines = 1
            ellipsize = TextUtils.TruncateAt.MIDDLE }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFF1B0915.toInt()); setPadding((8*d).toInt(), (6*d).toInt(), (8*d).toInt(), (6*d).toInt())
            addView(btn("✕") { finish() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (40*d).toInt()))
            // Zero width with weight 1 gives the title all the space between the two buttons; a
            // long name is shortened in the middle.
            val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart=(10*d).toInt(); marginEnd=(10*d).toInt() }
            addView(title, lp)
            addView(btn("Navigateur") { external() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (40*d).toInt()))
        }

        web = WebView(this).apply {
            setBackgroundColor(0xFF06091C.toInt())
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.allowFileAccess = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(v: WebView?, u: String?) {
                    // Titre lisible pour les pages HTML
                    if (!u.isNullOrEmpty() && u.startsWith("http"))
                        // Only http(s) pages replace the title; file and data loads keep the file
                        // name that show() set.
                        this@ViewerActivity.title.text = v?.title?.takeIf { it.isNotBlank() } ?: u
                }
            }
        }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF06091C.toInt())
            addView(bar); addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            // Pads the layout by the system bar heights so the toolbar and WebView stay clear of
            // the status and navigation bars.
            setOnApplyWindowInsetsListener { v, ins ->
                val b = ins.getInsets(android.view.WindowInsets.Type.systemBars())
                v.setPadding(0, b.top, 0, b.bottom); android.view.WindowInsets.CONSUMED
            }
        })

        show(url)
    }

    private fun btn(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text; isAllCaps = false; setTextColor(Color.WHITE); textSize = 14f
        setBackgroundColor(0x33E95420)
        setPadding((12*resources.displayMetrics.density).toInt(), 0, (12*resources.displayMetrics.density).toInt(), 0)
        setOnClickListener { onClick() }
    }

    /**
     * Example: "a/Rapport.PDF" gives "pdf"; a last segment with no dot gives "".
     */
    private fun ext(u: String) =
        // Extension en minuscules ; à défaut, celle du dernier segment du chemin
        MimeTypeMap.getFileExtensionFromUrl(u).lowercase(Locale.ROOT).ifEmpty {
            Uri.parse(u).lastPathSegment?.substringAfterLast('.', "")?.lowercase(Locale.ROOT) ?: "" }

    private fun authFor(u: String): String? =
        Prefs(this).profiles.firstOrNull { u.startsWith(it.url.trimEnd('/') + "/") }
            ?.let { "Bearer ${it.key}" }

    private fun show(u: String) {
        val e = ext(u)
        // The title is the decoded last segment, e.g. "Rapport%20final.pdf" becomes "Rapport
        // final.pdf".
        title.text = Uri.decode(Uri.parse(u).lastPathSegment ?: u)
        // && binds tighter than ||: a private URL always downloads; a public "x.docx" downloads,
        // while public "x.html" or an unlisted type loads directly.
        val needsDownload = authFor(u) != null || e in FILES && e !in PAGES
        if (!needsDownload) { web.loadUrl(u); return }

        page("<p style='color:#ccc;font:16px sans-serif;text-align:center;margin-top:40vh'>Ouverture…</p>")
        // Network and PDF rendering run off the UI thread; every view change is posted back
        // through runOnUiThread.
        Thread {
            // Un PDF est rendu ici, hors du fil de l'écran ; s'il est illisible, l'erreur s'affiche.
            val r = runCatching { download(u).let { f -> f to if (ext(f.name) == "pdf") renderPdf(f) else null } }
            runOnUiThread {
                r.onSuccess { (f, pages) ->
                    val fe = ext(f.name)
                    // Order matters: PDF pages first, then text pages, then images; anything else
                    // (docx, xlsx…) is handed to another app and the viewer closes.
                    when {
                        pages != null -> web.loadUrl(Uri.fromFile(pages).toString())
                        // Using u as base URL makes relative links and resources resolve against
                        // the original server.
                        fe in PAGES -> web.loadDataWithBaseURL(u, f.readText(),
                            if (fe == "txt") "text/plain" else "text/html", "utf-8", null)
                        fe in INLINE -> {
                            // The shell sits beside the image in the cache, e.g. photo.jpg gets
                            // photo-vue.html, rewritten on each open.
                            val shell = File(f.parentFile, "${f.nameWithoutExtension}-vue.html")
                            shell.writeText("<meta name='viewport' content='width=device-width'><body style='margin:0;background:#111'><img src='${Uri.fromFile(f)}' style='width:100%'>")
                            web.loadUrl(Uri.fromFile(shell).toString())
                        }
                        else -> { openWith(f); finish() }   // docx, xlsx… : meilleure appli
                    }
                }.onFailure { err ->
                    page("<p style='color:#f99;font:16px sans-serif;padding:20px'>Impossible d'ouvrir ce document : ${TextUtils.htmlEncode(err.message ?: "erreur")}</p>")
                }
            }
        }.start()
    }

    private fun download(u: String): File {
        // The Authorization header is added only when a profile matches, so public URLs go out
        // without credentials.
        val req = Request.Builder().url(u).apply { authFor(u)?.let { header("Authorization", it) } }.build()
        http.newCall(req).execute().use { r ->
            if (r.code == 401) throw Exception("accès refusé (relie de nouveau l'agent)")
            // The exception message becomes the text of the error page that show() displays.
            if (!r.isSuccessful) throw Exception("le serveur répond ${r.code}")
            // Characters other than letters, digits, underscore, dot, hyphen or space become "_",
            // e.g. "a(1).pdf" becomes "a_1_.pdf"; the same name overwrites an earlier download,
            // and external() repeats this rule to find it.
            val name = (Uri.parse(u).lastPathSegment ?: "document").replace(Regex("[^\\w.\\- ]"), "_")
            val dir = File(cacheDir, "vue").apply { mkdirs() }
            val f = File(dir, name)
            r.body!!.byteStream().use { input -> FileOutputStream(f).use { input.copyTo(it) } }
            return f
        }
    }

    private fun renderPdf(f: File): File {
        // Chaque page en PNG dans une mini page HTML : la WebView gère le zoom.
        val out = File(cacheDir, "vue/${f.nameWithoutExtension}-pages").apply { deleteRecursively(); mkdirs() }
        val html = StringBuilder("<body style='margin:0;background:#2a2a2a'>")
        ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
            PdfRenderer(fd).use { pdf ->
                val w = (resources.displayMetrics.widthPixels * 2).coerceAtMost(2400)
                // At most 60 pages are rendered.
                for (i in 0 until minOf(pdf.pageCount, 60)) {
                    pdf.openPage(i).use { pg ->
                        val bmp = Bitmap.createBitmap(w, (w.toFloat() * pg.height / pg.width).toInt(), Bitmap.Config.ARGB_8888)
                        // The bitmap is painted white first so areas the page does not paint show
                        // as white.
                        bmp.eraseColor(Color.WHITE)
                        pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        val img = File(out, "p$i.png")
                        img.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 90, it) }
                        // Freeing each bitmap before the next page keeps one page image in memory
                        // at a time.
                        bmp.recycle()
                        html.append("<img src='${Uri.fromFile(img)}' style='width:100%;display:block;margin-bottom:6px'>")
                    }
                }
                // A note tells the reader the document was cut to its first 60 pages.
                if (pdf.pageCount > 60) html.append("<p style='color:#ccc;text-align:center'>… (60 premières pages)</p>")
            }
        }
        val idx = File(out, "index.html")
        idx.writeText(html.toString())
        return idx
    }

    /**
     * Used for the loading and error messages; the viewport tag keeps text readable on phones.
     */
    private fun page(body: String) =
        web.loadDataWithBaseURL(null, "<meta name='viewport' content='width=device-width'>$body", "text/html", "utf-8", null)

    private fun openWith(f: File) {
        // A content URI with a read grant lets another app read the cached file.
        val uri = FileProvider.getUriForFile(this, "$packageName.fichiers", f)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext(f.name)) ?: "*/*"
        // A failure to start the chooser is swallowed.
        runCatching {
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Ouvrir avec"))
        }
    }

    private fun external() {
        // URL privée : seule la copie téléchargée est montrable à une vraie appli
        if (authFor(url) != null) {
            // For a private URL, only a file already downloaded under the sanitized name can be
            // shown; if none exists, the code falls through to the browser path.
            File(cacheDir, "vue").listFiles()?.firstOrNull { it.isFile && it.name == (Uri.parse(url).lastPathSegment ?: "").replace(Regex("[^\\w.\\- ]"), "_") }
                ?.let { openWith(it); return }
        }
        // URL publique : le lien origine (mode navigateur) plutôt que notre .html temporaire
        val target = web.url?.takeIf { it.startsWith("http") } ?: url
        // Only an http URL from the WebView is used, since local file and data URLs are useless
        // outside the app; failures are ignored.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target))) }
    }
}
