/*
 * Calls Throwable.addSuppressed through reflection, looking the method up once when the nested
 * holder class is first used, and supplies a Random backed by FallbackThreadLocalRandom.
 */
package app.compat;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.random.Random;

import kotlin.random.FallbackThreadLocalRandom;

public class SuppressionHelper {
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Method method = ThrowableMethods.addSuppressedMethod;
            // If the lookup found no matching method, the call is silently skipped.
            if (method != null) {
                method.invoke(cause, new Object[] {exception});
            }
        } catch (Throwable thrown) {
            // Reflection failures, including the wrapper around an exception thrown by
            // addSuppressed itself, propagate unchecked without being declared.
            throw sneakyThrow(thrown);
        }
    }

    public Random newRandom() {
        return new FallbackThreadLocalRandom();
    }

    // Rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class ThrowableMethods {
        public static final Method addSuppressedMethod;

        static {
            // Runs once at class initialization; the first public method named addSuppressed
            // taking exactly one Throwable is kept, else null.
            Method[] throwableMethods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
            int count = throwableMethods.length;
            int i = 0;
            int j = 0;

            Method it;
            boolean matches;
            while (true) {
                // Reset for each method so an earlier result cannot carry over.
                matches = false;
                if (j >= count) {
                    it = null;
                    break;
                }

                it = throwableMethods[j];
                if (Intrinsics.areEqual(it.getName(), "addSuppressed")) {
                    Class[] parameterTypes = it.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    // singleOrNull yields null unless there is exactly one parameter, so overloads
                    // with other parameter counts never match.
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        matches = true;
                    }
                }

                if (matches) {
                    break;
                }

                ++j;
            }

            addSuppressedMethod = it;
            int count2 = throwableMethods.length;

            // Scans for getSuppressed; the result is not kept
            while (i < count2 && !Intrinsics.areEqual(throwableMethods[i].getName(), "getSuppressed")) {
                ++i;
            }

        }
    }
}
