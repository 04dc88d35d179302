/*
 * Serves the app to Android Auto. The host validator decides which car hosts may bind. Each
 * session registers a CarSun as the car surface callback and stops it when the session lifecycle
 * is destroyed. It then returns a IxrozoScreen wired to two lambdas that start or silence speech
 * through VoiceService.
 */
package com.ixrozo.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.car.app.AppManager
import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Service Android Auto.
 *
 * 1. Le soleil miniature est dessiné sur la surface Android Auto.
 * 2. Un écran d'accueil léger permet de parler/couper au tapotement.
 */
class IxrozoCarService : CarAppService() {

    /**
     * Debuggable builds accept any host. Other builds accept only the hosts listed in the
     * allowlist array resource.
     */
    override fun createHostValidator(): HostValidator =
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }

    override fun onCreateSession(): Session = object : Session() {
        override fun onCreateScreen(intent: Intent) = run {
            // Mini-soleil sur la surface Android Auto.
            val ctx = carContext.applicationContext
            val sun = CarSun(ctx)
            carContext.getCarService(AppManager::class.java).setSurfaceCallback(sun)
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) = sun.stop()
            })

            // Returns true when the request was handed off: a running VoiceService instance talks
            // directly, otherwise starting the service with "talk" counts as success unless it
            // throws. False tells the screen to show its toast.
            val talk = {
                val svc = VoiceService.instance
                if (svc != null) { svc.talkFromCar(); true }
                else runCatching { VoiceService.start(carContext, "talk") }.isSuccess
            }
            val stop: () -> Unit = { VoiceService.instance?.hush() }
            IxrozoScreen(carContext, talk, stop)
        }
    }
}
