/*
 * Draws the sun on the surface that the car host gives: a disc in the colour of VoiceService's
 * state (MiniSun.colorOf) with the state's label under it, redrawn every 300 ms on the main looper
 * while the surface is there. onSurfaceDestroyed and stop() end the redraws.
 */
package com.ixrozo.app

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer

/** Le mini-soleil sur l'écran de la voiture. */
class CarSun(private val ctx: Context) : SurfaceCallback {

    private val main = Handler(Looper.getMainLooper())
    private var box: SurfaceContainer? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val tick = object : Runnable {
        override fun run() { draw(); main.postDelayed(this, 300) }
    }

    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
        main.post { box = surfaceContainer; main.removeCallbacks(tick); tick.run() }
    }

    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) = stop()

    fun stop() { main.post { main.removeCallbacks(tick); box = null } }

    private fun draw() {
        val b = box ?: return
        val s = b.surface?.takeIf { it.isValid } ?: return
        val state = VoiceService.instance?.state?.name?.lowercase() ?: "off"
        val c = runCatching { s.lockCanvas(null) }.getOrNull() ?: return
        try {
            val r = minOf(b.width, b.height) / 6f
            c.drawColor(0xFF06091C.toInt())
            paint.color = MiniSun.colorOf(state)
            c.drawCircle(b.width / 2f, b.height / 2f - r / 2, r, paint)
            paint.color = Color.WHITE
            paint.textSize = 18 * maxOf(b.dpi, 160) / 160f
            c.drawText(LABELS[state] ?: state, b.width / 2f, b.height / 2f + r + paint.textSize, paint)
        } finally {
            s.unlockCanvasAndPost(c)
        }
    }

    private companion object {
        val LABELS = mapOf(
            "off" to "Ixrozo est éteint",
            "idle" to "Touchez « Parler »",
            "wake" to "J'attends le mot d'appel",
            "listening" to "Je vous écoute…",
            "thinking" to "Je réfléchis…",
            "speaking" to "Je parle…",
        )
    }
}
