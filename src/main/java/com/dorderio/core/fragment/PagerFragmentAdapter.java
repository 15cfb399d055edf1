/*
 * Supplies fragment pages to a ViewPager, reading page count, titles and page providers from a
 * Pager held weakly. instantiateItem creates page fragments and destroyItem removes them, both
 * queuing onto one pending transaction that finishUpdate commits. The position-indexed fragments
 * list and the pager's sparse map of ScreenFragments are kept in step, and getItemPosition reads
 * positions back from that map. saveState and restoreState carry the list through the
 * FragmentManager.
 */
package com.dorderio.core.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import app.core.AppLogger;
import app.core.FragmentUtils;
import app.display.ScreenProvider;

import com.dorderio.core.base.Pager;
import com.dorderio.core.util.HelpersKt;

import com.dorderio.core.util.StringBuilders;
import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PagerFragmentAdapter extends PagerAdapter {
  public final FragmentManager fragmentManager;
  /**
   * Shared by instantiateItem and destroyItem, each opening it lazily; finishUpdate nulls it only
   * after a commit returns.
   */
  public FragmentTransaction curTransaction = null;

  /**
   * Weak, so once the pager is collected getCount reports 0 and getPageTitle null.
   */
  public final WeakReference<Pager> pagerRef;

  /**
   * Fragments by page position; null marks an empty slot, and the list is padded with nulls before
   * any set past its end.
   */
  public ArrayList fragments = new ArrayList();
  public Fragment currentPrimary = null;

  public PagerFragmentAdapter(Pager pager) {
    super();

    Intrinsics.checkNotNullParameter(pager, "pager");

    Fragment fragment = pager.getHostFragment();
    FragmentManager childFragmentManager = null;
    // The host fragment's child manager wins; the activity's support manager is used only without
    // one, and fragmentManager stays null if the activity is missing too.
    if (fragment == null || (childFragmentManager = fragment.getChildFragmentManager()) == null) {
      FragmentActivity activity = pager.getParentActivity();
      if (activity != null)
        childFragmentManager = activity.getSupportFragmentManager();
    }
    this.fragmentManager = childFragmentManager;
    this.pagerRef = new WeakReference<Pager>(pager);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Intrinsics.checkNotNullParameter(container, "container");

    Fragment f = null;

    if (fragments.size() > position) {
      f = (Fragment) fragments.get(position);
    }

    if (f == null) {
      if (curTransaction == null) {
        curTransaction = fragmentManager.beginTransaction();
      }

      Pager pager = getPager();

      if (pager != null) {
        ScreenProvider item = (ScreenProvider) pager.getPageItems().get(position);

        ScreenFragment screen = item.create();

        pager.setPageFragment(position, item, screen);
        // The page index and insets request always go in; the title only when getPageTitle and
        // nullIfEmpty both return non-null.
        FragmentUtils.arguments(screen).putInt("page", position);
        FragmentUtils.arguments(screen).putBoolean("request_windows_insets", true);

        String title = getPageTitle(position);

        if (title != null) {
          title = HelpersKt.nullIfEmpty(title);

          if (title != null) {
            FragmentUtils.arguments(screen).putString("page_title", title);
          }
        }

        pager.getFragments().put(position, screen);
        f = screen;
      }

      AppLogger.logVerbose("Adding item #" + position + ": f=" + f);

      // With size 1 and position 3, nulls are added at 1, 2 and 3 before set replaces index 3.
      while (fragments.size() <= position) {
        fragments.add(null);
      }

      // New pages start hidden from menu and user; setPrimaryItem turns these on for the current
      // page.
      f.setMenuVisibility(false);
      f.setUserVisibleHint(false);
      fragments.set(position, f);
      curTransaction.add(container.getId(), f);
    }

    // Keep the pager's page map in sync, also for fragments that were already added
    if (f instanceof ScreenFragment) {
      Pager pager = getPager();

      if (pager != null)
        pager.getFragments().put(position, (ScreenFragment) f);
    }

    return f;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object item) {
    Intrinsics.checkNotNullParameter(container, "container");
    Intrinsics.checkNotNullParameter(item, "item");

    Pager pager = getPager();

    // Dropping the page from the pager's map first makes getItemPosition answer POSITION_NONE for
    // this fragment.
    if (pager != null) {
      SparseArray<ScreenFragment> frags = pager.getFragments();

      if (frags != null)
        frags.remove(position);
    }

    // An IllegalStateException from removal is logged at error level and swallowed; any other
    // throwable is rethrown.
    try {
      removeFragment(position, item);
    } catch (Throwable e) {
      if (e instanceof IllegalStateException)
        AppLogger.logThrowable(Log.ERROR, e);
      else
        throw e;
    }
  }

  private void removeFragment(int position, @NonNull Object item) {
    Fragment f = (Fragment) item;

    if (curTransaction == null) {
      curTransaction = fragmentManager.beginTransaction();
    }

    AppLogger.logVerbose("Removing item #" + position + ": f=" + item + " v=" + f.getView());

    // Clearing the slot makes a later instantiateItem for this position build a new fragment;
    // position must be below the list size.
    fragments.set(position, null);
    curTransaction.remove(f);
  }

  @Override
  public int getCount() {
    Pager pager = getPager();

    return pager != null ? pager.getCount() : 0;
  }

  @Override
  public int getItemPosition(Object object) {
    Intrinsics.checkNotNullParameter(object, "object");

    Pager pager = getPager();

    // indexOfValue gives the index inside the sparse array, and keyAt turns that index into the
    // page key. Fragments missing from the map report POSITION_NONE.
    int index = pager != null && pager.getFragments() != null ? pager.getFragments().indexOfValue((ScreenFragment) object) : -1;

    return index < 0 ? POSITION_NONE : pager.getFragments().keyAt(index);
  }

  @Override
  public String getPageTitle(int position) {
    Pager pager = getPager();

    return pager != null && pager.getTitles() != null ? pager.getTitles().get(position) : null;
  }

  @Override
  public void startUpdate(ViewGroup container) {
    // Fragments are added to the container by its id, so a container without one is rejected.
    if (container.getId() == View.NO_ID) {
      throw new IllegalStateException("ViewPager with adapter " + this
          + " requires a view id");
    }
  }

  @Override
  public void finishUpdate(ViewGroup container) {
    if (curTransaction != null) {
      try {
        // If the commit throws, a warning is logged and curTransaction is left non-null.
        curTransaction.commitNowAllowingStateLoss();
        curTransaction = null;
      } catch (Throwable e) {
        AppLogger.logWarning(e);
      }
    }
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return ((Fragment) object).getView() == view;
  }

  @Override
  public Parcelable saveState() {
    Bundle state = null;
    // Only fragments still added are written; with none, null is returned rather than an empty
    // Bundle.
    for (int i = 0; i < fragments.size(); i++) {
      Fragment f = (Fragment) fragments.get(i);
      if (f != null && f.isAdded()) {
        if (state == null) {
          state = new Bundle();
        }
        String key = StringBuilders.concat("f", i);
        fragmentManager.putFragment(state, key, f);
      }
    }
    return state;
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
    if (state != null) {
      Bundle bundle = (Bundle) state;
      bundle.setClassLoader(loader);
      Iterable<String> keys = bundle.keySet();
      // The list is rebuilt only from the bundle; keys not starting with f are ignored.
      fragments.clear();
      for (String key : keys) {
        if (key.startsWith("f")) {
          // Key "f2" gives index 2 and pads the list to size 3; a non-numeric rest throws
          // NumberFormatException.
          int index = Integer.parseInt(key.substring(1));
          Fragment f = fragmentManager.getFragment(bundle, key);
          if (f != null) {
            while (fragments.size() <= index) {
              fragments.add(null);
            }
            f.setMenuVisibility(false);
            fragments.set(index, f);
          } else {
            // A missing fragment leaves its slot null, so instantiateItem creates a new one there.
            AppLogger.logMessage("Bad fragment at key " + key);
          }
        }
      }
    }
  }

  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    Fragment fragment = (Fragment) object;
    if (fragment != currentPrimary) {
      if (currentPrimary != null) {
        currentPrimary.setMenuVisibility(false);
        currentPrimary.setUserVisibleHint(false);
      }
      fragment.setMenuVisibility(true);
      fragment.setUserVisibleHint(true);
      currentPrimary = fragment;
    }
  }

  public final Pager getPager() {
    return pagerRef.get();
  }
}
