/*
 * Describes a titled entry that builds a dialog screen fragment on demand.
 */
package app.display;

import com.dorderio.core.fragment.DialogScreenFragment;

public interface DialogProvider extends Titled {
    DialogScreenFragment create();
}
