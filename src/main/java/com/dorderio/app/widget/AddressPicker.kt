/*
 * Shows a list of addresses as a sheet. Tapping a row posts the chosen address as an event and
 * closes the sheet. A trailing footer row is for adding an address. The list arrives as JSON in
 * the fragment arguments and is read in onCreate. Deleting an address sends a DELETE request; on a
 * 204 reply the address is removed from the adapter and the list, and the shorter list is written
 * back into the arguments.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerListFragment
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.putJsonExtraTyped
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.core.FragmentUtils
import app.model.Address
import app.picker.ClickDispatcher
import app.picker.ItemListTypeToken
import app.dialogs.Hosts as ServerUrls

class AddressPicker : RecyclerListFragment<Address>() {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override val dialogType = DialogScreenFragment.Type.SHEET

    override val screenName = "Address Picker"

    lateinit var addresses: MutableList<Address>

    /**
     * Comes from the arguments and is 0 when that key is absent. The matching address has its
     * delete button hidden and is skipped by the delete handler.
     */
    var preventDeletionOfAddressId = 0L

    private val viewCache = mutableMapOf<Int, View>()

    // View type -2 is the add-address footer
    override fun createDefaultViewHolder(view: View, viewType: Int) =
        if (viewType == -2) AddViewHolder(view) else ViewHolder(view)

    /**
     * Returns the same list that a successful delete changes, not a separate copy.
     */
    override val itemsCopy get() = addresses

    override fun onItemClick(v: View, position: Int) {
        val address = items[position]

        Event("cmdAddressSelected", address).post(0L)

        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the argument is missing or parses to null.
        addresses = requireArguments().getJsonExtraFromBundle("argAddresses", AddressListToken())!!
        preventDeletionOfAddressId = requireArguments().getLong("argPreventDeletionOfAddressId")
    }

    override fun onDestroyView() {
        super.onDestroyView()

        viewCache.clear()
    }

    /**
     * If the root view or the id lookup gives null, it returns null without caching, so a later
     * call tries again.
     */
    override fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { view?.findViewById<View>(id) ?: return null }

    override val isLoading get() = false

    override fun markLoaded() = Unit

    override fun clearViews() {
        viewCache.clear()
    }

    override val layoutRes = R.layout.dialog_address_picker

    override val footerCount get() = 1

    override fun getLayoutRes(viewType: Int) =
        if (viewType == -2) R.layout.item_address_add else R.layout.item_address

    class AddressListToken : TypeToken<MutableList<Address>>()

    inner class AddViewHolder(view: View) : PlaceholderViewHolder(view) {
        init {
            view.setOnClickListener(ClickDispatcher(this@AddressPicker, 0))
        }
    }

    inner class ViewHolder(view: View) : BaseRecyclerViewHolder(view) {
        val nameText: TextView = itemView.findViewById(R.id.tvName)
        val deleteButton: View = itemView.findViewById(R.id.bDelete)

        init {
            setOnPositionClickListener(deleteButton) { position ->
                val address = items[position]

                // Checked here as well as through the hidden button, so the protected id is never
                // sent for deletion.
                if (address.id != preventDeletionOfAddressId) {
                    // 0 equals View.VISIBLE. The callback sets GONE whatever the result.
                    setProgress(0)

                    FirestarterK<Any>(activity, "business/address/${address.id}", baseUrl = ServerUrls.current(), method = MethodType.DELETE, callback = { result ->
                        setProgress(View.GONE)

                        if (result.status == 204) {
                            remove(address)

                            addresses.remove(address)

                            // Writes the list back so a recreated fragment's onCreate reads it
                            // without the deleted address.
                            FragmentUtils.argumentsBundle(this@AddressPicker)
                                .putJsonExtraTyped("argAddresses", addresses, ItemListTypeToken())
                        } else {
                            // Any status other than 204, including other 2xx codes, leaves both
                            // lists unchanged.
                            showRequestError()
                        }
                    })
                }
            }
        }


        override fun bindItem(position: Int, item: Address) {
            nameText.text = item.toString()
            deleteButton.visibility = if (item.id == preventDeletionOfAddressId) View.INVISIBLE else View.VISIBLE
        }
    }
}
