package ad.banner

/**
 * Wraps a lambda as a Runnable so runOnMainThread can post it to AdConfig.mainUI.
 */
internal class MainThreadRunner(private val callback: () -> Unit) : Runnable {
    override fun run() {
        callback.invoke()
    }

}
