/*
 * Keeps a static map from int ids to sets of ErrorLoggers. registerLogger wraps its three
 * callbacks in one ErrorLogger, with each method forwarding to its matching function. It adds that
 * single instance to the set of every given id, creating the set the first time an id is seen.
 */
package app.core;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class LoggerRegistry {
    public static final LoggerRegistry INSTANCE = null;
    public static final SparseArray<Set<ErrorLogger>> loggers = new SparseArray<>();

    /**
     * Registers a logger built from the given callbacks under each of the given ids.
     */
    public static final void registerLogger(final Function1<? super String, kotlin.Unit> message, final Function1<? super Throwable, kotlin.Unit> throwable, final Function2<? super String, ? super Throwable, kotlin.Unit> messageAndThrowable, int... ids) {
        ErrorLogger logger = new ErrorLogger() {
            @Override
            public void log(String msg) {
                message.invoke(msg);
            }

            @Override
            public void logThrowable(Throwable t) {
                throwable.invoke(t);
            }

            @Override
            public void logWithThrowable(String msg, Throwable t) {
                messageAndThrowable.invoke(msg, t);
            }
        };
        // With no ids the logger is stored nowhere. A repeated id such as 1, 1 adds the same
        // instance twice, and the set keeps one.
        for (int id : ids) {
            SparseArray<Set<ErrorLogger>> registered = loggers;
            if (registered.get(id) == null) {
                registered.put(id, new HashSet<>());
            }
            registered.get(id).add(logger);
        }
    }
}
