/*
 * The small sun that SunOverlay and LockSunActivity show. It is drawn on a Canvas with no images:
 * a disc whose colour gives the voice state, whose radius grows with the microphone level
 * (level) or the speaking level (voice), and a short caption under it. Levels run from 0 to 1
 * and fall back to 0 on each change of state. Tapping the view calls onTap.
 */
package com.ixrozo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Le mini-soleil : un disque coloré selon l'état, qui respire avec la voix. */
class MiniSun(ctx: Context, private val onTap: () -> Unit) : View(ctx) {

    /** Couleur du disque pour l'état courant. */
    var color = colorOf("idle"); private set
    /** Niveau 0..1 (micro ou voix) qui agrandit le disque. */
    var amp = 0f; private set
    var caption: String? = null; private set

    private val disc = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 15 * resources.displayMetrics.density
        setShadowLayer(4f, 0f, 1f, Color.BLACK)
    }

    init { setOnClickListener { onTap() } }

    /** Apparition en fondu. */
    fun appear() { alpha = 0f; animate().alpha(1f).setDuration(250).start() }

    fun state(s: String) { color = colorOf(s); amp = 0f; invalidate() }

    fun level(v: Float) { amp = v.coerceIn(0f, 1f); invalidate() }

    fun voice(v: Float) = level(v)

    /** Légende courte : seule la fin d'un long texte reste. */
    fun text(t: String?) {
        caption = t?.trim()?.takeIf { it.isNotEmpty() }?.let { if (it.length > 48) "…" + it.takeLast(47) else it }
        invalidate()
    }

    fun destroy() { animate().cancel(); setOnClickListener(null) }

    override fun onDraw(canvas: Canvas) {
        val r = minOf(width, height) / 5f
        val cy = height / 2f - ink.textSize
        disc.color = color
        canvas.drawCircle(width / 2f, cy, r * (1 + 0.4f * amp), disc)
        caption?.let { canvas.drawText(it, width / 2f, cy + r * 1.5f + ink.textSize, ink) }
    }

    companion object {
        /** Une couleur par état du service ; gris pour « off » et tout état inconnu. */
        fun colorOf(state: String): Int = when (state) {
            "idle" -> 0xFFFFC107
            "wake" -> 0xFF26A69A
            "listening" -> 0xFF42A5F5
            "thinking" -> 0xFFAB47BC
            "speaking" -> 0xFFFF7043
            else -> 0xFF9E9E9E
        }.toInt()
    }
}
