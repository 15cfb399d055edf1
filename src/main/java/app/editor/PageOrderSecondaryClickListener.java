/*
 * A click listener with two PageOrder actions: code 0 inserts a page after the current one, and
 * every other code resizes the page.
 */
package app.editor;

import android.view.View;

import com.dorderio.app.fragments.editor.PageOrder;

import kotlin.jvm.internal.Intrinsics;

public final class PageOrderSecondaryClickListener implements View.OnClickListener {
    public final int action;
    public final PageOrder pageOrder;

    public PageOrderSecondaryClickListener(PageOrder pageOrder, int action) {
        this.action = action;
        this.pageOrder = pageOrder;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                {
                    PageOrder pageOrder = this.pageOrder;
                    Intrinsics.checkNotNullParameter(pageOrder, "this$0");
                    // Inserts directly after the current page. For example, with current page 2
                    // the new page goes to index 3.
                    pageOrder.addPageAt(pageOrder.getCurrentPage() + 1);
                    return;
                }
            default:
                {
                    PageOrder pageOrder = this.pageOrder;
                    Intrinsics.checkNotNullParameter(pageOrder, "this$0");
                    pageOrder.resizePage();
                    return;
                }
        }
    }
}
