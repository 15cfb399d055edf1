package com.dorderio.core.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.callbacks2.ClickDispatcher;
import app.picker.NavClickListener;

import com.dorderio.invitations.R;

import com.dorderio.core.base.Pager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pager screen for a tour, with previous, next and skip buttons and a row of page indicators.
 */
public abstract class TourFragment extends PagerScreenFragment {

  public View previousButton, nextButton, skipButton;

  /** The page a tour starts on. */
  public static final int defaultPosition = 0;

  /**
   * Shows the next page of [tour] ([page] itself unless bit 1 of [mask] is set, which asks for the
   * page after the current one), scrolling smoothly with [smooth]. Past the last page the tour is
   * over and its activity finishes.
   */
  public static void goNext(TourFragment tour, int page, boolean smooth, int mask) {
    int target = (mask & 1) != 0 ? tour.getCurrentPage() + 1 : page;
    if (target >= 0 && target < tour.getCount()) {
      tour.getViewPager().setCurrentItem(target, smooth);
    } else {
      Activity activity = tour.getActivity();
      if (activity != null)
        activity.finish();
    }
  }

  // Cache of views looked up by id, cleared when the view is destroyed
  public Map<Integer, View> viewCache = new LinkedHashMap<>();
  
  public int getIndicatorLayoutId() {
    return R.layout.item_indicator_tour;
  }
  
  @Override
  public int getLayoutResId() {
    return R.layout.fragment_tour;
  }
  
  @Override
  public void onCreate2(Bundle savedInstanceState) {
    // A button stays null when there is no view yet or the id is absent, and then it gets no
    // listener.
    View view = getView();
    previousButton = view != null ? view.findViewById(R.id.bPrevious) : null;
    view = getView();
    nextButton = view != null ? view.findViewById(R.id.bNext) : null;
    view = getView();
    skipButton = view != null ? view.findViewById(R.id.bSkip) : null;
    if (previousButton != null)
      previousButton.setOnClickListener(new ClickDispatcher(this, 5));
    if (nextButton != null)
      nextButton.setOnClickListener(new NavClickListener(this, 7));
    if (skipButton != null)
      skipButton.setOnClickListener(new app.picker.ClickDispatcher(this, 8));
    super.onCreate2(savedInstanceState);
  }
  
  @Override
  public void onPageSelected(int page) {
    Pager.DefaultImpls.onPageSelected(this, page);

    LinearLayout llIndicator = (LinearLayout) findCachedView(R.id.llIndicator);
    
    if (hasIndicator() && llIndicator != null) {

      // Matches the indicator count to the page count by trimming from the end; for example 5 dots
      // and 3 pages removes the last two.
      while (llIndicator.getChildCount() > getCount()) {
        llIndicator.removeViewAt(llIndicator.getChildCount() - 1);
      }

      while (llIndicator.getChildCount() < getCount()) {
        Activity a = getActivity();
        if (a != null) {
          LayoutInflater inflater = a.getLayoutInflater();
          if (inflater != null)
            inflater.inflate(getIndicatorLayoutId(), llIndicator);
        }
      }

      int count = llIndicator.getChildCount();
  
      for (int index = 0; index < count; index++) {
        View view = llIndicator.getChildAt(index);
  
        // Only the dot at the page index is selected; none are selected if the page is out of
        // range.
        view.setSelected(index == page);
      }
    }
  }

  /** Whether the pages show an indicator of the current page in llIndicator. */
  public boolean hasIndicator() {
    return false;
  }

  public View findCachedView(int id) {
    // Only hits are cached, so a missing id is searched again on every call.
    Map<Integer, View> cache = this.viewCache;
    View view = cache.get(id);
    if (view == null) {
      View root = getView();
      if (root != null) {
        view = root.findViewById(id);
        if (view != null) {
          cache.put(id, view);
          return view;
        }
      }
      view = null;
    }
    return view;
  }

  public void clearFindViewByIdCache() {
    viewCache.clear();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cleared after the view is destroyed so views from the old hierarchy are not returned.
    clearFindViewByIdCache();
  }

}
