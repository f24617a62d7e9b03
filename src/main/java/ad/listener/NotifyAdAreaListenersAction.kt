/*
 * Calls the callback on a copy of the registry's ad-area listeners; an exception from one stops
 * the rest.
 */
package ad.listener

internal class NotifyAdAreaListenersAction(
        private val manager: AdListenerRegistry,
        private val callback: (AdTypeListener) -> Unit) : () -> Unit {

    override fun invoke() {
        manager.adAreaListeners.toList().forEach {
            callback(it)
        }
    }
}
