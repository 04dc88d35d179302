/*
 * Downloads a zipped speech model into a scratch directory under the app's external files dir,
 * extracts it with a path check on each entry, checks its uuid file, and renames the result into
 * place. dir picks the verified nested location when present and otherwise the plain model folder.
 * ready and fetch both go through dir, so fetch replaces whatever dir currently resolves to. fetch
 * blocks on network and disk and reports progress through CountingInputStream.
 */
package com.ixrozo.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The speech model is not bundled in the APK: it is downloaded once as a zip
 * archive, extracted and verified before it is used.
 */
object ModelStore {

    private const val URL = "https://models.example/telechargement/model-fr-0.22.zip"
    private const val UUID = "fr-small-0.22"

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * A directory counts as valid only when its uuid file matches UUID after trimming and
     * am/final.mdl exists; any read failure yields false.
     */
    private fun ok(d: File) =
        try { File(d, "uuid").readText().trim() == UUID && File(d, "am/final.mdl").exists() }
        catch (_: Throwable) { false }

    fun dir(ctx: Context): File {
        val base = ctx.getExternalFilesDir(null)
        val nested = File(base, "model/model-fr")
        if (ok(nested)) return nested
        return File(base, "model") // fallback location (may be unverified)
    }

    fun ready(ctx: Context) = ok(dir(ctx))

    /** Download + extract the model, reporting 0..100 progress. Runs synchronously. */
    @Throws(IOException::class)
    fun fetch(ctx: Context, progress: (Int) -> Unit) {
        val base = ctx.getExternalFilesDir(null)
        val tmp = File(base, "model.tmp").apply { deleteRecursively(); mkdirs() }
        // The trailing separator keeps a sibling such as model.tmp2 from passing the prefix test,
        // and an entry like ../x resolves outside tmp and is rejected.
        val tmpCanon = tmp.canonicalPath + File.separator

        http.newCall(Request.Builder().url(System.getProperty("ixrozo.model.url") ?: URL).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("serveur ${resp.code}")
            val body = resp.body!!
            val total = body.contentLength() // -1 when unknown
            val counted = CountingInputStream(total, progress, body.byteStream())
            ZipInputStream(counted).use { zin ->
                var e = zin.nextEntry
                while (e != null) {
                    val out = File(tmp, e.name)
                    // Zip-slip guard: the entry must resolve inside tmp.
                    if (!out.canonicalPath.startsWith(tmpCanon)) throw IOException("archive invalide")
                    if (e.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { f -> zin.copyTo(f) }
                    }
                    e = zin.nextEntry
                }
            }
        }
        // Verify before swapping in.
        val id = try { File(tmp, "uuid").readText().trim() } catch (_: Throwable) { "" }
        if (id != UUID) throw IOException("modèle incomplet")

        val target = dir(ctx)
        // Removing the current model first lets the extracted tree replace it whole instead of
        // merging with old files.
        target.deleteRecursively()
        if (!tmp.renameTo(target)) throw IOException("impossible d'enregistrer le modèle")
    }
}
