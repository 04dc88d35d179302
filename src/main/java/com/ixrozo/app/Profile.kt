/*
 * Holds one agent connection (name, URL, key, session) and converts it to and from JSON and
 * pairing links.
 */
package com.ixrozo.app

import android.net.Uri
import org.json.JSONObject

data class Profile(val name: String, val url: String, val key: String, var session: String = "") {
    fun json() = JSONObject().put("name", name).put("url", url).put("key", key).put("session", session)
    companion object {
        // Missing fields become empty strings instead of failing.
        fun of(o: JSONObject) = Profile(o.optString("name"), o.optString("url"), o.optString("key"), o.optString("session"))

        // Lien d'appairage :
        //   ixrozo://pair?u=<https://...>&k=<cle>&n=<nom>
        // On n'accepte que du HTTPS et une cle d'au moins 16 caracteres.
        fun fromLink(link: String): Profile? {
            // Returns null for an unparsable link, a wrong scheme or host, a missing u or k, a
            // non-HTTPS URL, or a key shorter than 16 characters. Trailing slashes are removed,
            // and the name defaults to "Mon agent".
            val uri = try { Uri.parse(link.trim()) } catch (e: Throwable) { return null }
            if (uri.scheme != "ixrozo" || uri.host != "pair") return null
            var u = uri.getQueryParameter("u") ?: return null
            u = u.trimEnd('/')
            val k = uri.getQueryParameter("k") ?: return null
            if (!u.startsWith("https://") || k.length < 16) return null
            return Profile(uri.getQueryParameter("n") ?: "Mon agent", u, k)
        }
    }
}
