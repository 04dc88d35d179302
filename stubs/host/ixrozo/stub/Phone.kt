// Stand-ins for the phone's own parts that Robolectric lacks: its contacts and calendar providers, its SMS service and a speech engine voice.
/*
 * Used by the start and the tests. [phone] gives the app the two providers, as the phone's
 * `com.android.contacts` and `com.android.calendar`, each over an SQLite base in memory with one
 * table per path: the contacts' phone numbers (added by [contact]), and one visible, writable,
 * primary calendar « Personnel » with the events and reminders that the app inserts; the Instances
 * query answers the events of its window. [SendingSmsManager] divides a text as the network does
 * and prints each SMS sent. [phoneVoice] is the French voice of the phone's speech engine.
 */
package ixrozo.stub

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.speech.tts.Voice
import android.telephony.SmsManager
import java.util.Locale
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSmsManager

/** A provider over an SQLite base in memory: the table is the last path segment that isn't an id. */
class PhoneProvider(vararg tables: String) : ContentProvider() {
    val db: SQLiteDatabase = SQLiteDatabase.create(null).apply { tables.forEach { execSQL("CREATE TABLE $it") } }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    private fun table(uri: Uri) = uri.pathSegments.last { it.toLongOrNull() == null }

    /** `instances/when/<début>/<fin>` : the events that overlap the window, with their calendar's name. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        if (uri.pathSegments[0] == "instances") db.query("(SELECT e.*, e.dtstart AS begin, e.dtend AS end, c.calendar_displayName" +
            " FROM events e JOIN calendars c ON c._id = e.calendar_id)", projection, "begin < ? AND end > ?",
            arrayOf(uri.pathSegments[3], uri.pathSegments[2]), null, null, sort)
        else db.query(table(uri), projection, selection, args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        db.insert(table(uri), null, values).takeIf { it >= 0 }?.let { ContentUris.withAppendedId(uri, it) }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = db.update(table(uri), values, selection, args)
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete(table(uri), selection, args)
}

/** Gives the app the phone's contacts and calendar providers. */
fun phone() {
    ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY,
        PhoneProvider("phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)"))
    val calendar = PhoneProvider(
        "calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, visible INTEGER, calendar_access_level INTEGER, isPrimary INTEGER)",
        "events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT," +
            " eventLocation TEXT, description TEXT, hasAlarm INTEGER, allDay INTEGER DEFAULT 0)",
        "reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)")
    calendar.db.insert("calendars", null, ContentValues().apply {
        put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personnel"); put(CalendarContract.Calendars.VISIBLE, 1)
        put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
        put(CalendarContract.Calendars.IS_PRIMARY, 1)
    })
    ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, calendar)
}

/** Adds someone to the phone's contacts. */
fun contact(name: String, number: String) {
    RuntimeEnvironment.getApplication().contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply {
        put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name); put(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
    })
}

/** The phone's SMS service: a text of more than 160 characters goes in parts of 153; each SMS sent is printed. */
@Implements(SmsManager::class)
class SendingSmsManager : ShadowSmsManager() {
    @Implementation
    fun divideMessage(text: String): ArrayList<String> = if (text.length <= 160) arrayListOf(text) else ArrayList(text.chunked(153))

    @Implementation
    override fun sendMultipartTextMessage(to: String, from: String?, parts: ArrayList<String>,
                                          sent: ArrayList<android.app.PendingIntent>?, delivered: ArrayList<android.app.PendingIntent>?) {
        Start.out("sms> $to : ${parts.joinToString("")}")
        super.sendMultipartTextMessage(to, from, parts, sent, delivered)
    }
}

/** The French voice of the phone's speech engine. */
val phoneVoice get() = Voice("fr-fr-x-standard", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet())
