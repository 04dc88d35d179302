/*
 * Tests AgentClient against the shared stub agent server and against throwaway bare HTTP servers.
 * Each test hands a Got listener to send, steer, resume or stop, then waits on its latches and
 * checks what it recorded. The cases cover the chat/completions fallback, error messages for
 * empty, failing or refused replies, steering a running run and resuming it from a fresh client,
 * and stop silencing both the run and the fallback paths.
 */
package com.ixrozo.app

import com.ixrozo.app.Harness.server
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentClientTest {
    /**
     * The end latch is released by either onDone or onError, so await returns on whichever comes
     * first. dones counts onDone calls, so a second terminal callback can be detected.
     */
    private class Got : AgentClient.Listener {
        val end = CountDownLatch(1); var text = ""; var error = ""; var run = ""; var dones = 0
        val runStarted = CountDownLatch(1); val delta = CountDownLatch(1)
        override fun onRun(runId: String) { run = runId; runStarted.countDown() }
        override fun onDelta(text: String) { delta.countDown() }
        override fun onDone(full: String, session: String) { text = full; dones++; end.countDown() }
        override fun onError(msg: String) { error = msg; end.countDown() }
        /**
         * Fails the test if neither terminal callback arrives within 15 seconds.
         */
        fun await() = assertTrue(end.await(15, TimeUnit.SECONDS))
    }
    private fun profile(url: String = server.url, key: String = server.key) = Profile("Stub", url, key)

    /** Un serveur en clair qui répond à chaque chemin par son code seul, sans corps (404 ailleurs). */
    private fun bare(vararg codes: Pair<String, Int>, use: (Profile) -> Unit) {
        // Port 0 lets the system pick a free port, which is read back from s.address.port when the
        // profile is built.
        val s = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // Length -1 sends the headers with no body. Paths missing from codes get 404, so
        // bare("/v1/runs" to 200) answers the launch with an empty 200 and every other path with
        // 404.
        s.createContext("/") { ex -> ex.sendResponseHeaders(codes.toMap()[ex.requestURI.path] ?: 404, -1); ex.close() }
        s.start()
        // The finally block stops the server even when an assertion inside use fails.
        try { use(Profile("Nu", "http://localhost:${s.address.port}", "k")) } finally { s.stop(0) }
    }

    @Test fun serverWithoutRunsFallsBackToChatCompletions() {
        val g = Got()
        AgentClient().send(profile(server.chatOnlyUrl), "salut", g)
        g.await()
        assertEquals("Tu as dit : « salut ».", g.text)
        // The pause gives a late second callback time to arrive, so dones == 1 shows the fallback
        // finished exactly once.
        Thread.sleep(300)
        assertEquals(1, g.dones)
    }

    @Test fun anEmptyLaunchReplyOrAFailingChatIsAnError() {
        val g = Got()
        bare("/v1/runs" to 200) { AgentClient().send(it, "salut", g); g.await() }
        assertEquals("Réponse du serveur illisible", g.error)
        val c = Got()
        // Here /v1/runs gets 404 and chat/completions gets 500, and the expected message carries
        // that status code.
        bare("/v1/chat/completions" to 500) { AgentClient().send(it, "salut", c); c.await() }
        assertEquals("Erreur du serveur (500)", c.error)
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
        // steer acts on the running run, so the test waits for its id first.
        assertTrue(g.runStarted.await(10, TimeUnit.SECONDS))
        // Only a true result from steer releases ok.
        val ok = CountDownLatch(1); c.steer("plus court") { if (it) ok.countDown() }
        assertTrue(ok.await(10, TimeUnit.SECONDS))
        g.await()
        assertTrue(g.text.endsWith("(Consigne prise en compte : plus court)"))
        val again = Got()
        // A fresh client reaches the same text from the run id alone.
        AgentClient().resume(profile(), g.run, again)
        again.await()
        assertEquals(g.text, again.text)
    }

    @Test fun stopEndsTheRunOnTheServerAndReportsNothingMore() {
        val c = AgentClient(); val g = Got()
        c.send(profile(), "une longue réponse qui prend son temps pour arriver au bout", g)
        assertTrue(g.runStarted.await(10, TimeUnit.SECONDS))
        c.stop()
        // stop clears activeRun right away.
        assertEquals(null, c.activeRun)
        val after = Got()
        AgentClient().resume(profile(), g.run, after)
        after.await()
        // A resumed text shorter than the full echo shows the server ended the run before it
        // completed.
        assertTrue(after.text.length < "Tu as dit : « une longue réponse qui prend son temps pour arriver au bout ».".length)
        // A count of 1 means g got neither onDone nor onError after stop.
        assertEquals(1L, g.end.count)
        // Le repli chat/completions se tait aussi.
        val chat = Got()
        c.send(profile(server.chatOnlyUrl), "une longue réponse qui prend son temps pour arriver au bout", chat)
        // Waiting for the first delta makes stop land mid-stream on the fallback.
        assertTrue(chat.delta.await(10, TimeUnit.SECONDS))
        c.stop()
        Thread.sleep(300)
        assertEquals(1L, chat.end.count)
    }
}
