/*
 * Keeps one MiniSun on screen, either as a floating overlay window or, when the device is locked
 * or the display is off, through LockSunActivity. Public methods post their work to the main
 * looper, so shown, onLock and sun change only on the main thread. show() picks the mode on first
 * display, and again when the lock changes. level, voice and text forward to whichever sun is live
 * and are dropped while nothing is shown. hideSoon schedules the shared hideNow runnable, which any
 * later show or hide cancels first.
 */
package com.ixrozo.app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.WindowManager

/**
 * Le mini-soleil flottant, par-dessus les autres applis.
 * Une fenêtre minuscule collée au bas de l'écran qui ne capte pas le doigt
 * ailleurs que sur sa bulle.
 *
 * Chaque changement d'état lui est poussé via show().
 */
class SunOverlay(private val ctx: Context) {

    private val wm = ctx.getSystemService(WindowManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private var sun: MiniSun? = null
    private var shown = false
    /** Vrai tant que le soleil est posé sur l'écran verrouillé. */
    private var onLock = false
    private val hideNow = Runnable { hide() }

    /**
     * Converts dp to pixels and truncates; for example, 36 dp at density 2.75 gives 99 px.
     */
    private fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * Not focusable and not touch-modal, so touches outside the 300×230 dp window pass through to
     * the app beneath. The window sits 36 dp above the bottom edge.
     */
    private fun params() = WindowManager.LayoutParams(
        dp(300), dp(230),
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        android.graphics.PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; y = dp(36) }

    private fun locked(): Boolean {
        val km = ctx.getSystemService(KeyguardManager::class.java)
        val pm = ctx.getSystemService(PowerManager::class.java)
        // A screen that is off counts as locked, so a sun shown while the display is dark goes to
        // the lock-screen activity.
        return km.isKeyguardLocked || !pm.isInteractive
    }

    fun show(state: String) {
        main.post {
            main.removeCallbacks(hideNow)
            if (!Settings.canDrawOverlays(ctx)) return@post
            // Écran verrouillé → bascule sur un soleil posé sur l'écran verrouillé : hide() est
            // posté, ce show est donc reposté derrière lui.
            if (shown && onLock != locked()) { hide(); show(state); return@post }
            if (!shown) {
                onLock = locked()
                if (onLock) {
                    LockSunActivity.open(ctx, state)
                } else {
                    // The MiniSun is created once and reused across shows; tapping it calls
                    // openApp.
                    val s = sun ?: MiniSun(ctx) { openApp() }.also { sun = it }
                    // If addView throws, the error is logged and the runnable returns before shown
                    // is set, so the next show() tries again.
                    runCatching { wm.addView(s, params()) }.onFailure { Log.e("ixrozo", "soleil flottant", it) }.getOrElse { return@post }
                    s.appear()
                }
                shown = true
                Log.d("ixrozo", "soleil affiché ${if (onLock) "(écran verrouillé)" else "(par-dessus les applis)"}")
            }
            target()?.state(state)
        }
    }

    /** Le soleil vivant à l'instant (verrouillé → celui de l'écran verrouillé). */
    private fun target(): MiniSun? = if (onLock) LockSunActivity.current?.sun else sun

    fun level(v: Float) { if (shown) main.post { target()?.level(v) } }
    fun voice(v: Float) { if (shown) main.post { target()?.voice(v) } }
    fun text(t: String) { if (shown) main.post { target()?.text(t) } }

    /** Masque le soleil affiché après [ms] millisecondes. */
    fun hideSoon(ms: Long = 1800L) {
        main.post {
            main.removeCallbacks(hideNow)
            // Removing the pending runnable first means a repeated call restarts the delay rather
            // than queuing a second hide.
            if (shown) main.postDelayed(hideNow, ms)
        }
    }

    fun hide() {
        main.post {
            main.removeCallbacks(hideNow)
            if (!shown) return@post
            if (onLock) {
                LockSunActivity.setWanted(false)
                LockSunActivity.current?.finish()
            } else {
                runCatching { wm.removeView(sun) }
            }
            shown = false
        }
    }

    fun destroy() {
        hide(); main.post { sun?.destroy(); sun = null }
    }

    private fun openApp() {
        hide()
        runCatching {
            // NEW_TASK is required to start an activity from a non-Activity context.
            // REORDER_TO_FRONT and SINGLE_TOP bring an existing MainActivity forward instead of
            // stacking a new one. A failed launch is swallowed by runCatching.
            ctx.startActivity(
                Intent(ctx, MainActivity::class.java)
                    .putExtra("chat", true)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    )
            )
        }
    }
}
