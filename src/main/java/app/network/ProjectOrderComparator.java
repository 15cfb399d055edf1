/*
 * Sorts Project objects by their position in a reference list, so a sort follows that list's
 * order.
 */
package app.network;

import com.dorderio.app.model.Project;
import com.dorderio.app.network.PdfMergeService;

import java.util.Comparator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ProjectOrderComparator implements Comparator {
    public final List order;

    public ProjectOrderComparator(List list) {
        this.order = list;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        List list = this.order;
        int defaultInt = PdfMergeService.DEFAULT_INT;
        // indexOf gives -1 for a project not in order, so such projects sort before every listed
        // one; for example, -1 against 2 compares as less.
        return Intrinsics.compare(list.indexOf((Project)obj), list.indexOf((Project)obj2));
    }
}
