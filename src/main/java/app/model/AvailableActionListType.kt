package app.model

import com.google.gson.reflect.TypeToken

/**
 * Gson type token of the stored list of available actions.
 */
class AvailableActionListType : TypeToken<MutableList<AvailableAction>>()
