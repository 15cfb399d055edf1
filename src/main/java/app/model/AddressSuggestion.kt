package app.model

/**
 * One address suggestion of the geocoder's autocomplete: its location id, its full text and the
 * address parts it knows. toString gives the full text.
 */
class AddressSuggestion(
    @JvmField val id: String,
    @JvmField val description: String,
    @JvmField val country: String?,
    @JvmField val stateCode: String?,
    @JvmField val state: String?,
    @JvmField val postcode: String?,
    @JvmField val city: String?,
    @JvmField val shortCity: String?,
    @JvmField val addressLine1: String?
) {
    override fun toString() = description
}
