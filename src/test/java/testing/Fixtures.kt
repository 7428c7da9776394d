/*
 * Builds JSON strings in the shapes the app parses. tab gives one tab entry with the same icon for
 * both states and the given name as both title and name; envConfig gives one environment config in
 * which only wxAppId varies.
 */
package testing

/** JSON that the Flutter side sends. */
object Fixtures {
    /** A small PNG that Glide decodes from a data: url. */
    const val ICON = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAYAAACp8Z5+AAAAEklEQVR4nGP436b/HxkzkC4AAL+nKzE0CS/5AAAAAElFTkSuQmCC"

    /**
     * Values are inserted without escaping, so a name or url must not contain quotes or
     * backslashes.
     */
    fun tab(name: String, url: String) = """{"image":"$ICON","title":"$name","color":"#999999",""" +
        """"activeImage":"$ICON","activeColor":"#FF862F","orderIndex":0,"type":"web","webUrl":"$url","name":"$name","inSafeArea":true}"""

    fun envConfig(wxAppId: String) = """{"iflBaseUrl":"https://api.example.com","wxAppId":"$wxAppId","universalLink":"","iflAppName":"cake",""" +
        """"projectName":"cake","eventGroup":"g","guestLoginCode":"","uaKeyName":"ua","mallBaseUrl":"","accountBaseUrl":"","bundleId":"b",""" +
        """"webviewStaticTitle":"","injectDomains":[],"isBuildTest":false,"isRequestTest":false}"""

    val webViewOptions = mapOf("appName" to "cake", "userAgent" to "ua", "deviceId" to "d", "defaultTitle" to "t",
        "isReviewing" to false, "checkContentReady" to true)
}
