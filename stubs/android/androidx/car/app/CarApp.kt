// Stand-in for the Android Auto host library (androidx.car.app, not served by any registry):
// only the members that IxrozoCarService, IxrozoScreen and CarSun call. The car host itself is
// not rebuilt; a caller in its place creates the session, gives it a CarContext and a surface.
package androidx.car.app

import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.IBinder
import android.view.Surface
import android.widget.Toast
import androidx.car.app.model.Template
import androidx.car.app.validation.HostValidator
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

abstract class CarAppService : Service() {
    abstract fun createHostValidator(): HostValidator
    abstract fun onCreateSession(): Session
    override fun onBind(intent: Intent?): IBinder? = null
}

/** The host's context for one session; its car services are made on first request. */
class CarContext(base: Context) : ContextWrapper(base) {
    private val services = HashMap<Class<*>, Any>()
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getCarService(c: Class<T>): T =
        services.getOrPut(c) { c.getDeclaredConstructor().newInstance() } as T
}

abstract class Session : LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
    lateinit var carContext: CarContext
    abstract fun onCreateScreen(intent: Intent): Screen
}

abstract class Screen(val carContext: CarContext) {
    abstract fun onGetTemplate(): Template
}

class AppManager {
    var surfaceCallback: SurfaceCallback? = null; private set
    fun setSurfaceCallback(cb: SurfaceCallback?) { surfaceCallback = cb }
}

interface SurfaceCallback {
    fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {}
    fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {}
}

class SurfaceContainer(val surface: Surface?, val width: Int, val height: Int, val dpi: Int)

class CarToast private constructor(private val ctx: Context, private val text: CharSequence, private val duration: Int) {
    fun show() = Toast.makeText(ctx, text, duration).show()
    companion object {
        const val LENGTH_SHORT = 0
        const val LENGTH_LONG = 1
        fun makeText(ctx: CarContext, text: CharSequence, duration: Int) = CarToast(ctx, text, duration)
    }
}

/** The library's own resources: the sample list of allowed hosts. */
object R {
    object array { const val hosts_allowlist_sample = 0x7f010000 }
}
