package com.dorderio.app

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric as the device starts the app: the content providers that the manifest declares
 * (Firebase's, Facebook's) are created before Application.onCreate. Each test starts the app anew in
 * the same class loader, so Picasso's process-wide instance, which the app sets once, is cleared.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        super.afterTest(method, bootstrappedMethod)
        Class.forName("com.squareup.picasso.Picasso", true, bootstrappedMethod.declaringClass.classLoader)
            .getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }
}
