package com.ixrozo.app

import android.provider.AlarmClock
import com.ixrozo.app.Harness.bridge
import com.ixrozo.app.Harness.event
import com.ixrozo.app.Harness.until
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneJobTest {
    @Test fun phoneBlocksRunAndCardsShow() {
        val a = Harness.open().get()
        Harness.service()
        while (shadowOf(Harness.app).nextStartedActivity != null) Unit
        bridge(a).send("mets un réveil à 7h30 et fais une carte")
        until("réponse") { event("done") != null }
        val done = event("done")!!
        assertTrue(!done.getString("text").contains("```"))
        assertEquals("mets un réveil à 7h30 et fais une carte".take(40).trim(),
            done.getJSONArray("cards").getJSONObject(0).getString("titre"))
        val alarm = shadowOf(Harness.app).nextStartedActivity
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.action)
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        assertTrue(event("action")!!.getBoolean("ok"))
    }

    @Test fun blocksAreCutFromProseAndTruncatedListsAreRepairedAndFlagged() {
        val (prose, acts) = Decisions.phoneActions("Voilà.\n```telephone\n[{\"action\":\"alarme\",\"heure\":7},{\"action\":\"sms\",\"texte\":\"sal")
        assertEquals("Voilà.", prose)
        assertEquals(2, acts.size)
        assertTrue(acts.all { it.optBoolean(Decisions.REPAIRED) })
        assertTrue(Decisions.needsConfirm(acts[0], true, "oui"))
        val (_, cards) = Decisions.cards("a ```carte {\"titre\":\"\"} ``` b ```carte {\"titre\":\"T\"}```")
        assertEquals(listOf("T"), cards.map { it.getString("titre") })
        val r = PhoneTools(Harness.app).run(JSONObject().put("action", "inconnue"))
        assertEquals("action inconnue", r.data)
        assertTrue(r.needsReply)
    }
}
