// Stand-in for androidx.car.app.model (car host library, not served): the template pieces that
// IxrozoScreen builds.
package androidx.car.app.model

interface Template

fun interface OnClickListener { fun onClick() }

class Action private constructor(val title: String?, val onClickListener: OnClickListener?) {
    class Builder {
        private var title: String? = null
        private var click: OnClickListener? = null
        fun setTitle(t: String) = apply { title = t }
        fun setOnClickListener(l: OnClickListener) = apply { click = l }
        fun build() = Action(title, click)
    }
}

class ActionStrip private constructor(val actions: List<Action>) {
    class Builder {
        private val actions = ArrayList<Action>()
        fun addAction(a: Action) = apply { actions += a }
        /**
         * An empty strip builds here, whereas the library's builder throws IllegalStateException
         * for one.
         */
        fun build() = ActionStrip(actions)
    }
}
