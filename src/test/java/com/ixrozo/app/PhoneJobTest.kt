/*
 * Covers phone actions the agent's reply carries in fenced blocks. An alarm becomes an AlarmClock
 * intent, cards are pulled out, and a contact is called or texted after a confirmation given by
 * voice or through the bridge. Calendar events are added and read back. Unit checks cover
 * Decisions.phoneActions and cards on malformed input and PhoneTools on an unknown action. The
 * action helper clears events before each request, so every wait sees only that request's result.
 */
package com.ixrozo.app

import android.Manifest
import android.provider.AlarmClock
import android.speech.tts.TextToSpeech
import com.ixrozo.app.Harness.bridge
import com.ixrozo.app.Harness.event
import com.ixrozo.app.Harness.until
import ixrozo.stub.SendingSmsManager
import ixrozo.stub.contact
import ixrozo.stub.hear
import ixrozo.stub.phone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PhoneJobTest {
    @Test fun phoneBlocksRunAndCardsShow() {
        val a = Harness.open().get()
        Harness.service()
        // Drains activities started during setup so the next one read is the alarm.
        while (shadowOf(Harness.app).nextStartedActivity != null) Unit
        bridge(a).send("mets un réveil à 7h30 et fais une carte")
        until("réponse") { event("done") != null }
        val done = event("done")!!
        // The fenced blocks are removed from the text the page shows.
        assertTrue(!done.getString("text").contains("```"))
        // The expected card title is the request's first 40 characters, trimmed.
        assertEquals("mets un réveil à 7h30 et fais une carte".take(40).trim(),
            done.getJSONArray("cards").getJSONObject(0).getString("titre"))
        val alarm = shadowOf(Harness.app).nextStartedActivity
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.action)
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        assertTrue(event("action")!!.getBoolean("ok"))
    }

    @Test fun blocksAreCutFromProseAndTruncatedListsAreRepairedAndFlagged() {
        // The list is cut off inside a string, yet both actions are recovered and each is flagged
        // REPAIRED.
        val (prose, acts) = Decisions.phoneActions("Voilà.\n```telephone\n[{\"action\":\"alarme\",\"heure\":7},{\"action\":\"sms\",\"texte\":\"sal")
        assertEquals("Voilà.", prose)
        assertEquals(2, acts.size)
        assertTrue(acts.all { it.optBoolean(Decisions.REPAIRED) })
        // A repaired SMS still needs confirmation with the same arguments that skip it for an
        // intact SMS in ConfirmJobTest.
        assertTrue(Decisions.needsConfirm(acts[0], true, "oui"))
        // An empty block yields no actions and leaves a stray brace in the prose untouched.
        assertEquals("Dis {bonjour" to emptyList<JSONObject>(), Decisions.phoneActions("```telephone\n```\nDis {bonjour"))
        // The card with an empty title is dropped and only "T" is kept.
        val (_, cards) = Decisions.cards("a ```carte {\"titre\":\"\"} ``` b ```carte {\"titre\":\"T\"}```")
        assertEquals(listOf("T"), cards.map { it.getString("titre") })
        // An unknown action returns its message as data and asks the agent to reply.
        val r = PhoneTools(Harness.app).run(JSONObject().put("action", "inconnue"))
        assertEquals("action inconnue", r.data)
        assertTrue(r.needsReply)
    }

    /** Le téléphone relié, ses autorisations données. */
    private fun phoneOpen(): MainActivity {
        phone()
        val a = Harness.open().get()
        shadowOf(Harness.app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        return a
    }

    /**
     * Returns Any because data is a String for some actions and a JSONObject for others.
     */
    private fun action(a: MainActivity, text: String): Any {
        Harness.events.clear()
        bridge(a).send(text)
        until("action") { event("action") != null }
        return event("action")!!.get("data")
    }

    @Config(shadows = [SendingSmsManager::class])
    @Test fun aContactNamedByVoiceIsCalledAndTextedWithThePermission() {
        val a = phoneOpen()
        contact("Hélène Dupont", "06 11 22 33 44")
        val svc = Harness.service()
        // Fires the TTS init callback by hand so the service can speak.
        shadowOf(svc.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        bridge(a).talk()
        until { svc.state == VoiceService.State.LISTENING }
        hear("appelle helene")
        // A pending question with the service listening again means the question was spoken and an
        // answer is awaited.
        until("question dite") { svc.pending != null && svc.state == VoiceService.State.LISTENING }
        while (shadowOf(Harness.app).nextStartedActivity != null) Unit
        hear("oui")
        // The spoken "oui" dials the contact's number with its spaces removed.
        assertEquals("tel:0611223344", shadowOf(Harness.app).nextStartedActivity.dataString)

        bridge(a).send("envoie un sms à Hélène : à demain")
        until("question") { svc.pending != null }
        Harness.events.clear()
        bridge(a).confirm(true)
        until("SMS") { event("action") != null }
        // The number from the contacts is used without spaces.
        assertEquals("SMS envoyé au 0611223344", event("action")!!.getString("data"))
    }

    @Test fun anEventAddedIsReadBackForItsDayAndAnUnreadableDateIsSaid() {
        val a = phoneOpen()
        Harness.service()
        // The date is read back in French with its weekday, and an event starting at 10:00 is
        // expected to end at 11:00.
        assertEquals("ajouté : dentiste le lundi 28 décembre 2026 10:00", action(a, "ajoute à l'agenda dentiste le 2026-12-28T10:00"))
        val day = action(a, "agenda du 2026-12-28") as JSONObject
        val ev = day.getJSONArray("evenements").getJSONObject(0)
        assertEquals("dentiste" to "Personnel", ev.getString("titre") to ev.getString("agenda"))
        assertEquals("lundi 28 décembre 2026 11:00", ev.getString("fin"))
        assertEquals(0, (action(a, "agenda du 2026-12-29") as JSONObject).getJSONArray("evenements").length())
        // A word instead of a date in the expected format gets this message back.
        assertEquals("date de début illisible (format attendu AAAA-MM-JJTHH:MM)", action(a, "rappelle-moi pain le demain"))
    }
}
