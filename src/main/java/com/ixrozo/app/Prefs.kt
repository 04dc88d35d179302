/*
 * Keeps app settings and per-profile data in one SharedPreferences file. Profiles and
 * conversations are stored as JSON strings that are parsed again on every read and written back
 * whole on every write. Conversations and their histories are keyed by a hash of the profile URL.
 * The open conversation id decides which session, folder and history that current, saveSession,
 * folder and the history methods act on. convs creates a conversation when a profile has none, and
 * deleteConv creates a new one when the last is removed.
 */
package com.ixrozo.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("ixrozo", Context.MODE_PRIVATE)

    // profils : JSON d'objets {name,url,key,session}
    var profiles: List<Profile> get() = try {
        // Any parse failure, including one bad element, gives an empty list instead of throwing.
        val a = JSONArray(sp.getString("profiles", "[]"))
        (0 until a.length()).map { Profile.of(a.getJSONObject(it)) }
    } catch (e: Throwable) { emptyList() }
    set(v) { sp.edit().putString("profiles", JSONArray(v.map { it.json() }).toString()).apply() }

    /**
     * The stored index is clamped to the current profile count: with 3 profiles a stored 5 reads
     * as 2, and with none it reads 0, so callers still need getOrNull.
     */
    var active: Int get() = sp.getInt("active", 0).coerceIn(0, maxOf(0, profiles.size - 1))
    set(v) { sp.edit().putInt("active", v).apply() }

    var wakeEnabled: Boolean get() = sp.getBoolean("wake", true)
    set(v) { sp.edit().putBoolean("wake", v).apply() }

    var speakAlways: Boolean get() = sp.getBoolean("speak_always", false)
    set(v) { sp.edit().putBoolean("speak_always", v).apply() }

    var voiceWake: Boolean get() = sp.getBoolean("voice_wake", true)
    set(v) { sp.edit().putBoolean("voice_wake", v).apply() }

    // detection des notifications : horodatage de la derniere vue + compteur par jour
    var notifSeen: Long get() = sp.getLong("notif_seen", 0L)
    set(v) { sp.edit().putLong("notif_seen", v).apply() }
    /**
     * The stored count applies only when the stored day string equals the given one, so a new day
     * reads as 0 until notifCount writes it.
     */
    fun notifToday(day: String): Int = if (sp.getString("notif_day", "") == day) sp.getInt("notif_count", 0) else 0
    fun notifCount(day: String, n: Int) { sp.edit().putString("notif_day", day).putInt("notif_count", n).apply() }

    var btMic: Boolean get() = sp.getBoolean("bt_mic", false)
    set(v) { sp.edit().putBoolean("bt_mic", v).apply() }

    var bargeIn: Boolean get() = sp.getBoolean("barge_in", false)
    set(v) { sp.edit().putBoolean("barge_in", v).apply() }

    // id du run en cours par profil
    fun pendingRun(p: Profile): String = sp.getString("run_${p.name}", "") ?: ""
    /**
     * Keyed by profile name, unlike conversations, which are keyed by URL hash.
     */
    fun setPendingRun(p: Profile, id: String) { sp.edit().putString("run_${p.name}", id).apply() }

    var deepSearch: Boolean get() = sp.getBoolean("deep_search", false)
    set(v) { sp.edit().putBoolean("deep_search", v).apply() }

    // accelere de base, borne a 0.6..2.0
    var speechRate: Float get() = sp.getFloat("speech_rate", 1.15f)
    set(v) { sp.edit().putFloat("speech_rate", v.coerceIn(0.6f, 2.0f)).apply() }

    // voix « den » imposee une seule fois (migration)
    var voice: String get() {
        // The first read forces "den" and sets the flag, replacing any voice written before that.
        // After that, values from the setter are kept.
        if (!sp.getBoolean("voix_naturelle_mise", false)) sp.edit().putBoolean("voix_naturelle_mise", true).putString("voice", "den").apply()
        return sp.getString("voice", "den") ?: "den"
    }
    set(v) { sp.edit().putString("voice", v).apply() }

    /**
     * The session comes from the open conversation, not from the stored profile list, so the copy
     * carries the session of that conversation, or an empty one if none was saved.
     */
    fun current(): Profile? = profiles.getOrNull(active)?.let {
        val s = conv(it).optString("session")
        it.copy(session = s)
    }

    fun saveSession(p: Profile, session: String) {
        // Writes to whichever conversation is open for this profile. The session field in the
        // profiles list is left unchanged.
        val cid = conv(p).optString("id")
        editConv(p, cid) { it.put("session", session) }
    }

    fun addOrReplace(p: Profile) {
        // A profile with the same URL is replaced, and the new one is added at the end and becomes
        // active.
        val l = profiles.filterNot { it.url == p.url }.toMutableList()
        l.add(p); profiles = l; active = l.size - 1
    }

    /**
     * active is reset to 0 whichever index was removed.
     */
    fun remove(i: Int) { profiles = profiles.filterIndexed { idx, _ -> idx != i }; active = 0 }

    // === Conversations (par profil) ==========================================
    private fun pk(p: Profile) = p.url.hashCode().toString()

    /**
     * Returns a newly parsed array, so changes to it are lost unless they are passed to saveConvs.
     */
    fun convs(p: Profile): JSONArray {
        val key = "convs_" + pk(p)
        val arr = try { JSONArray(sp.getString(key, "[]")) } catch (_: Throwable) { JSONArray() }
        // An empty or unparsable list triggers migration. It builds one conversation carrying the
        // stored profile's session.
        if (arr.length() == 0) {
            // migration : reprend la session/l'historique legacy (avant les conversations)
            val first = newConvJson("Conversation 1").put("session", profiles.firstOrNull { it.url == p.url }?.session ?: "")
            // Stores the new list and marks its id as open in one batch. Legacy history under
            // "h_<hash>" is copied to the per-conversation key, and the old key is left in place.
            val edit = sp.edit().putString(key, JSONArray().put(first).toString())
                .putString("conv_" + pk(p), first.getString("id"))
            val oldHist = sp.getString("h_" + pk(p), null)
            if (oldHist != null) edit.putString("h_" + pk(p) + "_" + first.getString("id"), oldHist)
            edit.apply()
            return JSONArray().put(first)
        }
        return arr
    }
    private fun saveConvs(p: Profile, a: JSONArray) { sp.edit().putString("convs_" + pk(p), a.toString()).apply() }
    /**
     * The id is "c" followed by the current time in milliseconds, written in base 36.
     */
    private fun newConvJson(title: String) = JSONObject()
        .put("id", "c" + System.currentTimeMillis().toString(36))
        .put("title", title).put("session", "").put("folder", "").put("persona", "").put("skills", "")
        .put("created", System.currentTimeMillis()).put("updated", System.currentTimeMillis())

    // conversation ouverte (garantit qu'une existe toujours)
    fun conv(p: Profile): JSONObject {
        val a = convs(p); val id = sp.getString("conv_" + pk(p), "")
        for (i in 0 until a.length()) if (a.getJSONObject(i).optString("id") == id) return a.getJSONObject(i)
        // If the open id is missing or unknown, the last conversation is used. convs makes sure at
        // least one exists.
        return a.getJSONObject(a.length() - 1)
    }
    fun openConv(p: Profile, id: String) { sp.edit().putString("conv_" + pk(p), id).apply() }
    fun newConv(p: Profile): JSONObject {
        // The new conversation is added at the end and opened, so it is also what conv falls back
        // to.
        val c = newConvJson("Nouvelle conversation"); val a = convs(p); a.put(c); saveConvs(p, a)
        openConv(p, c.getString("id")); return c
    }
    fun editConv(p: Profile, id: String, fn: (JSONObject) -> Unit) {
        val a = convs(p)
        // Each matching entry gets a fresh updated time before fn runs. The array is saved even
        // when no id matches.
        for (i in 0 until a.length()) if (a.getJSONObject(i).optString("id") == id) fn(a.getJSONObject(i).put("updated", System.currentTimeMillis()))
        saveConvs(p, a)
    }
    fun deleteConv(p: Profile, id: String) {
        val a = convs(p); val rest = JSONArray()
        for (i in 0 until a.length()) if (a.getJSONObject(i).optString("id") != id) rest.put(a.getJSONObject(i))
        sp.edit().remove("h_" + pk(p) + "_" + id).apply()
        val fresh = rest.length() == 0
        saveConvs(p, if (fresh) rest.put(newConvJson("Nouvelle conversation")) else rest)
        // Deleting the last conversation saves a new one in its place (not the migration of an
        // empty list) and opens it. Deleting the open one opens the last remaining conversation.
        // Otherwise the open id stays as it was.
        if (fresh || sp.getString("conv_" + pk(p), "") == id)
            openConv(p, rest.getJSONObject(rest.length() - 1).getString("id"))
    }
    // Dossier d'une conversation : calcule une seule fois (date-heure + titre), stocke par conversation.
    fun folder(p: Profile): String {
        val c = conv(p)
        val cur = c.optString("folder")
        // Once stored, the folder never changes, even if the title changes later.
        if (cur.isNotEmpty()) return cur
        val dateStr = java.text.SimpleDateFormat("yyyy-MM-dd HH'h'mm", java.util.Locale.FRANCE)
            .format(java.util.Date(c.optLong("created")))
        // Characters other than letters, digits, space, apostrophe, underscore and hyphen become
        // spaces. Runs of spaces are then collapsed and the result is cut to 40 characters. For
        // example, "Hello, world!" at 14:05 gives the date, then "14h05 Hello world".
        val title = c.optString("title").replace(Regex("[^\\p{L}\\p{N} '_-]"), " ")
            .replace(Regex("\\s+"), " ").trim().take(40)
        val f = "$dateStr $title".trim()
        editConv(p, c.getString("id")) { it.put("folder", f) }
        return f
    }
    /**
     * The open conversation is looked up on every call, so history follows openConv.
     */
    private fun hk(p: Profile) = "h_" + pk(p) + "_" + conv(p).optString("id")
    fun history(p: Profile): JSONArray = try { JSONArray(sp.getString(hk(p), "[]")) } catch (e: Throwable) { JSONArray() }
    fun addHistory(p: Profile, role: String, text: String) {
        val h = history(p); h.put(JSONObject().put("r", role).put("t", text).put("at", System.currentTimeMillis()))
        // Only the newest 300 entries are kept. With 301 after appending, start is 1 and the
        // oldest entry is dropped.
        val keep = JSONArray(); val start = maxOf(0, h.length() - 300)
        for (i in start until h.length()) keep.put(h.get(i))
        sp.edit().putString(hk(p), keep.toString()).apply()
        // titre auto de la conversation depuis le 1er message utilisateur
        val c = conv(p); val curTitle = c.optString("title")
        // The title is set only from a user message while the title is still the default or empty,
        // with whitespace collapsed and the text cut to 48 characters. Otherwise an empty editConv
        // just updates the updated time.
        if (role == "user" && (curTitle == "Nouvelle conversation" || curTitle.isEmpty()))
            editConv(p, c.getString("id")) { it.put("title", text.replace(Regex("\\s+"), " ").trim().take(48)) }
        else editConv(p, c.getString("id")) { }
    }
    /**
     * Removes only the open conversation's history. The conversation entry itself stays.
     */
    fun clearHistory(p: Profile) { sp.edit().remove(hk(p)).apply() }
}
