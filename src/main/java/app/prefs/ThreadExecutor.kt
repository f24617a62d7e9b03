/*
 * Runs work either on a shared, bounded thread pool or on the main thread. runInBackground hands
 * tasks to the pool. runOnMainThread runs work inline when already on the main looper and posts it
 * otherwise. The pool and the single-thread executor share one thread factory, so their threads
 * are numbered from one counter.
 */
package app.prefs

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import app.util.CommonUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object ThreadExecutor {
    /**
     * With capacity 30, tasks queue here once the core threads are busy. Extra threads up to the
     * maximum start only when the queue is full, and tasks beyond that go to the rejection
     * handler.
     */
    private val taskQueue = LinkedBlockingQueue<Runnable>(30)

    private val threadFactory = object : ThreadFactory {
        private val counter = AtomicInteger(1)
        override fun newThread(runnable: Runnable): Thread {
            return Thread(runnable, CommonUtils.newBuilder("Execute #")
                .append(counter.getAndIncrement()).toString())
        }
    }

    // Tasks rejected by the pool are silently dropped
    private val rejectedHandler = object : RejectedExecutionHandler {
        override fun rejectedExecution(runnable: Runnable, executor: ThreadPoolExecutor) {
        }
    }

    private val threadPoolExecutorLazy by lazy {
        val cpus = Runtime.getRuntime().availableProcessors()
        // Core size is cpus minus one, capped at four, then raised to at least two. With 8 cpus it
        // is min(7,4)=4 and the maximum is 2*8+1=17; with 2 cpus min(1,4)=1 becomes 2.
        val core = Math.min(cpus - 1, 4)
        Math.max(2, core).let {
            val executor = ThreadPoolExecutor(
                it,
                2 * cpus + 1,
                30L,
                TimeUnit.SECONDS,
                taskQueue,
                threadFactory,
                rejectedHandler
            )
            // Core threads also exit after 30 idle seconds, so an idle pool can shrink to no
            // threads.
            executor.allowCoreThreadTimeOut(true)
            executor
        }
    }

    /**
     * Reading the lazy value here creates the pool as soon as ThreadExecutor itself is
     * initialized.
     */
    private var threadPool: ExecutorService = threadPoolExecutorLazy
    val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor(threadFactory)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Created on first access, which starts a HandlerThread named "Execute" and binds a Handler to
     * its looper.
     */
    private val executeHandler by lazy {
        val thread = HandlerThread("Execute")
        thread.start()
        Handler(thread.looper)
    }

    fun runInBackground(work: () -> Unit) {
        threadPool.execute(object : Runnable {
            override fun run() {
                work.invoke()
            }
        })
    }

    fun runOnMainThread(work: () -> Unit) {
        // Matching loopers means the caller is on the main thread, so work runs immediately,
        // before this returns. Otherwise it is posted to run later.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            work.invoke()
        } else {
            mainHandler.post(object : Runnable {
                override fun run() {
                    work.invoke()
                }
            })
        }
    }
}
