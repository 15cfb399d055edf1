/*
 * Models a purchasable marketplace asset with its pricing, licensing and version data. The pricing
 * properties are recomputed on every read from provider, model, collection and priceCode, together
 * with the remote config and company roles. paid gates includedInSubscription, businessUpsell and
 * requiredCredits, and requiredCredits in turn drives price, formattedPrice and
 * priceCodeOrCredits. setPurchaseData flattens a purchase JSON object and stores it as text, which
 * joPurchase parses back.
 */
package com.dorderio.app.model

import androidx.annotation.CallSuper
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.formatUsdPrice
import com.dorderio.app.utilities.getActiveCompanyOrDefault
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isProPlusOrCompany
import com.dorderio.core.util.jsonArrayContains
import com.dorderio.invitations.R
import com.google.android.gms.common.annotation.KeepName
import app.display.ResourceHelper
import app.display.preferences
import app.display.stringSet
import app.model.BrandKitItem
import org.json.JSONObject

abstract class MarketplaceItem {
    companion object {
        /**
         * The fields of each nested object named here are lifted into the purchase root, and then
         * the nested key is dropped.
         */
        private val MOVE_CONTENT_OF_PURCHASE_FIELDS_TO_ROOT = setOf("marketplace")
        private val IRRELEVANT_PURCHASE_FIELDS = setOf("id", "description", "type")
    }

    data class Version(
        @KeepName val key: String,
        @KeepName val url: String,
        @KeepName val width: Float,
        @KeepName val height: Float
    ) {
        val size = Size(width, height)
    }

    abstract val thumbSize: Size
    abstract val licenseId: String

    var priceCode: String? = null
    var description: String? = null
    var thumbUrl: String? = null
    var url: String? = null
    var provider: String? = null
    var model: String? = null
    var collection: String? = null
    var contentType: String? = null
    var purchaseJson: String? = null
    var versions: MutableList<Version>? = null
    var willReplaceSvgId: String? = null

    @Transient var asset: BrandKitItem? = null

    /**
     * Overrides must call this so the shared fields are copied. versions is assigned by reference,
     * so both items share one list.
     */
    @CallSuper
    open fun copyLicenseDataFrom(other: MarketplaceItem) {
        thumbUrl = other.thumbUrl
        url = other.url
        description = other.description
        provider = other.provider
        model = other.model
        collection = other.collection
        contentType = other.contentType
        purchaseJson = other.purchaseJson
        versions = other.versions
        priceCode = other.priceCode
        willReplaceSvgId = other.willReplaceSvgId
    }

    /**
     * Example: a paid item with model "business" and no priceCode is an upsell; models
     * "subscription" and "pro" never are.
     */
    val businessUpsell get() = paid && priceCode == null && model.let { it != null && it != "subscription" && it != "pro" }
    /**
     * Needs purchaseJson to be set first; a null value throws.
     */
    val joPurchase get() = JSONObject(purchaseJson!!)

    // Without a remote list of free models, only the "free" model counts as free
    val paid get() = provider == "sstk" || model != null &&
            Dorderio.config
                ?.optJSONObject("shutterstock")?.optJSONObject("models")
                ?.optJSONArray("free")?.jsonArrayContains(model)
                .let { (if (it == null) model != "free" else !it) }

    /**
     * For model "subscription" this needs pro-plus or company status; any other model must be a
     * role of the active company. A null model gives false.
     */
    val includedInSubscription get() = paid && priceCode == null &&
            model?.let {
                if (it == "subscription") isProPlusOrCompany
                else getActiveCompanyOrDefault().hasRole(it, preferences().stringSet("prefsKeyRoles"))
            } == true

    /**
     * Yields 1 only when every condition holds, including the collection being listed in the
     * config's pay_with_credits; otherwise it yields 0.
     */
    val requiredCredits get() = if (paid && priceCode == null && !isCompanyFlow && collection != null &&
        Dorderio.config
            ?.optJSONObject("shutterstock")?.optJSONObject("collections")
            ?.optJSONArray("pay_with_credits")
            ?.jsonArrayContains(collection) == true) 1 else 0

    /**
     * If sizeScales has no entry, the price falls back to 0.0 for credit items and 9999.0
     * otherwise.
     */
    val price
        get() = com.dorderio.app.model.Cache.sizeScales[priceCode] ?: if (requiredCredits > 0) 0.0 else 9999.0

    val formattedPrice
        get() = requiredCredits.let { requiredCredits ->
            if (requiredCredits > 0) ResourceHelper.getQuantityStringWithArgs(R.plurals.p_credits, requiredCredits)
            else price.formatUsdPrice()
        }

    /**
     * Example: no priceCode and 1 required credit gives "credits1".
     */
    val priceCodeOrCredits get() = priceCode ?: requiredCredits.let { if (it > 0) "credits$it" else null }
    val free get() = !paid

    fun getBestThumbVersion(isDoc: Boolean, mustHaveSize: Boolean = false): Version? {
        // Documents from sstk use "web", other sstk items and documents use "tab", and everything
        // else uses "mobile".
        val thumbKey = when {
            (isDoc && provider == "sstk") -> "web"
            provider == "sstk" -> "tab"
            isDoc -> "tab"
            else -> "mobile"
        }

        // Falls back to the first version if no key matches. mustHaveSize rejects a zero-sized
        // pick instead of searching further.
        return (versions?.firstOrNull { it.key == thumbKey } ?:
            versions?.firstOrNull())?.takeIf { !mustHaveSize || it.width > 0f && it.height > 0f }
    }

    fun getBestLargeVersion(key: String? = null, mustHaveSize: Boolean = false): Version? {
        // Uses the version with the requested key, otherwise the last one, with the same size
        // check.
        return ((key?.let { key -> versions?.firstOrNull { it.key == key } } ?:
            versions?.lastOrNull())).takeIf { !mustHaveSize || it?.width?.let { it > 0 } == true && it?.height?.let { it > 0 } == true }
    }

    fun setPurchaseData(joItem: JSONObject) {
        // Example: {"marketplace":{"price":5},"id":1} becomes {"price":5}. Existing root fields
        // are never overwritten.
        MOVE_CONTENT_OF_PURCHASE_FIELDS_TO_ROOT.forEach { key ->
            joItem.optJSONObject(key)?.let {
                it.keys().forEach { key ->
                    if (!joItem.has(key))
                        joItem.put(key, it[key])
                }
            }

            joItem.remove(key)
        }

        // This also drops id, description or type if they were lifted from marketplace.
        IRRELEVANT_PURCHASE_FIELDS.forEach(joItem::remove)

        purchaseJson = joItem.toString()
    }
}
