/*
 * Adds or removes one native listener under a key in the registry's nativeListeners map, as a
 * function object that can be handed to runOnMainThread. Adding skips duplicates; removal leaves
 * the list in the map even when empty. invoke() itself does not switch threads.
 */
package ad.listener

internal class AddRemoveAdListenerAction(
        private val manager: AdListenerRegistry,
        private val add: Boolean,
        private val key: String,
        private val listener: NativeListener) : () -> Unit {
    override fun invoke() {
        if (add) {
            val listenerList = if (manager.nativeListeners.containsKey(key)) {
                manager.nativeListeners[key]!!
            } else {
                mutableListOf()
            }

            if (!listenerList.contains(listener)) {
                listenerList.add(listener)
            }
            manager.nativeListeners[key] = listenerList
        } else {
            manager.nativeListeners[key]?.remove(listener)
        }
    }
}
