/*
 * Groups loaders under a level and returns the first loader, in list order, that reports a loaded
 * ad, or null.
 */
package ads.loader

data class LoaderDrawer(val level: Int,
                        val loaders: List<AdLoader<*>>) {
    override fun toString(): String {
        return "LoaderDrawer(level=$level, loaders=$loaders)"
    }

    fun findLoaded(): AdLoader<*>? {
        loaders.forEach {
            if (it.isLoaded()) {
                // Returns from findLoaded itself, so the scan stops at the first match.
                return@findLoaded it
            }
        }
        return null
    }
}
