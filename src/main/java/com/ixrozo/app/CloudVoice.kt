/*
 * The natural voice: each line's audio comes from the agent server through fetch (CloudFetchRef,
 * i.e. VoiceService.cloudFetch) and is played in order on one worker thread. A line whose audio
 * can't be had goes to Listener.fallback, and the next line waits until fallbackDone settles it,
 * so the phone's voice and the natural one never overlap. stop() drops every queued line.
 */
package com.ixrozo.app

import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Voix naturelle du serveur, lue ligne par ligne ; repli sur la voix du téléphone. */
class CloudVoice(private val fetch: (String, Boolean) -> File?, private val listener: Listener) {

    interface Listener {
        fun done(id: String)
        fun fallback(text: String, id: String)
    }

    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var generation = 0
    @Volatile private var player: MediaPlayer? = null
    @Volatile private var playing: CountDownLatch? = null
    private val fallen = HashMap<String, CountDownLatch>()

    /** Met une ligne en file ; [cache] : phrase courte gardée sur le disque. */
    fun speak(text: String, id: String, cache: Boolean = false) {
        val gen = generation
        worker.execute {
            if (gen != generation) return@execute
            val f = runCatching { fetch(text, cache) }.getOrNull()
            if (gen != generation) return@execute
            if (f == null || !play(f)) {
                // La ligne part à la voix du téléphone : la suivante attend qu'elle soit dite.
                val wait = CountDownLatch(1)
                synchronized(fallen) { fallen[id] = wait }
                listener.fallback(text, id)
                wait.await(60, TimeUnit.SECONDS)
                synchronized(fallen) { fallen.remove(id) }
            } else if (gen == generation) listener.done(id)
        }
    }

    /** Joue le fichier jusqu'au bout ; faux s'il est illisible. */
    private fun play(f: File): Boolean {
        val end = CountDownLatch(1)
        val mp = MediaPlayer()
        return try {
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            mp.setDataSource(f.path)
            mp.setOnCompletionListener { end.countDown() }
            mp.setOnErrorListener { _, _, _ -> end.countDown(); true }
            mp.prepare()
            player = mp; playing = end
            mp.start()
            end.await(5, TimeUnit.MINUTES)
            true
        } catch (e: Exception) {
            false
        } finally {
            player = null; playing = null
            runCatching { mp.release() }
        }
    }

    /** La voix du téléphone a fini une ligne de repli. */
    fun fallbackDone(id: String) { synchronized(fallen) { fallen[id]?.countDown() } }

    fun stop() {
        generation++
        runCatching { player?.stop() }
        playing?.countDown()
        synchronized(fallen) { fallen.values.forEach { it.countDown() } }
    }
}
