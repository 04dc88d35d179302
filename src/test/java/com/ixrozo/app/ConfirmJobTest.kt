/*
 * Checks that actions needing consent wait for an answer. A local SMS launches its SENDTO intent
 * only after a yes and nothing after a no. An approval asked for by the server carries a runId,
 * and a yes lets the server's run finish. A second test covers how Decisions reads spoken answers
 * and when it asks at all.
 */
package com.ixrozo.app

import android.content.Intent
import com.ixrozo.app.Harness.bridge
import com.ixrozo.app.Harness.event
import com.ixrozo.app.Harness.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfirmJobTest {
    @Test fun smsWaitsForAYesAndServerApprovalsGoBack() {
        val a = Harness.open().get()
        val svc = Harness.service()
        val app = shadowOf(Harness.app)
        bridge(a).send("envoie un sms à 0612345678 : coucou")
        until("question") { event("confirm") != null }
        assertEquals("Envoyer un SMS à 0612345678 : « coucou »", event("confirm")!!.getString("label"))
        // Drains earlier started activities so the next one read is the SMS intent.
        while (app.nextStartedActivity != null) Unit
        bridge(a).confirm(true)
        val sms = app.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:0612345678", sms.dataString)
        // Answering clears the pending question.
        assertNull(svc.pending)

        // Clearing events makes until wait for the new question, not the previous one.
        Harness.events.clear()
        bridge(a).send("envoie un sms à 0612345678 : encore")
        until("question") { event("confirm") != null }
        bridge(a).confirm(false)
        assertNull(app.nextStartedActivity)

        Harness.events.clear()
        bridge(a).send("supprime le brouillon")
        until("demande d'accord") { event("confirm") != null }
        // The runId shows that this question came from the server rather than from a local phone
        // action.
        assertTrue(svc.pending!!.has("runId"))
        bridge(a).confirm(true)
        until("réponse") { event("done") != null }
        assertEquals("Approuvé : c'est fait pour « supprime le brouillon ».", event("done")!!.getString("text"))
    }

    @Test fun spokenAnswersAreReadAsYesOrNo() {
        assertTrue(Decisions.isYes("oui vas-y"))
        // The negation outweighs the leading "ok", so this is not read as a yes.
        assertFalse(Decisions.isYes("ok, ne l'envoie pas"))
        assertTrue(Decisions.isNo("non merci"))
        // In these cases an SMS with the second argument true and the answer "oui" needs no
        // question, a call with false needs one, and an alarm with false and an empty answer does
        // not.
        assertFalse(Decisions.needsConfirm("sms", true, "oui"))
        assertTrue(Decisions.needsConfirm("appeler", false, "oui"))
        assertFalse(Decisions.needsConfirm("alarme", false, ""))
    }
}
