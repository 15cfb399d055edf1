/*
 * Dispatches one editor event to its subscribers while holding the listener's subscribeLock, so
 * changes to the subscriptions made under the same lock cannot interleave with it. The parameters
 * are read from the Ref holders when run executes, so values stored after construction are seen.
 * Callbacks registered under the exact event name run first. After that, every five-argument
 * callback whose key appears anywhere inside the event name receives the name and the raw JSON
 * text.
 */
package app.ui

import com.dorderio.app.activity.main.EditorEventListener
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class EventDispatchRunnable(
    val listener: EditorEventListener,
    val eventName: String,
    val joParams: Ref.ObjectRef<JSONObject?>,
    val jaParams: Ref.ObjectRef<JSONArray?>,
    val string: Ref.ObjectRef<String?>,
    val jsonString: String
) : Runnable {
    override fun run() {
        synchronized(listener.subscribeLock) {
            with (listener) {
                callbacksByEvent[eventName]?.iterator()?.apply {
                    while (hasNext()) {
                        next().apply {
                            apply {
                                value.invoke(joParams.element, jaParams.element, string.element)
                                if (key.contains("once"))
                                    // Removal goes through the iterator, so the map can be changed
                                    // during this loop without a ConcurrentModificationException;
                                    // any entry whose key contains "once" runs a single time.
                                    remove()
                            }
                        }
                    }
                }
                for (callbacks5 in callbacks5ByEvent) {
                    // This is a substring match, so a key such as "page" also matches an event
                    // named "pageChanged".
                    if (eventName.contains(callbacks5.key)) {
                        callbacks5.value.invoke(eventName, jsonString, joParams.element, jaParams.element, string.element)
                    }
                }
            }
        }
    }
}
