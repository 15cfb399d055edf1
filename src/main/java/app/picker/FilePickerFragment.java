/*
 * Lists the FileSource values whose app is installed and launches a pick intent for the chosen
 * one. onCreate reads a required MIME type, optional extra MIME types and a request index from the
 * arguments. setViewMargin builds the intent from them and passes it to PdfToolsKt.requestFile
 * with the row position. onActivityResult posts cmdFileSelected with the returned Uri and
 * pickerIndex when the pick succeeds, and dismisses the dialog whatever the result. viewCache
 * memoizes view lookups and is cleared with the view.
 */
package app.picker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dorderio.app.model.Event;
import com.dorderio.app.model.FileSource;
import com.dorderio.app.utilities.PdfToolsKt;
import com.dorderio.core.fragment.OptionItem;
import com.dorderio.core.fragment.OptionsDialogFragment;
import com.dorderio.core.util.HelpersKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import app.display.ResourceHelper;
import app.core.FragmentUtils;
import com.dorderio.core.util.CommonUtils;
import text.search.StringUtils;

public final class FilePickerFragment extends OptionsDialogFragment<FileSource> {
  /**
   * Required: set in onCreate, and each tap throws if it was never set.
   */
  public String mimeType;

  public String[] extraMimeTypes;

  /**
   * Sent as the int field of cmdFileSelected. It stays 0 unless the arguments supply index or id.
   */
  public int pickerIndex;

  public Map<Integer, View> viewCache = new LinkedHashMap();

  public final String title = "File Picker";

  @Override
  public final String getScreenName() {
    return this.title;
  }

  @Override
  public final List getItemsCopy() {
    // Sources keep their enum order; any source whose app isInstalledFor rejects is left out.
    FileSource[] sources = FileSource.values();
    ArrayList list = new ArrayList();
    byte index = 0;
    int count = sources.length;
    while (index < count) {
      FileSource fileSource = sources[index];
      if (fileSource.getApp().isInstalledFor(this))
        list.add(fileSource);
      index++;
    }
    return list;
  }

  @Override
  public final CharSequence getTitleText() {
    return FragmentUtils.getTitleArgument(this);
  }

  @Override
  public final int iconForItem(int position, FileSource item) {
    FileSource fileSource = (FileSource)item;
    // Returns 0 for every source.
    return 0;
  }

  @Override
  public final void setViewMargin(View v, int position) {
    Intrinsics.checkNotNullParameter(v, "v");
    FileSource fileSource = items.get(position);
    String[] extraTypes = this.extraMimeTypes;
    Intent intent = null;
    if (extraTypes != null) {
      String type = this.mimeType;
      if (type == null) {
        Intrinsics.throwUninitializedPropertyAccessException("mimeType");
        throw null;
      }
      // the main MIME type goes last, after the extra ones
      int length = extraTypes.length;
      String[] mimeTypes = Arrays.copyOf(extraTypes, length + 1);
      mimeTypes[length] = type;
      intent = HelpersKt.createPickIntentWithDefaults("*/*", false, 2).putExtra("android.intent.extra.MIME_TYPES", mimeTypes);
    }
    if (intent == null) {
      String type = this.mimeType;
      if (type != null) {
        // Without extras, the intent targets the main type. The second argument is false only for
        // types starting with image, and true for, say, application/pdf.
        intent = HelpersKt.createPickIntent(type, !StringUtils.startsWith(type, "image", false, 2));
      } else {
        Intrinsics.throwUninitializedPropertyAccessException("mimeType");
        throw null;
      }
    }
    // ONEDRIVE and DROPBOX intents are pinned to that source's app package; every other source
    // leaves the choice of handler to the system.
    switch (fileSource) {
      case ONEDRIVE:
      case DROPBOX:
        intent.setPackage(fileSource.getApp().getPackageName());
        break;
      default:
        break;
    }
    PdfToolsKt.requestFile(this, intent, position, false);
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    Uri uri;
    // FragmentUtils.handleActivityResult runs first, whatever the result code.
    FragmentUtils.handleActivityResult(this);
    // -1 is Activity.RESULT_OK. A cancel, or a result without a data Uri, posts nothing, yet the
    // dialog is still dismissed below.
    if (resultCode == -1) {
      if (data != null) {
        uri = data.getData();
      } else {
        uri = null;
      }
      if (uri != null) {
        long l = this.pickerIndex;
        uri = data.getData();
        Event event = new Event("cmdFileSelected", "", (int)l, null, uri, null, null, null, null, null, null);
        event.post(0L);
      }
    }
    dismiss();
  }

  @Override
  public final void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // The string argument is mandatory; a missing one fails checkNotNull while the fragment is
    // created.
    String mimeType = FragmentUtils.getStringArgument(this);
    Intrinsics.checkNotNull(mimeType);
    this.mimeType = mimeType;
    Bundle arguments = getArguments();
    String[] mimeTypes;
    if (arguments != null) {
      mimeTypes = arguments.getStringArray("android.intent.extra.MIME_TYPES");
    } else {
      mimeTypes = null;
    }
    this.extraMimeTypes = mimeTypes;
    Bundle arguments2 = getArguments();
    // Example: arguments with id 5 and no index give 5; index 2 wins over any id; with neither,
    // the current value stays, which is 0 on a new fragment.
    int index = this.pickerIndex;
    if (arguments2 != null) {
      // Without an "index" argument, pickerIndex is the caller id (a caller's hash code), if any.
      index = arguments2.getInt("index", (int) arguments2.getLong("id", index));
    }
    this.pickerIndex = index;
  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    this.viewCache.clear();
  }

  @Override
  public final void initContent(Bundle bundle) {
    super.initContent(bundle);
    CommonUtils.applyPadding(getRecyclerView(), ResourceHelper.dpToPxInt(8));
  }

  @Override
  public final View findCachedView(int id) {
    // Only successful lookups are cached; a null root view or missing id returns null and is
    // retried later.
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
  public final void clearViews() {
    this.viewCache.clear();
  }
}
