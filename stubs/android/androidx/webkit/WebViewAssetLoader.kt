// Replacement for androidx.webkit.WebViewAssetLoader (not served by any registry): serves the
// app's assets/ under https://appassets.androidplatform.net/assets/ to a WebView.
package androidx.webkit

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.net.URLConnection

class WebViewAssetLoader private constructor(private val handlers: List<Pair<String, PathHandler>>) {

    fun interface PathHandler { fun handle(path: String): WebResourceResponse? }

    class AssetsPathHandler(private val ctx: Context) : PathHandler {
        override fun handle(path: String): WebResourceResponse? = runCatching {
            val type = URLConnection.guessContentTypeFromName(path)
                ?: if (path.endsWith(".js")) "text/javascript" else "application/octet-stream"
            WebResourceResponse(type, "utf-8", ctx.assets.open(path))
        }.getOrNull()
    }

    class Builder {
        private val handlers = ArrayList<Pair<String, PathHandler>>()
        fun addPathHandler(path: String, handler: PathHandler) = apply { handlers += path to handler }
        fun build() = WebViewAssetLoader(handlers)
    }

    /** The asset's response for a URL of the appassets domain, else null (the WebView loads it). */
    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        if (url.scheme != "https" || url.authority != DEFAULT_DOMAIN) return null
        val path = url.path ?: return null
        for ((prefix, h) in handlers) if (path.startsWith(prefix)) return h.handle(path.removePrefix(prefix))
        return null
    }

    companion object { const val DEFAULT_DOMAIN = "appassets.androidplatform.net" }
}
