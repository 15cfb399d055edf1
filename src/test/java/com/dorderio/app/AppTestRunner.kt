package com.dorderio.app

import java.lang.reflect.Method
import java.util.Timer
import kotlin.concurrent.timerTask
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the device starts the app: the content providers that the manifest declares
 * (Firebase's, Facebook's) are created before Application.onCreate.
 *
 * Each test starts the app anew in the same process and class loader, where a device would start a
 * new process. So after each test the app's background work is let finish (or stopped), before it
 * can reach the next test's backend and preferences, and the process-wide state that the app sets
 * once (Picasso's instance, the silent sign-in's clock and latch, the brand kit's cached fonts, the
 * preferences it keeps open, the folders FileProvider found for the first app) is cleared. So is
 * EventBus's default bus: an event posted off the main thread as a test ends leaves its main-thread
 * poster waiting on a message that the cleared main looper dropped, and later tests would get no
 * such event on the main thread.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
        watchdog = Timer(true).apply { schedule(timerTask { dumpThreads("${method.name} runs for over 3 minutes; its threads:") }, 180_000) }
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        watchdog?.cancel()
        super.afterTest(method, bootstrappedMethod)
        awaitBackgroundWork(method)
        val loader = bootstrappedMethod.declaringClass.classLoader
        fun reset(className: String, field: String, value: Any?) =
            Class.forName(className, true, loader).getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        reset("com.squareup.picasso.Picasso", "singleton", null)
        reset("de.greenrobot.event.EventBus", "defaultInstance", null)
        reset("com.dorderio.app.network.FirestarterKKt", "silentSignInSuccessTime", 0L)
        reset("com.dorderio.app.network.FirestarterKKt", "silentSignInStartTime", 0L)
        reset("com.dorderio.app.network.FirestarterKKt", "silentSignInLatch", java.util.concurrent.CountDownLatch(0))
        reset("com.dorderio.app.model.Cache", "userBrandKitFonts", null)
        reset("com.dorderio.app.model.Cache", "companyBrandKitFonts", null)
        (Class.forName("app.display.PreferencesManager", true, loader).getField("preferencesByName").get(null) as MutableMap<*, *>).clear()
        (Class.forName("androidx.core.content.FileProvider", true, loader).getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Waits up to 10 s until no other thread runs the app's code; what still runs then is interrupted. */
    private fun awaitBackgroundWork(method: FrameworkMethod) {
        fun busy() = Thread.getAllStackTraces().filter { (thread, stack) ->
            thread !== Thread.currentThread() && thread.isAlive && stack.any { frame -> APP_CODE.any { frame.className.startsWith(it) } }
        }.keys
        val end = System.currentTimeMillis() + 10_000
        while (busy().isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        busy().takeIf { it.isNotEmpty() }?.let { stuck ->
            dumpThreads("${method.name}: app work that still runs 10 s after the test, stopped:")
            stuck.forEach { it.interrupt() }
        }
    }

    /** A test that runs for minutes is stuck: what every thread does then is printed, so a run that hangs tells where. */
    private fun dumpThreads(heading: String) {
        System.err.println(heading)
        Thread.getAllStackTraces().filter { (thread, stack) -> "Main Thread" in thread.name || stack.any { frame -> APP_CODE.any { frame.className.startsWith(it) } } }
            .forEach { (thread, stack) -> System.err.println("\"${thread.name}\"\n" + stack.take(60).joinToString("\n") { "\tat $it" }) }
    }

    private var watchdog: Timer? = null

    private companion object {
        val APP_CODE = listOf("com.dorderio.", "app.", "org.jetbrains.anko.")
    }
}
