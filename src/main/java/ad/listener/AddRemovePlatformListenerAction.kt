/*
 * Adds or removes one platform listener in the registry as a function object for runOnMainThread;
 * a listener already present is not added again.
 */
package ad.listener

internal class AddRemovePlatformListenerAction(
        private val manager: AdListenerRegistry,
        private val add: Boolean,
        private val listener: PlatformListener) : () -> Unit {
    override fun invoke() {
        if (add) {
            if (!manager.platformListeners.contains(listener)) {
                manager.platformListeners.add(listener)
            }
        } else {
            manager.platformListeners.remove(listener)
        }
    }
}
