/*
 * Test helpers that bring the app up as the platform would, under Robolectric. serve starts the
 * key server on a free loopback port and points the keyserver.url system property at it. launch
 * builds the launcher's SplashActivity, lets its five-second wait pass, builds the MainActivity it
 * started and waits until that screen stops loading. start turns an activity's last started intent
 * into the next built activity, and waitFor alternates main-looper idling with short sleeps so
 * background threads can post their results.
 */
package com.manager.vp

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.room.MultiInstanceInvalidationService
import keyserver.KeyServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Runs the app as Android would under Robolectric: the key-server stand-in on loopback, the
 * application, then the launcher activity and what it starts.
 */
object AppHarness {

    /** Call from @BeforeClass: the application asks the server for its config as it starts. */
    fun serve(dataDir: File = File(KeyServer.DEFAULT_DATA_DIR)) {
        // Port 0 lets the server choose a port, and start returns the one it chose for the URL.
        // This must run before the application reads the property.
        System.setProperty("keyserver.url", "http://127.0.0.1:" + KeyServer.start(dataDir, 0))
    }

    /** Data files for the stand-in server, written into a fresh folder. */
    fun serverData(config: String, keys: String): File {
        // Each call makes a new temporary directory, so a test that rewrites these files touches
        // neither another class's data nor the default directory.
        val dir = kotlin.io.path.createTempDirectory("keyserver").toFile()
        File(dir, "config.json").writeText(config)
        File(dir, "keys.json").writeText(keys)
        return dir
    }

    /** Room's multi-instance invalidation binds a service, which the platform would start. */
    fun bindRoom() {
        val app = RuntimeEnvironment.getApplication()
        // The service is bound once here and its binder registered for the component, so later
        // bindService calls for it connect to this binder.
        val binder = Robolectric.setupService(MultiInstanceInvalidationService::class.java).onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MultiInstanceInvalidationService::class.java), binder
        )
    }

    /** The launcher intent's activity, its hand-over, and the main screen once its keys are in. */
    fun launch(): MainActivity {
        bindRoom()
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        // Advances the virtual clock five seconds so the splash's delayed hand-over runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val main = start<MainActivity>(splash)
        waitFor { !main.isLoading }
        return main
    }

    /** Builds the activity that [from] started last, as the system would. */
    inline fun <reified T : Activity> start(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == T::class.java.name) { "started $intent" }
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Runs the main looper until [done] holds, while background threads finish their work. */
    fun waitFor(done: () -> Boolean) {
        // 500 rounds with a 10 ms sleep each give background work roughly five seconds of wall
        // time before the timeout error.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
