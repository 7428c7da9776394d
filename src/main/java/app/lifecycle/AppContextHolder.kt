/*
 * Process-wide holder for the application context, a Flutter MethodChannel, a login navigation
 * callback and the env/app configs, plus a main-thread coroutine scope and Handler.
 */
package app.lifecycle

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cyvofen.android_dependencies.webview.types.models.AppConfig
import com.cyvofen.android_dependencies.webview.types.models.EnvConfig
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@SuppressLint("StaticFieldLeak")
object AppContextHolder {
    lateinit var context: Context
    lateinit var nativeChannel: MethodChannel
    lateinit var nativeToLogin: (Map<String, Any?>?) -> Unit

    var envConfig: EnvConfig? = null
    var appConfig: AppConfig? = null
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Must run before any lateinit property is read, or that read throws
     * UninitializedPropertyAccessException; the navigation callback passed in is stored as
     * nativeToLogin.
     */
    fun init(context: Context, nativeChannel: MethodChannel, navigateToMainActivity: (Map<String, Any?>?) -> Unit) {
        this.context = context
        this.nativeChannel = nativeChannel
        this.nativeToLogin = navigateToMainActivity
    }
}
