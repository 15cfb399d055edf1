package app.model

import com.dorderio.app.model.Incentive
import com.google.gson.annotations.SerializedName
import app.display.getDefaultPreferences
import app.display.putObject
import com.dorderio.core.util.getObject

/**
 * An action that earns credits, as stored under prefsKeyAvailableActions: credits per completion,
 * count of completions still rewarded, and the completions so far.
 */
class AvailableAction(
    @SerializedName("key") val key: String,
    @SerializedName("credits") val credits: Int = 0,
    @SerializedName("count") var count: Int = 0,
    @SerializedName("completed") var completed: Int = 0
) {
    companion object {
        /**
         * Counts one completion of each stored action of the incentive, so that it is offered no
         * more once its count is used up.
         */
        @JvmStatic
        fun reportCompleted(incentive: Incentive) {
            val prefs = getDefaultPreferences()
            val actions = prefs.getObject("prefsKeyAvailableActions", AvailableActionListType()) ?: return
            actions.filter { it.key in incentive.keys && it.count > 0 }.forEach {
                it.count--
                it.completed++
            }
            prefs.putObject("prefsKeyAvailableActions", actions, AvailableActionListType())
        }
    }
}
