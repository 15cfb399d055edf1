/*
 * Gson type token capturing UserSession for parsing it from JSON.
 */
package app.callbacks2;

import com.google.gson.reflect.TypeToken;

public final class UserSessionTypeToken extends TypeToken<UserSession> {}
