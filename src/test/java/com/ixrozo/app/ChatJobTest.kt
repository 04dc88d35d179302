package com.ixrozo.app

import com.ixrozo.app.Harness.bridge
import com.ixrozo.app.Harness.event
import com.ixrozo.app.Harness.until
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatJobTest {
    @Test fun textGoesToTheAgentAndTheReplyToThePageAndHistory() {
        val a = Harness.open().get()
        Harness.service()
        bridge(a).send("bonjour toi")
        until("réponse") { event("done") != null }
        assertEquals("Tu as dit : « bonjour toi ».", event("done")!!.getString("text"))
        val h = JSONArray(bridge(a).history())
        assertEquals("user", h.getJSONObject(0).getString("r"))
        assertTrue(h.getJSONObject(1).getString("t").contains("bonjour toi"))
    }
}
