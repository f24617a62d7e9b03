/*
 * Adapts a Kotlin function into a Runnable that calls it each time run is invoked.
 */
package app.prefs

class WorkRunnable(private val work: () -> Unit) : Runnable {
    override fun run() {
        work.invoke()
    }
}
