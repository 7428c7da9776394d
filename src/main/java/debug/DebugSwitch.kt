/*
 * A process-wide flag held in a plain field, false until setEnabled is called.
 */
package debug

/**
 * 调试开关: web 内容调试 (AppWebView) 跟随此开关
 */
object DebugSwitch {
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isEnabled(): Boolean = enabled
}
