/*
 * Handles cloud voice callbacks: a finished line goes straight to the service's TTS listener, and
 * an unavailable natural voice falls back to speaking the text with the phone's TextToSpeech.
 */
package com.ixrozo.app

import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log

/** Auditeur du moteur cloud : lecture terminée ou voix naturelle indisponible. */
class CloudListener(private val owner: VoiceService) : CloudVoice.Listener {
    override fun done(id: String) {
        Log.d("ixrozo", "voix lue $id")
        owner.ttsListener.onDone(id)
    }

    override fun fallback(text: String, id: String) {
        owner.log("voix naturelle indisponible : voix du téléphone")
        Diag.ev("voix_secours")
        // With no ready phone engine nothing can be spoken, so the id is settled at once and the
        // reply flow keeps moving.
        if (!owner.ttsReady) {
            owner.cloud.fallbackDone(id)
            owner.ttsListener.onDone(id)
            return
        }
        val args = Bundle().apply {
            putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
        }
        owner.tts?.speak(text, TextToSpeech.QUEUE_ADD, args, id)
    }
}
