/*
 * Receives TextToSpeech progress callbacks and posts each to the service's main handler, where the
 * utterance id decides between listening, returning to thinking or finishing the reply.
 */
package com.ixrozo.app

import android.speech.tts.UtteranceProgressListener

/** Remet les décisions de parole et d'écoute sur le fil principal Android. */
class TtsListener(private val owner: VoiceService) : UtteranceProgressListener() {
    override fun onStart(id: String) {
        owner.main.post { owner.firstWord() }
    }

    override fun onDone(id: String) {
        owner.main.post {
            owner.cloud.fallbackDone(id)
            if (id == "ack") {
                owner.main.removeCallbacks(owner.ackTimeout)
                // The flag is cleared before listening so a repeated done for "ack" starts
                // listening only once.
                if (owner.acking) {
                    owner.acking = false
                    owner.listen()
                }
            } else if (id == "wait") {
                // message d'attente terminé sans autre phrase en cours :
                // on repasse en "réflexion".
                if (owner.state == VoiceService.State.SPEAKING && !owner.replyDone &&
                    owner.pendingUtterances == 0
                ) {
                    owner.setState(VoiceService.State.THINKING)
                }
            } else {
                // Other ids count down pending lines, floored at zero; at zero a finished reply
                // releases focus, otherwise a pending question opens listening.
                owner.pendingUtterances = maxOf(0, owner.pendingUtterances - 1)
                if (owner.pendingUtterances == 0 && owner.replyDone) {
                    owner.dropFocus()
                    owner.afterReply()
                } else if (owner.pendingUtterances == 0 && owner.pending != null) {
                    owner.dropFocus()
                    owner.listenForAnswer()
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onError(id: String) {
        onDone(id)
    }
}
