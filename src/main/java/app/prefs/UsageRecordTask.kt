package app.prefs

class UsageRecordTask(private val baseline: Int) : Function0<Unit> {
    override fun invoke() {
        val usage = TaskManager.signCount - baseline
        // A count below the baseline stores 0, e.g. 3 - 5 stores 0, not -2.
        val finalUsage = Math.max(0, usage)
        Prefs.putInt2(TaskManager.signKey, finalUsage, false)
    }
}
