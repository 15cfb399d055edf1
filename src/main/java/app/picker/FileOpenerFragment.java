/*
 * Lists file paths supplied as a JSON argument and opens the tapped file with UtilsKt.tryOpenFile.
 * onCreate must run before the list is read: it decodes the item argument into paths, and
 * getItemsCopy throws if paths was never set. Each row is a FileViewHolder that shows only the
 * file name of its path. When shown as an alert dialog it gets one positive button, which
 * onShowAlertDialog hands to popup.button.ok. viewCache memoizes findViewById results and is
 * emptied when the view is destroyed.
 */
package app.picker;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.openDownloadedFile;
import com.dorderio.app.utilities.test.popup;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.fragment.RecyclerListFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import app.ui2.NoOpDialogClickListener;
import app.display.ResourceHelper;
import app.core.FragmentUtils;
import com.dorderio.core.util.CommonUtils;

public final class FileOpenerFragment extends RecyclerListFragment<String> {
    /** Read by the dialogs' shared button listener, NoOpDialogClickListener. */
    public static final int CLASS_ID = 0;

  public static final int defaultFlags = 0;

  public final String title = "File Opener";

  /**
   * Set only in onCreate; getItemsCopy returns this list itself, not a copy.
   */
  public List<String> paths;

  public Map<Integer, View> viewCache = new LinkedHashMap();

  @Override
  public final List getItemsCopy() {
    List<String> list = this.paths;
    if (list == null) {
      Intrinsics.throwUninitializedPropertyAccessException("paths");
      throw null;
    }
    return list;
  }

  @Override
  public final CharSequence getTitleText() {
    return FragmentUtils.getTitleArgument(this);
  }

  @Override
  public final String getScreenName() {
    return this.title;
  }

  @Override
  public final RecyclerViewHolder createDefaultViewHolder(View v, int viewType) {
    Intrinsics.checkNotNullParameter(v, "v");
    return new FileViewHolder(v);
  }

  @Override
  public final void setViewMargin(View v, int position) {
    Intrinsics.checkNotNullParameter(v, "v");
    FragmentActivity activity = getActivity();
    if (activity != null) {
      // Each item is treated as a filesystem path. A tap does nothing while the fragment has no
      // activity.
      File file = new File(items.get(position));
      UtilsKt.tryOpenFile(activity, file, 0, false);
    }
  }

  @Override
  public final void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // The item argument must exist and decode through StringListTypeToken as a list of strings; a
    // null result fails checkNotNull during creation.
    Object item = HelpersKt.getJsonExtraFromBundle(FragmentUtils.getArgs(this), "item", new StringListTypeToken());
    Intrinsics.checkNotNull(item);
    this.paths = (List<String>)item;
  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    this.viewCache.clear();
  }

  @Override
  public final void configureAlert(AlertDialog.Builder db) {
    Intrinsics.checkNotNullParameter(db, "db");
    db.setPositiveButton(17039370, NoOpDialogClickListener.defaultListener);
  }

  @Override
  public final void initContent(Bundle bundle) {
    super.initContent(bundle);
    CommonUtils.applyPadding(getRecyclerView(), ResourceHelper.dpToPxInt(8));
  }

  @Override
  public final void onShowAlertDialog(AlertDialog dialog) {
    Intrinsics.checkNotNullParameter(dialog, "d");
    // getButton(-1) returns AlertDialog.BUTTON_POSITIVE, the button added in configureAlert.
    popup.button.ok.INSTANCE.set(dialog.getButton(-1));
  }

  @Override
  public final View findCachedView(int id) {
    // Only successful lookups are cached; a missing id or absent root view yields null and is
    // retried on the next call.
    Map<Integer, View> map = this.viewCache;
    View view = map.get(Integer.valueOf(id));
    if (view == null) {
      view = getView();
      if (view != null) {
        view = view.findViewById(id);
        if (view == null) {
          view = null;
        } else {
          map.put(Integer.valueOf(id), view);
        }
      } else {
        view = null;
      }
    }
    return view;
  }

  @Override
  public final boolean isLoading() {
    // Always false: the whole list is available once onCreate has run, and markLoaded has an empty
    // body.
    return false;
  }

  @Override
  public final void clearViews() {
    this.viewCache.clear();
  }

  @Override
  public final int getLayoutRes() {
    return R.layout.fragment_static_list;
  }

  @Override
  public final int getLayoutRes(int viewType) {
    return R.layout.item_simple;
  }

  @Override
  public final void markLoaded() {
  }

  /**
   * Row holder that binds one path string to a single TextView.
   */
  public final class FileViewHolder extends RecyclerListFragment<String>.BaseRecyclerViewHolder {
    public final TextView nameView;

    public FileViewHolder(View view) {
      super(view, false, 2);
      View textView = view.findViewById(16908308);
      Intrinsics.checkNotNullExpressionValue(textView, "findViewById(id)");
      this.nameView = (TextView)textView;
    }

    @Override
    public void bindItem(int position, String item) {
      Intrinsics.checkNotNullParameter(item, "item");
      // Only the last path segment is shown, so /storage/docs/a.pdf displays a.pdf; the same name
      // and the row view go to openDownloadedFile.button.
      String fileName = (new File(item)).getName();
      openDownloadedFile.button.INSTANCE.set(this.itemView, fileName);
      this.nameView.setText(fileName);
    }
  }
}
