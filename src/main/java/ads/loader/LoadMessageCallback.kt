/*
 * Decides, when a page timer or the reload message fires on the main-thread handler, whether the
 * PageLoader moves on to the next page or ends the pass. For a page index it replays the
 * cacheCounts triple over the pages tried so far, then calls loadNext or resetLoadState.
 */
package ads.loader

import android.os.Handler
import android.os.Message

class LoadMessageCallback(val pageLoader: PageLoader) : Handler.Callback {
    override fun handleMessage(message: Message): Boolean {
        val what = message.what
        pageLoader.log("********************handler begin $what**********************")
        val append = StringBuilder()

        // The reload message starts a new pass only when none is running, because
        // scheduleCheck(false) leaves the loading flag as it is.
        if (what == pageLoader.resetMessageWhat) {
            pageLoader.scheduleCheck(false)
        } else if (what >= 0 && what < pageLoader.pages.size) {
            var cache = pageLoader.cacheCounts
            append.append("\n***->")
            append.append("init cache: $cache")
            // This is the next page to try; when it equals pages.size, loadNext treats it as out
            // of range and resets.
            val realWhat = what + 1
            // Replay the cache budget over every page up to the one whose timer fired.
            for (index in 0 until realWhat) {
                val loaderDrawer = pageLoader.pages[index]
                val readyCount = loaderDrawer.loaders.count { it.isLoaded() }
                val reloadCount = loaderDrawer.loaders.count { !it.isLoaded() && it.needsReload() }
                // A page whose loaders are all either ready or wanting a reload counts as settled,
                // and so does a page with no loaders. Example with Triple(2, 1, 3) and a page of
                // two loaders, one ready and one pending: 1 + 0 != 2, but 1 >= second, so the
                // triple becomes (1, 1, 2).
                cache = if (reloadCount + readyCount == loaderDrawer.loaders.size) {
                    cache.copy(
                        first = cache.first - 1, third = cache.third - readyCount
                    )
                } else if (readyCount >= cache.second) {
                    cache.copy(
                        first = cache.first - 1, third = cache.third - readyCount
                    )
                } else {
                    cache.copy(
                        third = cache.third - readyCount
                    )
                }
                append.append("\n***->")
                append.append("prop cache after prop: $index - $cache")
            }

            // Running out of either budget ends the pass, and resetLoadState then sets the reload
            // message for ten minutes later.
            if (cache.first <= 0 || cache.third <= 0) {
                append.append("\n***->")
                append.append("result resetLoadStateAndPreload")
                pageLoader.resetLoadState()
            } else {
                append.append("\n***->")
                append.append("result load next: $realWhat - ${pageLoader.pages.size}")
                pageLoader.loadNext(realWhat)
            }

        } else {
            append.append("\n***->")
            append.append("what not range: ${pageLoader.pages.size}")
            pageLoader.resetLoadState()
        }
        pageLoader.log("handler msg: $append")

        pageLoader.log("*********************handler end*********************")
        // Returning true tells the Handler that the message is handled, so it is not passed on.
        return true
    }
}
