/*
 * Builds a navigation template whose only content is an action strip with two actions. The screen
 * keeps no state of its own, so both buttons rely entirely on the talk and stop lambdas passed in
 * by the session.
 */
package com.ixrozo.app

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate

/**
 * L'écran Android Auto : deux actions, « Parler » et « Stop ».
 * Si la parole ne peut pas démarrer, un toast invite à ouvrir l'appli sur le téléphone.
 */
class IxrozoScreen(
    ctx: CarContext,
    private val talk: () -> Boolean,
    private val stop: () -> Unit,
) : Screen(ctx) {

    /**
     * The host may call this many times. Each call rebuilds the same two actions around the same
     * captured lambdas, so the behaviour never changes between rebuilds.
     */
    override fun onGetTemplate(): Template =
        NavigationTemplate.Builder()
            .setActionStrip(
                ActionStrip.Builder()
                    .addAction(Action.Builder().setTitle("Parler").setOnClickListener {
                        if (!talk()) CarToast.makeText(carContext, "Ouvre Ixrozo sur le téléphone", CarToast.LENGTH_LONG).show()
                    }.build())
                    .addAction(Action.Builder().setTitle("Stop").setOnClickListener { stop() }.build())
                    .build()
            )
            .build()
}
