/*
 * Gson type token for List<? extends CardInfo>, so the generic element type is kept at runtime.
 */
package app.callbacks2;

import app.model.CardInfo;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ItemListTypeToken extends TypeToken<List<? extends CardInfo>> {
}
