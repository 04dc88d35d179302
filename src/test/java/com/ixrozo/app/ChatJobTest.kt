/*
 * Runs one chat turn end to end. The harness opens MainActivity and starts VoiceService, the text
 * goes in through the page bridge, and the reply comes back as a "done" event with token usage and
 * is recorded in history. The test then creates, renames, switches and deletes conversations,
 * checking that each one keeps its own history.
 */
package com.ixrozo.app

import com.ixrozo.app.Harness.bridge
import com.ixrozo.app.Harness.event
import com.ixrozo.app.Harness.until
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatJobTest {
    @Test fun textGoesToTheAgentAndTheReplyToThePageAndHistory() {
        val a = Harness.open().get()
        Harness.service()
        val b = bridge(a)
        b.send("bonjour toi")
        // until pumps the main looper, so the service's posted events reach the page hook.
        until("réponse") { event("done") != null }
        assertEquals("Tu as dit : « bonjour toi ».", event("done")!!.getString("text"))
        assertTrue(event("usage")!!.getInt("total_tokens") > 0)
        val h = JSONArray(b.history())
        // History entries use r for the role and t for the text. Entry 0 is the user turn and
        // entry 1 is the reply echoing it.
        assertEquals("user", h.getJSONObject(0).getString("r"))
        assertTrue(h.getJSONObject(1).getString("t").contains("bonjour toi"))

        // Conversations : une nouvelle est vide, chacune garde son historique.
        val first = JSONObject(b.convs()).getString("active")
        b.newChat()
        val second = JSONObject(b.convs()).getString("active")
        assertNotEquals(first, second)
        assertEquals(0, JSONArray(b.history()).length())
        // The stored title comes back trimmed.
        b.renameConv(second, "  Courses  ")
        b.setConvPersona(second, "Chef", "cuisine")
        // Index 1 is the second conversation, listed after the first one created.
        val c = JSONObject(b.convs()).getJSONArray("list").getJSONObject(1)
        assertEquals("Courses", c.getString("title"))
        assertEquals("Chef", c.getString("persona"))
        b.openConv(first)
        assertEquals(2, JSONArray(b.history()).length())
        b.deleteConv(first)
        // Deleting the active conversation makes the remaining one active.
        assertEquals(second, JSONObject(b.convs()).getString("active"))
        b.deleteConv(second)
        val left = JSONObject(b.convs()).getJSONArray("list")
        assertEquals(1, left.length())
        // Deleting the last conversation leaves one fresh default conversation, not an empty list.
        assertEquals("Nouvelle conversation", left.getJSONObject(0).getString("title"))
    }
}
