/*
 * Turns one JSON action into an effect on the phone: it launches native apps through intents, or
 * reads and writes the calendar and contacts providers. It returns a Result telling whether it
 * worked and whether the answer should be reported back. run dispatches on the "action" key, and
 * ok and fail build the Results. Calendar writes parse the time, pick a calendar, insert the event
 * and then insert a reminder that needs the new event's id. Calls, SMS and contact search share
 * findContacts, which compares names through spoken. Web searches and routes first check
 * canOpenNow, which reads VoiceService.uiVisible, and fall back to a tap-to-open notification.
 */
package com.ixrozo.app

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.SearchManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.SmsManager
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ixrozo agit sur le téléphone avec les applications natives via des Intents et les
 * fournisseurs de contenu Android (agenda, contacts).
 *
 * Actions : appeler, sms, mail, agenda_ajouter (date ISO AAAA-MM-JJTHH:MM), agenda_lire,
 * rappel, contacts_chercher, ouvrir_app, musique, note_keep, recherche_web, itineraire,
 * alarme, minuteur.
 */
class PhoneTools(private val ctx: Context) {
  /**
   * Outcome of one action: data is either a message string or a JSONObject, and needsReply is true
   * when the content should be reported rather than just confirmed.
   */
  class Result(val action: String, val ok: Boolean, val data: Any?, val needsReply: Boolean)

  /**
   * run uses this to pick a fallback intent, or to fail, when the permission is not currently
   * granted.
   */
  private fun has(p: String) = ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

  /**
   * Any exception while starting, such as no app handling the intent, becomes false, which ok
   * turns into a "no app" failure; NEW_TASK is added because ctx may not be an Activity.
   */
  private fun start(i: Intent): Boolean =
    try { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }
    catch (e: Throwable) { false }

  /** vrai si l'on peut ouvrir tout de suite : interface visible, ou overlay permis
   *  ET écran déverrouillé */
  private fun canOpenNow(): Boolean {
    val km = ctx.getSystemService(KeyguardManager::class.java)
    // The second case needs both conditions: overlays allowed and the keyguard unlocked.
    return VoiceService.uiVisible || (Settings.canDrawOverlays(ctx) && !km.isKeyguardLocked)
  }

  private fun notifyOpen(i: Intent, label: String) {
    val nm = ctx.getSystemService(NotificationManager::class.java)
    // The channel is created before every post so the first notification works too; creating an
    // existing channel id again leaves it in place.
    nm.createNotificationChannel(
      NotificationChannel("ixrozo_vue", "Documents à ouvrir", NotificationManager.IMPORTANCE_HIGH))
    // The request code and the notification id both come from label.hashCode(), so a second post
    // with the same label replaces the first (UPDATE_CURRENT refreshes the intent), while
    // different labels stack.
    val pi = PendingIntent.getActivity(ctx, label.hashCode(),
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    nm.notify(label.hashCode(), NotificationCompat.Builder(ctx, "ixrozo_vue")
      .setSmallIcon(R.drawable.ic_notif).setContentTitle(label)
      .setContentText("Touche pour l'ouvrir").setContentIntent(pi)
      .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).build())
  }

  /**
   * Always returns true: a direct open that throws falls through to the notification instead of
   * failing the action.
   */
  private fun view(url: String, label: String): Boolean {
    // ouverture directe dans ViewerActivity si possible, sinon une notification
    // permet d'ouvrir le document plus tard
    if (canOpenNow()) try { ViewerActivity.open(ctx, url); return true } catch (_: Throwable) {}
    // When the notification is tapped, ViewerActivity receives the address through the "url"
    // extra.
    val i = Intent(ctx, ViewerActivity::class.java).putExtra("url", url)
    notifyOpen(i, label)
    return true
  }
  /**
   * A lookup that throws, for example because the package is absent, counts as not installed.
   */
  private fun installed(pkg: String): Boolean =
    try { ctx.packageManager.getPackageInfo(pkg, 0); true } catch (e: Throwable) { false }

  /**
   * The patterns with a time come before the date-only one, and the one with seconds before the
   * one with minutes, because a shorter pattern would also accept the leading part of a longer
   * string and lose its end; a date alone gives local midnight.
   */
  private val fmtIn = listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")
  private fun time(s: String?): Long? {
    if (s.isNullOrBlank()) return null
    // Strict parsing rejects out-of-range fields such as month 13; each failure is swallowed and
    // the next pattern is tried, and null means none matched.
    for (f in fmtIn) try {
      return SimpleDateFormat(f, Locale.FRANCE).apply {
        timeZone = TimeZone.getDefault(); isLenient = false
      }.parse(s.trim())!!.time
    } catch (e: Throwable) {}
    return null
  }
  /**
   * Formats in the default time zone with French day and month names, for replies and event lists.
   */
  private fun show(t: Long): String =
    SimpleDateFormat("EEEE d MMMM yyyy HH:mm", Locale.FRANCE).format(t)

  /** EXÉCUTE une action JSON (clé "action" obligatoire). */
  fun run(a: JSONObject): Result {
    // A missing key yields "", which reaches the else branch and gives "action inconnue".
    val k = a.optString("action")
    // A SecurityException, for example a permission revoked after the check, becomes a permission
    // failure; any other exception reports its message.
    return try {
      when (k) {
        "appeler" -> {
          val num = number(a) ?: return fail(k, "contact introuvable")
          // sans permission CALL_PHONE : DIAL ouvre le composeur pré-rempli
          if (!has(Manifest.permission.CALL_PHONE))
            // ACTION_DIAL needs no permission and only pre-fills the number, so the user still
            // confirms the call.
            ok(k, start(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$num"))))
          else ok(k, start(Intent(Intent.ACTION_CALL, Uri.parse("tel:$num"))))
        }
        "sms" -> {
          val num = number(a) ?: return fail(k, "contact introuvable")
          // An absent "texte" gives an empty body.
          val txt = a.optString("texte")
          if (has(Manifest.permission.SEND_SMS)) {
            @Suppress("DEPRECATION")
            val sm = ctx.getSystemService(SmsManager::class.java)
            // divideMessage splits long text into parts sent as one multipart message; no sent or
            // delivery intents are passed, so success here means handed to SmsManager.
            sm.sendMultipartTextMessage(num, null, sm.divideMessage(txt), null, null)
            Result(k, true, "SMS envoyé au $num", false)
          } else ok(k, start(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$num"))
              .putExtra("sms_body", txt)))
        }
        "mail" -> {
          // The recipient comes from the "a" key through EXTRA_EMAIL; the bare "mailto:" limits
          // handlers to mail apps.
          val i = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(a.optString("a")))
            .putExtra(Intent.EXTRA_SUBJECT, a.optString("objet"))
            .putExtra(Intent.EXTRA_TEXT, a.optString("texte"))
          // viser Outlook si demandé, sinon Gmail s'il est demandé ou installé, sinon le choix
          val pkg = when {
            a.optString("app").lowercase() == "outlook" -> "com.microsoft.office.outlook"
            // Gmail is chosen when asked for, or simply when installed and no Outlook request was
            // made; with app "" and Gmail present, Gmail is targeted.
            a.optString("app").lowercase() == "gmail" || installed("com.google.android.gm") -> "com.google.android.gm"
            else -> null
          }
          // A package is pinned only when installed, otherwise the system resolves among mail
          // apps.
          if (pkg != null && installed(pkg)) i.setPackage(pkg)
          ok(k, start(i))
        }
        "agenda_ajouter" -> {
          val titre = a.optString("titre")
          val d = a.optString("debut"); val f = a.optString("fin")
          // Reminder lead time defaults to 30 minutes when "rappel_min" is absent.
          val rappel = a.optInt("rappel_min", 30)
          agendaAdd(a, titre, d, f, rappel)
        }
        "agenda_lire" -> agendaRead(a)
        "rappel" -> {
          // rappel = événement d'agenda avec alerte au début : 15 min par défaut
          // puisqu'aucune fin n'est donnée
          val titre = "⏰ " + a.optString("titre"); val quand = a.optString("quand")
          // An empty end makes time return null, so agendaAdd applies the 15-minute duration, and
          // a lead of 0 fires the alert at the event start.
          agendaAdd(a, titre, quand, "", 0)
        }
        "contacts_chercher" -> contacts(a.optString("nom"))
        "ouvrir_app" -> openApp(a.optString("nom"))
        "musique" -> ok(k, start(Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
          .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*")
          .putExtra(SearchManager.QUERY, a.optString("requete"))))
        "note_keep" -> {
          val i = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, a.optString("titre", "Note"))
            .putExtra(Intent.EXTRA_TEXT, a.optString("texte"))
          // viser Keep s'il est là, sinon le choix d'appli
          if (installed("com.google.android.keep")) i.setPackage("com.google.android.keep")
          // getPackage is non-null only when Keep was pinned; otherwise the send is wrapped in a
          // chooser.
          val target = if (i.getPackage() != null) i else Intent.createChooser(i, "Enregistrer la note")
          ok(k, start(target))
        }
        "recherche_web" -> ok(k, view(
          "https://www.google.com/search?q=${Uri.encode(a.optString("requete"))}",
          "Recherche : ${a.optString("requete")}"))
        "itineraire" -> {
          val dest = a.optString("destination")
          val d = Uri.encode(dest)
          // Waze is used only when requested (case-insensitively) and installed; otherwise the
          // navigation URI is used, and if nothing handles it ok reports a failure.
          val i = if (a.optString("app").equals("waze", true) && installed("com.waze"))
            Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?q=$d&navigate=yes"))
          else Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$d"))
          if (canOpenNow()) ok(k, start(i))
          else {
            // téléphone verrouillé : une notification à toucher, et la réponse le signale
            notifyOpen(i, "Itinéraire vers $dest")
            // ok is true but needsReply is true, so the locked-phone message is passed on to be
            // spoken.
            Result(k, true, "le téléphone est verrouillé : l'itinéraire n'est pas lancé, une notification « Touche pour l'ouvrir » attend sur le téléphone ; dis-le en une phrase", true)
          }
        }
        "alarme" -> ok(k, start(Intent(AlarmClock.ACTION_SET_ALARM)
          .putExtra(AlarmClock.EXTRA_HOUR, a.optInt("heure"))
          .putExtra(AlarmClock.EXTRA_MINUTES, a.optInt("minute"))
          .putExtra(AlarmClock.EXTRA_MESSAGE, a.optString("libelle", "Ixrozo"))
          .putExtra(AlarmClock.EXTRA_SKIP_UI, true)))
        "minuteur" -> ok(k, start(Intent(AlarmClock.ACTION_SET_TIMER)
          .putExtra(AlarmClock.EXTRA_LENGTH, a.optInt("secondes", 60))
          .putExtra(AlarmClock.EXTRA_MESSAGE, a.optString("libelle", "Ixrozo"))
          .putExtra(AlarmClock.EXTRA_SKIP_UI, true)))
        else -> fail(k, "action inconnue")
      }
    } catch (e: SecurityException) { fail(k, "autorisation refusée sur le téléphone")
    } catch (e: Exception) { fail(k, e.message ?: "erreur") }
  }

  /**
   * A successful start gives a silent "fait"; a failed one becomes a failure that must be
   * reported.
   */
  private fun ok(act: String, started: Boolean) =
    if (started) Result(act, true, "fait", false) else fail(act, "aucune application du téléphone ne sait le faire")
  /**
   * Every failure sets needsReply, so errors are always surfaced.
   */
  private fun fail(act: String, why: String) = Result(act, false, why, true)

  // --- agenda ---
  private fun agendaRead(a: JSONObject): Result {
    if (!has(Manifest.permission.READ_CALENDAR)) return fail("agenda_lire", "accès à l'agenda non autorisé")
    // With no readable "debut", the range starts today at 00:00:00 local time.
    val du = time(a.optString("debut")) ?: Calendar.getInstance().apply {
      set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
    }.timeInMillis
    // "jours" is clamped to 1..31; for 3 days au = du + 3 × 86,400,000 = du + 259,200,000 ms.
    val au = du + (a.optInt("jours", 1).coerceIn(1, 31)) * 86_400_000L
    // The Instances URI takes the begin and end milliseconds as path segments, and rows are
    // occurrences inside that window.
    val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
      .also { ContentUris.appendId(it, du); ContentUris.appendId(it, au) }.build()
    // At most 60 events are collected, in ascending start order.
    val out = JSONArray()
    ctx.contentResolver.query(uri, arrayOf(CalendarContract.Events.TITLE,
      CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
      CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.ALL_DAY,
      CalendarContract.Instances.CALENDAR_DISPLAY_NAME), null, null, "begin ASC")?.use { c ->
      while (c.moveToNext() && out.length() < 60)
        // Null text columns become "", and ALL_DAY equal to 1 becomes journee true.
        out.put(JSONObject().put("titre", c.getString(0) ?: "")
          .put("debut", show(c.getLong(1))).put("fin", show(c.getLong(2)))
          .put("lieu", c.getString(3) ?: "").put("journee", c.getInt(4) == 1)
          .put("agenda", c.getString(5) ?: ""))
    }
    // needsReply is true so the event list is read back, along with the window actually used.
    return Result("agenda_lire", true,
      JSONObject().put("du", show(du)).put("au", show(au)).put("evenements", out), true)
  }

  // agenda où écrire : un calendrier VISIBLE et en écriture, celui marqué principal
  // si présent, sinon le premier modifiable
  private fun writableCalendar(): Long? {
    // Only visible calendars whose access level is at least contributor are considered.
    ctx.contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
      arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY,
        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL),
      "${CalendarContract.Calendars.VISIBLE}=1 AND " +
      "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL}>=${CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR}",
      null, null)?.use { c ->
      var first: Long? = null
      // Rows A (not primary) then B (primary) return B; if no row is primary, the first row A is
      // returned. Returning inside use still closes the cursor.
      while (c.moveToNext()) {
        if (first == null) first = c.getLong(0)
        if (c.getInt(1) == 1) return c.getLong(0)
      }
      return first
    }
    // A null cursor gives null, which agendaAdd reports as no writable calendar.
    return null
  }

  /**
   * Checks run in order (permission, start time, calendar) and each returns a failure named after
   * the JSON action; the reminder is inserted only after the event exists.
   */
  private fun agendaAdd(a: JSONObject, titre: String, deb: String, fin: String, rappelMin: Int): Result {
    if (!has(Manifest.permission.WRITE_CALENDAR)) return fail(a.optString("action"), "accès à l'agenda non autorisé")
    val d = time(deb) ?: return fail(a.optString("action"), "date de début illisible (format attendu AAAA-MM-JJTHH:MM)")
    // durée par défaut sans fin donnée : 15 min pour un rappel, 1 h sinon
    val dureeMin = if (a.optString("action") == "rappel") 15 else 60
    // Without a readable end, a reminder lasts 15 minutes (d + 900,000 ms) and any other event
    // lasts one hour (d + 3,600,000 ms).
    val f = time(fin) ?: (d + dureeMin * 60_000L)
    val cal = writableCalendar() ?: return fail(a.optString("action"), "aucun agenda modifiable sur le téléphone")
    // insert returns null when the provider refuses, which becomes a failure before any reminder
    // is written.
    val uri = ctx.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
      put(CalendarContract.Events.CALENDAR_ID, cal)
      put(CalendarContract.Events.TITLE, titre)
      put(CalendarContract.Events.DTSTART, d)
      put(CalendarContract.Events.DTEND, f)
      // The provider requires a time zone for timed events; the device zone matches the one used
      // by time.
      put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
      put(CalendarContract.Events.EVENT_LOCATION, a.optString("lieu"))
      put(CalendarContract.Events.DESCRIPTION, a.optString("description"))
      // Flags the event as having alarms so the Reminders row inserted next is used.
      put(CalendarContract.Events.HAS_ALARM, 1)
    }) ?: return fail(a.optString("action"), "l'agenda a refusé l'ajout")
    // rappel paramétrable : minutes avant (0 = au début)
    ctx.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, ContentValues().apply {
      // The new event's id is the last path segment of the URI returned by the event insert.
      put(CalendarContract.Reminders.EVENT_ID, uri.lastPathSegment!!.toLong())
      // Negative lead times are clamped to 0, meaning an alert at the start.
      put(CalendarContract.Reminders.MINUTES, rappelMin.coerceAtLeast(0))
      put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
    })
    // needsReply is false; the confirmation string is kept as data.
    return Result(a.optString("action"), true, "ajouté : $titre le ${show(d)}", false)
  }

  // --- contacts ---
  /** forme PARLÉE d'un nom : minuscules sans accents, sons proches ramenés à une même
   *  écriture, lettres doublées simplifiées, pour comparer des noms dictés à l'oral. */
  private fun spoken(t: String): String {
    // Lowercases, splits accented letters (NFD), drops the marks and turns any other
    // non-alphanumeric run into a space: "Hélène" becomes "helene".
    val s = java.text.Normalizer.normalize(t.lowercase(Locale.FRANCE), java.text.Normalizer.Form.NFD)
      .replace(Regex("\\p{M}+"), "").replace(Regex("[^a-z0-9]+"), " ")
    // "eau" is replaced before "au" so it becomes "o" and not "eo"; then "philippe" becomes
    // "filippe", and collapsing doubled letters gives "filipe".
    return s.replace("eau", "o").replace("au", "o").replace("ph", "f")
      .replace(Regex("(.)\\1"), "$1").trim()
  }

  // cherche dans les contacts ; renvoie aussi COMBIEN de numéros l'appli voit :
  // si l'accès est limité à quelques-uns, Ixrozo peut le dire
  private fun findContacts(q: String): Pair<JSONArray, Int> {
    // seen counts every phone row read, including rows with no name and rows that do not match.
    val arr = JSONArray(); var seen = 0
    // With no permission or a blank query, the result is empty and seen is 0.
    if (!has(Manifest.permission.READ_CONTACTS) || q.isBlank()) return arr to seen
    val mots = spoken(q).split(" ").filter { it.isNotEmpty() }
    // Dedup is on the number with spaces removed, so one number stored twice appears once.
    val dedup = HashSet<String>()
    ctx.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
      arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
             ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.use { c ->
      while (c.moveToNext()) {
        seen++
        val nom = c.getString(0) ?: continue
        val sp = spoken(nom).split(" ")
        // chaque mot demandé doit commencer un des mots du nom du contact
        if (arr.length() < 10 && mots.all { m -> sp.any { it.startsWith(m) } }) {
          val n = (c.getString(1) ?: "").replace(" ", "")
          if (dedup.add(n)) arr.put(JSONObject().put("nom", nom).put("numero", n))
        }
      }
    }
    return arr to seen
  }

  // numéro à appeler/SMS : donné, ou premier contact correspondant au nom demandé
  private fun number(a: JSONObject): String? {
    val direct = a.optString("numero")
    // A given number wins over a contact lookup, with spaces removed.
    if (direct.isNotBlank()) return direct.replace(" ", "")
    val m = findContacts(a.optString("contact")).first
    // The first match in provider order is used; no match gives null, which callers report as
    // contact not found.
    return if (m.length() >= 1) m.getJSONObject(0).getString("numero") else null
  }
  private fun contacts(q: String): Result {
    // Checked here as well so a missing permission is reported instead of an empty list.
    if (!has(Manifest.permission.READ_CONTACTS)) return fail("contacts_chercher", "accès aux contacts non autorisé")
    val (arr, seen) = findContacts(q)
    val out = JSONObject().put("trouves", arr).put("contacts_lisibles", seen)
    // peu de numéros vus = accès aux contacts probablement limité dans les réglages
    if (seen < 5) out.put("note", "l'appli ne voit que $seen numéro(s) : l'accès aux contacts est sans doute limité à quelques contacts dans les réglages Android")
    return Result("contacts_chercher", true, out, true)
  }

  // --- applications installées ---
  private fun openApp(name: String): Result {
    val pm = ctx.packageManager
    val n = name.lowercase(Locale.FRANCE)
    // Only apps with a launcher activity are candidates, paired as package and visible label.
    val apps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
      .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
    // Exact label matches (ignoring case) sort first, and the stable sort keeps the rest in order;
    // for "notes", a "Notes" app is picked before "Notes rapides".
    val hit = apps.sortedBy { if (it.second.lowercase(Locale.FRANCE) == n) 0 else 1 }
      .firstOrNull { it.second.lowercase(Locale.FRANCE).contains(n) }
      ?: return fail("ouvrir_app", "application « $name » introuvable")
    // A package with no launch intent gives false, which ok turns into a failure.
    val started = pm.getLaunchIntentForPackage(hit.first)?.let { start(it) } ?: false
    return ok("ouvrir_app", started)
  }

  /**
   * Static entry points that pass the text straight to Decisions and return its result unchanged.
   */
  companion object {
    /** Extraction déléguée à Decisions : texte à lire et actions trouvées. */
    fun extract(text: String): Pair<String, List<JSONObject>> = Decisions.phoneActions(text)
    /** Texte partiel à montrer pendant le streaming (Decisions.hideOpenPhone). */
    fun visiblePart(partial: String): String = Decisions.hideOpenPhone(partial)
  }
}
