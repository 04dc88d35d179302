// Stand-in for androidx.car.app.navigation.model (car host library, not served).
package androidx.car.app.navigation.model

import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Template

class NavigationTemplate private constructor(val actionStrip: ActionStrip?) : Template {
    class Builder {
        private var strip: ActionStrip? = null
        fun setActionStrip(s: ActionStrip) = apply { strip = s }
        /**
         * Builds with no strip set, whereas the library's builder throws IllegalStateException in
         * that case.
         */
        fun build() = NavigationTemplate(strip)
    }
}
