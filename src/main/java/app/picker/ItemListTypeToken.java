/*
 * Gson type token describing a list of Address values for deserialization.
 */
package app.picker;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.model.Address;

public final class ItemListTypeToken extends TypeToken<List<Address>> {}
