/*
 * Deducts a fixed coin cost from the stored gold balance when invoked, writing the result through
 * Prefs.
 */
package app.prefs

class CoinCostTask(private val cost: Int) : Function0<Unit> {
    override fun invoke() {
        val balance = TaskManager.goldCount - cost
        // A balance below the cost stores 0, e.g. 3 - 5 stores 0, not -2.
        val finalBalance = Math.max(0, balance)
        Prefs.putInt(TaskManager.goldKey, finalBalance, false)
    }
}
