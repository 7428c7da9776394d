// Small working replacement for flutter_inappwebview's UserContentController (a Flutter plugin's
// Android code, which no registry serves): it keeps the user scripts of a web view and wraps them
// for injection at document start and at document end. Each document runs its scripts once:
// resetContentWorlds, called when a page starts, opens a new generation of the guard.
package com.pichillilorenzo.flutter_inappwebview_android.types

class UserContentController {
    private val documentStartScripts = ArrayList<String>()
    private val documentEndScripts = ArrayList<String>()
    private var generation = 0

    fun addUserOnlyScript(source: String, atDocumentStart: Boolean) {
        (if (atDocumentStart) documentStartScripts else documentEndScripts).add(source)
    }

    fun resetContentWorlds() {
        generation++
    }

    fun generateWrappedCodeForDocumentStart(): String = wrap("start", documentStartScripts)

    fun generateWrappedCodeForDocumentEnd(): String = wrap("end", documentEndScripts)

    private fun wrap(phase: String, scripts: List<String>): String {
        val guard = "window._flutter_inappwebview_${phase}_$generation"
        return "(function() { if ($guard) { return; } $guard = true;\n" +
                scripts.joinToString("\n") { "try { $it } catch (e) { console.error(e); }" } +
                "\n})();"
    }
}
