/*
 * Adapts a one-argument Kotlin function into a lifecycle Observer that passes each changed value
 * to it.
 */
package com.ixrozo.app

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/** Réduit un consommateur Kotlin à un observateur de changement de valeur. */
internal class ObserverAdapter(private val function: Function1<Any?, Unit>) : Observer<Any?>,
    FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equality and hash follow the wrapped function, so two adapters around the same function
     * count as the same observer.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return functionDelegate == other.functionDelegate
        }
        return false
    }

    override fun hashCode(): Int = functionDelegate.hashCode()

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }
}
