/*
 * Shows a MiniSun over the lock screen for SunOverlay. open() marks the sun as wanted and starts
 * the activity with the state to show; a hide that comes before onCreate clears the mark, so the
 * late activity finishes at once. current is the live instance from onCreate to onDestroy.
 * Tapping the sun asks to dismiss the keyguard, opens MainActivity on the chat and finishes.
 */
package com.ixrozo.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout

/** Le mini-soleil posé sur l'écran verrouillé. */
class LockSunActivity : Activity() {

    var sun: MiniSun? = null; private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!wanted) { finish(); return }
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        val d = resources.displayMetrics.density
        val s = MiniSun(this) { openApp() }
        setContentView(FrameLayout(this).apply {
            addView(s, FrameLayout.LayoutParams((300 * d).toInt(), (230 * d).toInt(), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                .apply { bottomMargin = (36 * d).toInt() })
        })
        sun = s
        current = this
        s.state(intent.getStringExtra("state") ?: "idle")
        s.appear()
    }

    override fun onDestroy() {
        if (current === this) current = null
        sun?.destroy()
        super.onDestroy()
    }

    private fun openApp() {
        getSystemService(KeyguardManager::class.java).requestDismissKeyguard(this, null)
        runCatching {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra("chat", true)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    )
            )
        }
        setWanted(false)
        finish()
    }

    companion object {
        /** L'activité vivante, ou null. */
        @Volatile var current: LockSunActivity? = null; private set
        @Volatile private var wanted = false

        fun setWanted(v: Boolean) { wanted = v }

        fun open(ctx: Context, state: String) {
            wanted = true
            ctx.startActivity(
                Intent(ctx, LockSunActivity::class.java)
                    .putExtra("state", state)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
