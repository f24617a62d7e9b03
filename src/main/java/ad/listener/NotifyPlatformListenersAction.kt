/*
 * Calls the callback on a copy of the registry's platform listeners; an exception from one stops
 * the rest.
 */
package ad.listener

internal class NotifyPlatformListenersAction(
        private val manager: AdListenerRegistry,
        private val callback: (PlatformListener) -> Unit) : () -> Unit {
    override fun invoke() {
        manager.platformListeners.toList().forEach {
            callback(it)
        }
    }
}
