package ads.loader

data class LoaderDrawer(val leveral: Int,
                        val loaders: List<AdLoader2<*>>) {
    override fun toString(): String {
        return "LoaderDrawer(leveral=$leveral, loaders=$loaders)"
    }

    /**
     * Returns the first loaded loader in list order, or null if none is loaded or the list is
     * empty.
     */
    fun findLoaded(): AdLoader2<*>? {
        loaders.forEach {
            if (it.isLoaded()) {
                return@findLoaded it
            }
        }
        return null
    }
}
