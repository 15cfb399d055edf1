/*
 * Dispatches four search-and-replace clicks in the simple editor by action index. 0 selects the
 * elements of the layer whose text contains the search text, ignoring case. 1 opens search, 2
 * closes it, and any other value replaces the search text in the matching elements. Selecting
 * posts cmdSelectElements, and each replaced element posts cmdTextChanged. After replacing, the
 * editor closes either search or the selection, depending on its search mode.
 */
package app.editor;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.dorderio.app.fragments.editor.SimpleEditor;
import com.dorderio.app.model.EditorElement;
import com.dorderio.app.model.ElementType;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;
import text.search.StringUtils;

/* Search and replace actions in the simple editor */
public final class TextActionClickListener implements View.OnClickListener {
    public final int action;
    public final SimpleEditor editor;

    public TextActionClickListener(SimpleEditor simpleEditor, int index) {
        action = index;
        editor = simpleEditor;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // Needs non-empty search text and a selected layer, where -1 means none; otherwise
                // the click does nothing.
                if (editor.getSearchText().length() > 0 && editor.getSelectedLayerIndex() > -1) {
                    Iterable<EditorElement> elements = editor.getLayerElements();
                    if (elements != null) {
                        List<EditorElement> matches = new ArrayList<>();
                        for (EditorElement element : elements) {
                            String text = element.getText();
                            // The match ignores case: searching "party" matches "Birthday PARTY".
                            // Elements without text are skipped.
                            if (text != null && StringsKt.contains(text, editor.getSearchText(), true)) {
                                matches.add(element);
                            }
                        }
                        // An empty match list clears the selection, and the event is still posted.
                        editor.setSelectedElements(matches);
                        List<EditorElement> selected = editor.getSelectedElements();
                        Map<String, EditorElement> elementsById = editor.getElementsById();
                        int hashCode = editor.hashCode();
                        new Event("cmdSelectElements", "", hashCode, null, selected, elementsById, null, null, null, Boolean.TRUE,
                                null).post(0L);
                    }
                }
                return;
            }
            case 1:
                editor.openSearch(true);
                return;
            case 2:
                editor.closeSearch(null, false);
                return;
            default: {
                // Unlike action 0, this branch checks only that layer elements exist, not the
                // selected layer index.
                if (editor.getSearchText().length() > 0 && editor.getLayerElements() != null) {
                    int etReplace = R.id.etReplace;
                    TextInputEditText replaceField = (TextInputEditText) editor.findCachedViewById(etReplace);
                    String replacement;
                    // Null when the replace field is not found; that is handled like empty text.
                    if (replaceField != null) {
                        replacement = HelpersKt.getTrimmedText(replaceField);
                    } else {
                        replacement = null;
                    }
                    // Empty or missing replacement text replaces nothing and shows the keyboard on
                    // the replace field instead.
                    if (replacement != null && replacement.length() > 0) {
                        Iterable<EditorElement> elements = editor.getLayerElements();
                        // Uses the same case-insensitive test as action 0 to choose the elements
                        // to change.
                        List<EditorElement> matches = new ArrayList<>();
                        for (EditorElement element : elements) {
                            String text = element.getText();
                            if (text != null && StringsKt.contains(text, editor.getSearchText(), true)) {
                                matches.add(element);
                            }
                        }
                        for (EditorElement element : matches) {
                            String text = element.getText();
                            String replaced;
                            if (text != null) {
                                // The last argument is passed as true, matching the ignore-case
                                // flag of the contains test above.
                                replaced = StringUtils.replace(text, editor.getSearchText(), replacement, true);
                            } else {
                                replaced = null;
                            }
                            // Email-only fields keep their text unless the result is a valid address
                            if (element.getType() == ElementType.text && element.isEmailOnly()
                                    && !(replaced != null && UtilsKt.isValidEmail(replaced))) {
                                // The toast is shown once for each rejected element. The loop then
                                // moves on, leaving that element's text unchanged and posting no
                                // event for it.
                                ToasterKt.toast(editor.requireContext(), R.string.please_enter_a_valid_email_address);
                                continue;
                            }
                            element.setText(replaced);
                            // The event carries the text read back after setText, rather than the
                            // replaced string itself.
                            String newText = element.getText();
                            new Event("cmdTextChanged", newText, 0, null, element, null, null, null, null, null, null).post(0L);
                        }
                        // Runs after the replace pass even when every element was rejected.
                        if (editor.getSearchMode()) {
                            editor.closeSearch(null, true);
                        } else {
                            editor.closeSelection(null, true);
                        }
                    } else {
                        // getActivity is null when the fragment is detached, and then the keyboard
                        // is not shown.
                        FragmentActivity activity = editor.getActivity();
                        if (activity != null) {
                            TextInputEditText field = (TextInputEditText) editor.findCachedViewById(etReplace);
                            UtilsKt.showKeyboard(activity, field);
                        }
                    }
                }
                return;
            }
        }
    }
}
