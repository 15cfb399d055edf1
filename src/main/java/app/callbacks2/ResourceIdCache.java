/*
 * Shared concurrent map from string keys to integer ids, reached through the static idCache field.
 */
package app.callbacks2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceIdCache {
    public static final ResourceIdCache INSTANCE = null;

    public static final Map<String, Integer> idCache = new ConcurrentHashMap<>();

}
