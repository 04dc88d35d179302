/*
 * Follows a reply from input to speech through the voice service. Text heard by the stub
 * recognizer or sent through the bridge reaches the stub server. The answer is spoken either by
 * the natural voice, fetched as audio and cached under cacheDir/voix, or by the phone's
 * TextToSpeech. Each test marks the engine as initialized by calling its onInit listener by hand
 * before anything is said.
 */
package com.ixrozo.app

import android.speech.tts.TextToSpeech
import com.ixrozo.app.Harness.bridge
import com.ixrozo.app.Harness.event
import com.ixrozo.app.Harness.until
import ixrozo.stub.PlayingMediaPlayer
import ixrozo.stub.hear
import ixrozo.stub.phoneVoice
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceJobTest {
    @Test fun heardTextIsSentAndTheReplySpokenWithThePhoneVoiceWhenTheNaturalOneFails() {
        val a = Harness.open().get()
        val svc = Harness.service()
        shadowOf(svc.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        bridge(a).talk()
        until { svc.state == VoiceService.State.LISTENING }
        hear("quelle heure est-il")
        // The stub server answers Tu as dit : « quelle heure est-il »., and the spoken line has
        // lost the guillemets, which leaves a space before the full stop.
        until("réponse dite") { shadowOf(svc.tts).spokenTextList.isNotEmpty() }
        // La voix naturelle (« den ») vient du serveur ; le lecteur ne sait pas la jouer ici :
        // la phrase passe à la voix du téléphone.
        assertEquals("Tu as dit : quelle heure est-il .", shadowOf(svc.tts).lastSpokenText)
        assertTrue(JSONArray(bridge(a).heard()).toString().contains("quelle heure est-il"))
        // Phrase dite (TtsListener), réponse finie : retour à la veille du mot d'appel.
        until("veille") { svc.state == VoiceService.State.WAKE }
        assertTrue(svc.replyDone)

        // A rate of 3.0 comes back from Prefs as 2.0, so the rate is capped.
        bridge(a).setRate(3.0)
        assertEquals(2.0f, Prefs(a).speechRate)
        assertEquals("den", JSONArray(bridge(a).voices()).getJSONObject(0).getString("code"))
        bridge(a).setSpeakAlways(true)
        // With speak-always on, the reply to typed text is spoken too and becomes the second entry
        // of the spoken list. The page also receives a done event.
        bridge(a).send("écrit")
        until("réponse écrite dite") { shadowOf(svc.tts).spokenTextList.size == 2 }
        assertTrue(event("done") != null)
    }

    @Config(shadows = [PlayingMediaPlayer::class])
    @Test fun naturalVoiceIsFetchedFromTheServerAndPlayedToTheEnd() {
        val a = Harness.open().get()
        val svc = Harness.service()
        shadowOf(svc.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        bridge(a).testVoice()
        // Each poll runs the main looper for 100 ms so the shadowed player can advance, and the
        // wait ends when pendingUtterances reaches 0.
        until("voix naturelle jouée") { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); svc.pendingUtterances == 0 }
        // The natural voice played the sentence, so nothing went to TextToSpeech, and the fetched
        // audio left two files in cacheDir/voix.
        assertTrue(shadowOf(svc.tts).spokenTextList.isEmpty())
        assertEquals(2, File(a.cacheDir, "voix").list()!!.size)
    }

    @Test fun aChosenPhoneVoiceSaysTheReplyWithNothingFetched() {
        ShadowTextToSpeech.addVoice(phoneVoice)
        val a = Harness.open().get()
        val svc = Harness.service()
        shadowOf(svc.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("fr-fr-x-standard", JSONArray(bridge(a).voices()).getJSONObject(1).getString("code"))
        bridge(a).setVoice("fr-fr-x-standard")
        bridge(a).setSpeakAlways(true)
        bridge(a).send("bonjour")
        until("réponse dite") { shadowOf(svc.tts).spokenTextList.isNotEmpty() }
        assertEquals("fr-fr-x-standard", shadowOf(svc.tts).currentVoice.name)
        // File.list() gives null for a folder that does not exist. With a phone voice chosen, no
        // audio was fetched and the voix cache was never made.
        assertNull(File(a.cacheDir, "voix").list())
    }
}
