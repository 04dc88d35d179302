/*
 * Decides what to do with the elder's replies and the model's streamed messages: whether an SMS or
 * a call still needs a spoken yes, which fenced card and phone blocks a message contains, and how
 * loudly to alert. `scan` cuts the fenced blocks out of the prose, using `jsonEnd` to find where
 * each JSON value closes. `parseOne` and `repair` then try the raw fragment first and, failing
 * that, a patched copy flagged with `REPAIRED`. `needsConfirm` reads that flag, so an action
 * rebuilt from a truncated block always asks again. Nothing here keeps state; the regexes are
 * compiled once.
 */
package com.ixrozo.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Les décisions pures de IXROZO : confirmation d'un SMS ou d'un appel, extraction des cartes
 * et des actions téléphone d'un message, niveau d'une alerte.
 */
object Decisions {

    /** Marqueur posé sur toute décision que l'on a dû réparer : jamais prise telle quelle. */
    const val REPAIRED = "_repare"

    /** Formules d'accord et de refus reconnues dans la réponse de l'aîné. */
    private val YES = Regex(
        """^\s*(oui|ouais|ok|okay|d'accord|vas-y|vas y|c'est bon|parfait|confirme|je confirme|envoie|envoie-le|appelle|lance|autorise)\b""",
        RegexOption.IGNORE_CASE
    )
    /**
     * The first alternative is anchored at the start, but "ne l'envoie pas" and "ne l'appelle pas"
     * match anywhere in the reply.
     */
    private val NO = Regex(
        """^\s*(non|nan|pas maintenant|annule|laisse|stop|refuse|surtout pas)\b|\bne (l')?(envoie|appelle) pas\b""",
        RegexOption.IGNORE_CASE
    )

    /**
     * A reply is a yes only if it starts with an agreement word and `NO` finds nothing, so "ok, ne
     * l'envoie pas" is false.
     */
    fun isYes(t: String) = YES.containsMatchIn(t) && !NO.containsMatchIn(t)
    fun isNo(t: String) = NO.containsMatchIn(t)

    /** Faut-il que l'aîné redise « oui » avant qu'on n'envoie un SMS ou n'appelle ? */
    fun needsConfirm(action: String, asked: Boolean, lastUser: String): Boolean =
        (action == "sms" || action == "appeler") && !(asked && isYes(lastUser))

    /** Décision réparée : toujours soumise à confirmation. */
    fun needsConfirm(a: JSONObject, asked: Boolean, lastUser: String): Boolean =
        a.optBoolean(REPAIRED) || needsConfirm(a.optString("action"), asked, lastUser)

    /**
     * SMS text is cut to 160 characters. Other actions show `destination`, or `url` when
     * `destination` is empty, cut to 100 characters.
     */
    fun label(a: JSONObject): String = when (a.optString("action")) {
        "sms" -> "Envoyer un SMS à ${who(a)} : « ${a.optString("texte").take(160)} »"
        "appeler" -> "Appeler ${who(a)}"
        else -> "Action demandée : ${a.optString("action")} ${a.optString("destination").ifEmpty { a.optString("url") }.take(100)}"
    }

    /**
     * `optString` gives "" for a missing key, so the first non-empty key in this order wins.
     */
    private fun who(a: JSONObject) = listOf("nom", "contact", "numero", "numéro", "destinataire")
        .firstNotNullOfOrNull { a.optString(it).takeIf(String::isNotEmpty) } ?: "ce contact"

    /** Fin du JSON qui commence à [from], en ignorant l'intérieur des chaînes de caractères ; -1 si non fermé. */
    private fun jsonEnd(s: String, from: Int): Int {
        // `depth` counts brackets of both kinds without checking that they pair up. It returns the
        // index of the closer that brings `depth` back to zero. For `{"a":"}"}`, the brace inside
        // the string is ignored and the last index is returned. `scan` always passes an index that
        // holds an opener.
        var depth = 0; var str = false; var esc = false
        for (i in from until s.length) {
            val c = s[i]
            when {
                str -> when { esc -> esc = false; c == '\\' -> esc = true; c == '"' -> str = false }
                c == '"' -> str = true
                c == '[' || c == '{' -> depth++
                c == ']' || c == '}' -> if (--depth == 0) return i
            }
        }
        return -1
    }

    /** Répare un fragment JSON tronqué : guillemets typographiques, virgules avant une
     *  fermeture, chaîne et conteneurs restés ouverts. Ne parse pas. */
    fun repair(raw: String): String {
        // Typographic quotes become plain quotes before the scan, so they count as string
        // delimiters. A comma directly before `}` or `]` is dropped.
        val j = raw.trim()
            .replace('“', '"').replace('”', '"')
            .replace(Regex(""",\s*([}\]])"""), "$1")
        // Holds the expected closers in opening order. A closer pops the top without checking its
        // kind.
        val stack = ArrayDeque<Char>()
        var str = false; var esc = false
        for (c in j) when {
            str -> when { esc -> esc = false; c == '\\' -> esc = true; c == '"' -> str = false }
            c == '"' -> str = true
            c == '[' -> stack.addLast(']')
            c == '{' -> stack.addLast('}')
            c == ']' || c == '}' -> if (stack.isNotEmpty()) stack.removeLast()
        }
        // If the text ends inside a string, a quote closes it first. Then trailing spaces and
        // commas go. For `[{"a":"b`, the result is `[{"a":"b"` followed by `}]`.
        val cut = (if (str) j + "\"" else j).trimEnd().trimEnd(',')
        // Pops until the stack is empty, so the innermost container is closed first.
        return cut + generateSequence { stack.removeLastOrNull() }.joinToString("")
    }

    /** Façon d'alerter : avec son, sans son, ou pas du tout. */
    enum class Alert { BRUYANTE, SILENCIEUSE, IGNOREE }

    /** Critique : toujours sonore. À partir de 20 alertes du jour : ignorée. « important » ne
     *  sonne qu'entre 7 h et 22 h, hors ne-pas-déranger et sous 6 alertes du jour ; le reste
     *  est silencieux. */
    fun alert(niveau: String, hour: Int, today: Int, dnd: Boolean): Alert = when {
        // Order matters: `critique` is checked before the cap of 20. At 23 h, or with 6 alerts
        // today, "important" is silent; at 10 h with 5 alerts it sounds.
        niveau == "critique" -> Alert.BRUYANTE
        today >= 20 -> Alert.IGNOREE
        dnd || hour >= 22 || hour < 7 || today >= 6 -> Alert.SILENCIEUSE
        niveau == "important" -> Alert.BRUYANTE
        else -> Alert.SILENCIEUSE
    }

    /** Date « (jusqu'au AAAA-MM-JJ) » en fin d'entrée, ou null. */
    private val UNTIL = Regex("""\(jusqu'au (\d{4}-\d{2}-\d{2})\)\s*$""")
    /**
     * Matches only when the parenthesised date ends the entry; trailing whitespace is allowed.
     */
    fun until(entry: String): String? = UNTIL.find(entry)?.groupValues?.get(1)

    /** Rendu vocal : apostrophes normalisées, guillemets, parenthèses et crochets retirés,
     *  espaces resserrés. */
    fun cleanForVoice(s: String): String {
        // Each removed mark becomes a space, and the runs of spaces are then collapsed into one.
        return s.replace('\u2019', '\'')
            .replace(Regex("[«»\"“”‹›„()\\[\\]{}]"), " ")
            .replace(Regex("\\s+"), " ").trim()
    }

    /** Retire du texte les blocs ouverts par [opener] et renvoie (texte visible, fragments JSON).
     *  Hors mode [strict], un bloc dont le JSON n'est pas fermé masque toute la suite du texte. */
    private fun scan(
        text: String,
        opener: Regex,
        strict: Boolean
    ): Pair<String, List<String>> {
        val out = StringBuilder()
        val fr = ArrayList<String>()
        var i = 0
        while (true) {
            // Each pass copies the prose between the last stop `i` and the next opener into `out`.
            val th = opener.find(text, i) ?: break
            out.append(text, i, th.range.first)
            val afterOpener = th.range.last + 1
            // JSON starts at the first `{` or `[` anywhere after the opener, even past later
            // prose.
            val rel = text.substring(afterOpener).indexOfFirst { it == '{' || it == '[' }
            val jsonAt = if (rel < 0) -1 else rel + afterOpener
            val end = if (jsonAt >= 0) jsonEnd(text, jsonAt) else -1
            // For an unclosed block, non-strict mode (streaming) drops everything from the opener
            // to the end of the text.
            if (end < 0) {
                if (!strict) {
                    i = text.length
                    continue
                }
                // Strict mode keeps the fragment up to the next fence, or to the end, for repair;
                // a block with no JSON before its fence keeps none. The scan then resumes after
                // that fence.
                val fence = text.indexOf("```", afterOpener)
                if (jsonAt >= 0 && (fence < 0 || jsonAt < fence)) fr.add(text.substring(jsonAt, if (fence >= 0) fence else text.length))
                i = if (fence >= 0) fence + 3 else text.length
            } else {
                i = end + 1
                fr.add(text.substring(jsonAt, i))
                // Skips whitespace and the closing fence after a closed value, so they don't leak
                // into the prose.
                Regex("""^\s*```""").find(text.substring(i))?.let { i += it.range.last + 1 }
            }
        }
        if (i < text.length) out.append(text, i, text.length)
        // Removed blocks leave blank runs behind; three or more newlines shrink to one empty line.
        return out.toString().replace(Regex("\\n{3,}"), "\n\n").trim() to fr
    }

    /** Extrait les cartes titrées d'un message ; renvoie aussi la prose qui les entoure. */
    fun cards(t: String): Pair<String, List<JSONObject>> {
        val (prose, frames) = scan(t, Regex("""```\s*carte\b""", RegexOption.IGNORE_CASE), true)
        // Fragments that fail even after repair are dropped, and so are objects whose `titre` is
        // blank.
        val out = frames.mapNotNull(::parseOne).filter { it.optString("titre").isNotBlank() }
        return prose to out
    }

    /** Pendant le streaming : masque les blocs carte, y compris celui encore ouvert et tout ce
     *  qui le suit. */
    fun hideOpenCard(partial: String): String =
        scan(partial, Regex("""```\s*carte\b""", RegexOption.IGNORE_CASE), false).first

    /** JSON d'un bloc téléphone : objet, ou liste d'actions. Une liste mutilée passe par la
     *  réparation, et ses actions sont marquées réparées. */
    fun phoneActions(t: String): Pair<String, List<JSONObject>> {
        val (prose, frames) = scan(t, Regex("""```\s*(?:telephone|téléphone|phone)\b""", RegexOption.IGNORE_CASE), true)
        val out = ArrayList<JSONObject>()
        for (f in frames) {
            // A fragment that already parses as an array keeps its objects unmarked. Elements that
            // are not objects are skipped.
            val arr = runCatching { JSONArray(f) }.getOrNull()
            when {
                arr != null -> for (i in 0 until arr.length())
                    arr.optJSONObject(i)?.let(out::add)
                // An array that fails to parse is repaired, and every object recovered from it is
                // marked `REPAIRED`.
                f.trimStart().startsWith("[") -> {
                    val a = runCatching { JSONArray(repair(f)) }.getOrNull()
                    if (a != null) for (i in 0 until a.length())
                        a.optJSONObject(i)?.let { out.add(it.put(REPAIRED, true)) }
                }
                else -> parseOne(f)?.let(out::add)
            }
        }
        return prose to out
    }

    /**
     * Hides phone blocks the same way `hideOpenCard` hides card blocks.
     */
    fun hideOpenPhone(partial: String): String =
        scan(partial, Regex("""```\s*(?:telephone|téléphone|phone)\b""", RegexOption.IGNORE_CASE), false).first

    /** Parse un objet JSON tel quel, sinon après réparation (alors marqué réparé), sinon null. */
    private fun parseOne(raw: String): JSONObject? =
        runCatching { JSONObject(raw) }.getOrNull() ?: runCatching { JSONObject(repair(raw)).put(REPAIRED, true) }.getOrNull()
}
