/*
 * Drives one of two unrelated flows, depending on which constructor built the instance: collecting
 * one-off purchases from a billing query, or handling the popup menu of a brand-kit palette. Both
 * constructors fill the same ten fields, which are typed Any, and each callback casts the fields
 * back to the types its own constructor stored. So onPurchasesResult only works on an instance
 * from the billing constructor, and onMenuItemClick only on one from the palette constructor. The
 * billing path appends matching purchases, marks its query done and hands all shared state to
 * BillingHelper.checkCompletion.
 */
package com.dorderio.app.fragments.library

import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.android.billingclient.api.BillingResult
import com.dorderio.app.utilities.PurchasesCallback
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.fragments.library.BrandKitElementsWithPlaceholders.PalettesViewHolder
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.util.createAlertCompatForFragment
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import com.dorderio.app.utilities.isSuccessful
import kotlin.jvm.internal.Ref
import app.model.BrandKitItem
import java.lang.ref.WeakReference

/**
 * One class serves both interfaces; the constructor that was used decides which interface can
 * actually be invoked.
 */
class BillingAndPaletteMenuListener : PurchasesCallback, PopupMenu.OnMenuItemClickListener {
    /**
     * The field names describe the billing role; in the palette role the same slots hold the
     * adapter, views, endpoint, palette and context.
     */
    val purchases: Any
    val oneOffPurchasesLoaded: Ref.BooleanRef
    val errorResult: Any
    val ignoredOrderIds: Any
    val skuIds: Any?
    val oneOffSkuDetailsLoaded: Any
    val subscriptionSkuDetailsLoaded: Any
    val subscriptionsLoaded: Any
    val callbackRef: Any
    val skuDetails: Any

    /**
     * The Ref holders and the list are stored by reference, so results written here are visible to
     * any other holder of the same objects.
     */
    constructor(
        purchases: MutableList<Purchase>,
        errorResult: Ref.ObjectRef<BillingResult>,
        oneOffPurchasesLoaded: Ref.BooleanRef,
        ignoredOrderIds: Set<String>,
        skuIds: List<String>?,
        oneOffSkuDetailsLoaded: Ref.BooleanRef,
        subscriptionSkuDetailsLoaded: Ref.BooleanRef,
        subscriptionsLoaded: Ref.BooleanRef,
        callbackRef: WeakReference<*>,
        skuDetails: List<SkuDetails>
    ) {
        this.purchases = purchases
        this.errorResult = errorResult
        this.oneOffPurchasesLoaded = oneOffPurchasesLoaded
        this.ignoredOrderIds = ignoredOrderIds
        this.skuIds = skuIds
        this.oneOffSkuDetailsLoaded = oneOffSkuDetailsLoaded
        this.subscriptionSkuDetailsLoaded = subscriptionSkuDetailsLoaded
        this.subscriptionsLoaded = subscriptionsLoaded
        this.callbackRef = callbackRef
        this.skuDetails = skuDetails
    }

    /**
     * Each argument lands in the field at the same position, for example etName in errorResult and
     * endpoint in subscriptionsLoaded, and onMenuItemClick reads them back by that mapping.
     */
    constructor(
        adapter: BrandKitElementsWithPlaceholders<BrandKitItem>,
        editMode: Ref.BooleanRef,
        etName: EditTextWithOnBack,
        tvName: TextView,
        bMore: ImageView,
        thisSetup: ViewGroup,
        placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder,
        endpoint: String,
        palette: BrandKitPalette,
        context: BrandKitContext
    ) {
        this.purchases = adapter
        this.oneOffPurchasesLoaded = editMode
        this.errorResult = etName
        this.ignoredOrderIds = tvName
        this.skuIds = bMore
        this.oneOffSkuDetailsLoaded = thisSetup
        this.subscriptionSkuDetailsLoaded = placeholders
        this.subscriptionsLoaded = endpoint
        this.callbackRef = palette
        this.skuDetails = context
    }

    /**
     * On success, matching purchases are added to the shared list; on failure, the result is kept
     * as the error. In both cases the one-off flag is set and completion is checked.
     */
    override fun onPurchasesResult(result: BillingResult, oneOffPurchases: List<Purchase>) {
        val purchases = this.purchases as MutableList<Purchase>
        val errorResult = this.errorResult as Ref.ObjectRef<BillingResult>
        val ignoredOrderIds = this.ignoredOrderIds as Set<String>
        val skuIds = this.skuIds as List<String>?
        val oneOffSkuDetailsLoaded = this.oneOffSkuDetailsLoaded as Ref.BooleanRef
        val subscriptionSkuDetailsLoaded = this.subscriptionSkuDetailsLoaded as Ref.BooleanRef
        val subscriptionsLoaded = this.subscriptionsLoaded as Ref.BooleanRef
        val callbackRef = this.callbackRef as WeakReference<((BillingResult?, List<SkuDetails>?, List<Purchase>?) -> Unit)?>
        val skuDetails = this.skuDetails as List<SkuDetails>

        if (isSuccessful(result)) {
            synchronized(purchases) {
                // Drops purchases whose orderId is in ignoredOrderIds; a null skuIds keeps any
                // SKU. For example, with skuIds ["a"], a purchase with skus ["b","a"] is kept and
                // one with ["b"] is dropped. The lock serializes the append with other code that
                // locks the same list.
                purchases += oneOffPurchases.filter { it.orderId !in ignoredOrderIds && (skuIds == null || it.skus.any { sku -> sku in skuIds }) }
            }
        } else {
            // A failed result adds nothing to the list; its BillingResult is stored so
            // checkCompletion can report it.
            errorResult.element = result
        }

        // Complete the one-off inventory query
        oneOffPurchasesLoaded.element = true
        // The flag is set before this call, so the check already counts the one-off purchase query
        // as finished alongside the other three flags.
        BillingHelper.checkCompletion(
            oneOffSkuDetailsLoaded,
            subscriptionSkuDetailsLoaded,
            oneOffPurchasesLoaded,
            subscriptionsLoaded,
            callbackRef,
            errorResult,
            skuDetails,
            purchases
        )
    }

    /**
     * Casts each field back to the palette-role type stored by the second constructor.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val adapter = purchases as BrandKitElementsWithPlaceholders<BrandKitItem>
        val editMode = oneOffPurchasesLoaded
        val etName = errorResult as EditTextWithOnBack
        val tvName = ignoredOrderIds as TextView
        val bMore = skuIds as ImageView
        val thisSetup = oneOffSkuDetailsLoaded as ViewGroup
        val placeholders = subscriptionSkuDetailsLoaded as BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder
        val endpoint = subscriptionsLoaded as String
        val palette = callbackRef as BrandKitPalette
        val context = skuDetails as BrandKitContext

        // Item ids other than these two do nothing but are still reported as handled.
        when (menuItem.itemId) {
            R.id.edit_name -> {
                // Passing true switches the row into name editing; PaletteNameTextListener passes
                // false to leave it.
                BrandKitElementsWithPlaceholders.setEditMode(
                    editMode,
                    etName,
                    tvName,
                    bMore,
                    thisSetup,
                    adapter,
                    true
                )
            }

            R.id.delete -> {
                // Removal only happens through RemovePaletteAlert after the user confirms the
                // question.
                createAlertCompatForFragment(
                    adapter, R.string.are_you_sure_you_would_like_to_remove_this_resource_q, null,
                    RemovePaletteAlert(placeholders, adapter, endpoint, palette, context)
                ).showAlertWithButtonDescriptions()
            }
        }

        // Always true, so the click counts as consumed for every item.
        return true
    }
}
