// Stand-in for androidx.car.app.validation (car host library, not served): hosts allowed to bind.
package androidx.car.app.validation

import android.content.Context

class HostValidator private constructor(val allowAll: Boolean, val allowedHosts: List<Int>) {
    class Builder(@Suppress("UNUSED_PARAMETER") ctx: Context) {
        private val hosts = ArrayList<Int>()
        fun addAllowedHosts(resId: Int) = apply { hosts += resId }
        fun build() = HostValidator(false, hosts)
    }
    companion object {
        @JvmField val ALLOW_ALL_HOSTS_VALIDATOR = HostValidator(true, emptyList())
    }
}
