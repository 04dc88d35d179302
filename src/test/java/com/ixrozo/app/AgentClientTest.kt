package com.ixrozo.app

import com.ixrozo.app.Harness.server
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentClientTest {
    private class Got : AgentClient.Listener {
        val end = CountDownLatch(1); var text = ""; var error = ""; var run = ""
        val runStarted = CountDownLatch(1)
        override fun onRun(runId: String) { run = runId; runStarted.countDown() }
        override fun onDelta(text: String) {}
        override fun onDone(full: String, session: String) { text = full; end.countDown() }
        override fun onError(msg: String) { error = msg; end.countDown() }
        fun await() = assertTrue(end.await(15, TimeUnit.SECONDS))
    }
    private fun profile(url: String = server.url, key: String = server.key) = Profile("Stub", url, key)

    @Test fun serverWithoutRunsFallsBackToChatCompletions() {
        val g = Got()
        AgentClient().send(profile(server.chatOnlyUrl), "salut", g)
        g.await()
        assertEquals("Tu as dit : « salut ».", g.text)
    }

    @Test fun refusedKeyAsksToPairAgain() {
        val g = Got()
        AgentClient().send(profile(key = "mauvaise-cle-de-test"), "salut", g)
        g.await()
        assertEquals("Clé refusée : refais la liaison avec le QR code", g.error)
    }

    @Test fun steerJoinsTheRunningRunAndResumeFindsItsOutput() {
        val c = AgentClient(); val g = Got()
        c.send(profile(), "une longue réponse qui prend son temps pour arriver au bout", g)
        assertTrue(g.runStarted.await(10, TimeUnit.SECONDS))
        val ok = CountDownLatch(1); c.steer("plus court") { if (it) ok.countDown() }
        assertTrue(ok.await(10, TimeUnit.SECONDS))
        g.await()
        assertTrue(g.text.endsWith("(Consigne prise en compte : plus court)"))
        val again = Got()
        AgentClient().resume(profile(), g.run, again)
        again.await()
        assertEquals(g.text, again.text)
    }

    @Test fun stopEndsTheRunOnTheServerAndReportsNothingMore() {
        val c = AgentClient(); val g = Got()
        c.send(profile(), "une longue réponse qui prend son temps pour arriver au bout", g)
        assertTrue(g.runStarted.await(10, TimeUnit.SECONDS))
        c.stop()
        assertEquals(null, c.activeRun)
        val after = Got()
        AgentClient().resume(profile(), g.run, after)
        after.await()
        assertTrue(after.text.length < "Tu as dit : « une longue réponse qui prend son temps pour arriver au bout ».".length)
        assertEquals(1L, g.end.count)
    }
}
