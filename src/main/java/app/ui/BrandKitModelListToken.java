/*
 * Gson TypeToken subclass that keeps the generic type List<? extends MarketplaceItem> at runtime.
 */
package app.ui;

import com.dorderio.app.model.MarketplaceItem;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class BrandKitModelListToken extends TypeToken<List<? extends MarketplaceItem>> {
}
