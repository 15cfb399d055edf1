package app.dialogs

/** The backend's API host of the environment in use. */
object ApiServer {
    @JvmStatic
    fun baseUrl(): String = ServerUrls.INSTANCE.apiBaseUrl()
}
