/*
 * Click listener that stores the company at the tapped position in the shared reference, so later
 * code can read the choice.
 */
package app.dialogs

import android.content.DialogInterface
import app.model.Company
import kotlin.jvm.internal.Ref

class CompanyPickListener(private val company: Ref.ObjectRef<Company?>, private val companies: List<Company>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // which must be a valid index into companies, or the lookup throws.
        company.element = companies[which]
    }
}
