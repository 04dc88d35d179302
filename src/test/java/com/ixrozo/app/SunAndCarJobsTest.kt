/*
 * Checks where the voice service shows its state while the main activity is paused: a MiniSun
 * overlay window, LockSunActivity when the keyguard is locked, and the car screen made by
 * IxrozoCarService. Each test drives the state, then polls with Harness.until until the shadow
 * window manager's views, the started activities or the notifications match. Resuming the activity
 * takes the sun away, and by then notification 7, posted after speech heard in the car, is gone.
 */
package com.ixrozo.app

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.view.WindowManager
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.navigation.model.NavigationTemplate
import com.ixrozo.app.Harness.until
import ixrozo.stub.hear
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class SunAndCarJobsTest {
    @Test fun sunShowsTheServiceStateOverOtherAppsAndOnTheLockScreen() {
        ShadowSettings.setCanDrawOverlays(true)
        val c = Harness.open()
        val svc = Harness.service()
        // The activity goes to the background before the state changes, and resume() below is
        // expected to take the sun away again.
        c.pause()
        svc.setState(VoiceService.State.THINKING)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(Harness.app.getSystemService(WindowManager::class.java))
        until("soleil") { wm.views.any { it is MiniSun } }
        val sun = wm.views.first { it is MiniSun } as MiniSun
        assertEquals(MiniSun.colorOf("thinking"), sun.color)
        c.resume()
        until("soleil caché") { wm.views.none { it is MiniSun } }

        shadowOf(Harness.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        c.pause()
        svc.setState(VoiceService.State.LISTENING)
        var lock: Intent? = null
        // With the keyguard locked, the state opens LockSunActivity. Robolectric only records the
        // start, so the caught intent is used to build that activity by hand.
        until("écran verrouillé") { shadowOf(Harness.app).nextStartedActivity?.takeIf {
            it.component?.className == LockSunActivity::class.java.name }?.also { lock = it } != null }
        val l = Robolectric.buildActivity(LockSunActivity::class.java, lock).setup().get()
        assertEquals(MiniSun.colorOf("listening"), l.sun!!.color)
        assertEquals(l, LockSunActivity.current)
    }

    @Test fun aShownSunMovesWhenTheScreenLocksOrUnlocksAndGoesWhenDestroyed() {
        ShadowSettings.setCanDrawOverlays(true)
        val o = SunOverlay(Harness.app)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(Harness.app.getSystemService(WindowManager::class.java))
        val km = shadowOf(Harness.app.getSystemService(KeyguardManager::class.java))
        o.show("thinking")
        until("soleil") { wm.views.any { it is MiniSun } }
        km.setKeyguardLocked(true)
        // Once the screen is locked, show() starts LockSunActivity and leaves no overlay view.
        // After unlocking, the same call brings the overlay back.
        o.show("speaking")
        until("écran verrouillé") { shadowOf(Harness.app).nextStartedActivity?.component?.className == LockSunActivity::class.java.name }
        assertTrue(wm.views.none { it is MiniSun })
        km.setKeyguardLocked(false)
        o.show("speaking")
        until("soleil revenu") { wm.views.any { it is MiniSun } }
        o.destroy()
        until("soleil parti") { wm.views.none { it is MiniSun } }
    }

    @Test fun carScreenTalksAndStopsAndTheCarReplyIsClearedOnThePhone() {
        val c = Harness.open()
        val svc = Harness.service()
        c.pause()
        val car = Robolectric.buildService(IxrozoCarService::class.java).create().get()
        // The test stands in for the car host: it creates the session and gives it a CarContext
        // before asking for the screen.
        val session = car.onCreateSession().apply { carContext = CarContext(Harness.app) }
        val screen = session.onCreateScreen(Intent())
        // The stub CarContext keeps one instance per class once it is asked for it, so this reads
        // the same AppManager that onCreateScreen set CarSun on.
        assertTrue(session.carContext.getCarService(AppManager::class.java).surfaceCallback is CarSun)
        val actions = (screen.onGetTemplate() as NavigationTemplate).actionStrip!!.actions
        assertEquals(listOf("Parler", "Stop"), actions.map { it.title })
        // Parler puts the service into LISTENING. The stub hear() then supplies the recognized
        // phrase, and the reply is awaited as notification 7.
        actions[0].onClickListener!!.onClick()
        until { svc.state == VoiceService.State.LISTENING }
        hear("bonjour la voiture")
        val nm = shadowOf(Harness.app.getSystemService(NotificationManager::class.java))
        until("réponse en voiture") { nm.getNotification(7) != null }
        // Stop returns the service to WAKE, not to IDLE.
        actions[1].onClickListener!!.onClick()
        until { svc.state == VoiceService.State.WAKE }
        c.resume()
        assertEquals(null, nm.getNotification(7))
        assertNotNull(svc)
    }
}
