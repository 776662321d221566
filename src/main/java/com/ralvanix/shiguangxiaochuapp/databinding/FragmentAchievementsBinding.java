/*
 * Binds the achievements screen by holding typed, final references to its FrameLayout root and
 * thirteen child views, so callers reach each widget without casting. inflate builds the view tree
 * from R.layout.fragment_achievements and passes the root to bind. bind looks up each child by
 * resource id in a fixed order and either constructs the binding or throws, naming the first id it
 * could not find. Every field is assigned once in the constructor, so a binding always points at
 * the same views for its whole life.
 */
package com.ralvanix.shiguangxiaochuapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvanix.shiguangxiaochuapp.R;

public final class FragmentAchievementsBinding implements ViewBinding {
  /**
   * Returned by getRoot, and in bind it is the root view cast to FrameLayout.
   */
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final RecyclerView achievementsRecycler;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final LinearLayout filterTabs;

  /**
   * Typed as a plain View rather than a widget subclass, so only generic View members are
   * available on it without a cast.
   */
  @NonNull
  public final View levelProgressFill;

  @NonNull
  public final TextView levelText;

  @NonNull
  public final TextView nextLevelHint;

  @NonNull
  public final TextView tabAll;

  @NonNull
  public final TextView tabInProgress;

  @NonNull
  public final TextView tabNotStarted;

  @NonNull
  public final TextView tabUnlocked;

  @NonNull
  public final TextView totalCount;

  @NonNull
  public final TextView totalPoints;

  @NonNull
  public final TextView unlockedCount;

  public FragmentAchievementsBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView achievementsRecycler, @NonNull FrameLayout btnBack,
      @NonNull LinearLayout filterTabs, @NonNull View levelProgressFill,
      @NonNull TextView levelText, @NonNull TextView nextLevelHint, @NonNull TextView tabAll,
      @NonNull TextView tabInProgress, @NonNull TextView tabNotStarted,
      @NonNull TextView tabUnlocked, @NonNull TextView totalCount, @NonNull TextView totalPoints,
      @NonNull TextView unlockedCount) {
    this.rootView = rootView;
    this.achievementsRecycler = achievementsRecycler;
    this.btnBack = btnBack;
    this.filterTabs = filterTabs;
    this.levelProgressFill = levelProgressFill;
    this.levelText = levelText;
    this.nextLevelHint = nextLevelHint;
    this.tabAll = tabAll;
    this.tabInProgress = tabInProgress;
    this.tabNotStarted = tabNotStarted;
    this.tabUnlocked = tabUnlocked;
    this.totalCount = totalCount;
    this.totalPoints = totalPoints;
    this.unlockedCount = unlockedCount;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout and then binds it, returning a binding whose root is attached to parent
   * only when attachToParent is true. parent may be null only when attachToParent is false,
   * because addView is called on it directly otherwise.
   */
  @NonNull
  public static FragmentAchievementsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets the inflater use parent to build the root's layout
    // params without adding it, and the optional attach happens in the next step instead.
    View root = inflater.inflate(R.layout.fragment_achievements, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves all thirteen required children under rootView and builds the binding. If any child
   * lookup returns null, it throws NullPointerException naming that id instead of returning a
   * partly filled binding.
   */
  @NonNull
  public static FragmentAchievementsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by resource name.
    int id;
    // Each failed lookup breaks out of this labeled block while id still holds the id that failed,
    // so only the first missing view in lookup order is reported. For example, if both btn_back
    // and tab_all are absent, the message names btn_back because it is checked earlier.
    missingId: {
      id = R.id.achievements_recycler;
      RecyclerView achievementsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (achievementsRecycler == null) {
        break missingId;
      }

      id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.filter_tabs;
      LinearLayout filterTabs = ViewBindings.findChildViewById(rootView, id);
      if (filterTabs == null) {
        break missingId;
      }

      id = R.id.level_progress_fill;
      View levelProgressFill = ViewBindings.findChildViewById(rootView, id);
      if (levelProgressFill == null) {
        break missingId;
      }

      id = R.id.level_text;
      TextView levelText = ViewBindings.findChildViewById(rootView, id);
      if (levelText == null) {
        break missingId;
      }

      id = R.id.next_level_hint;
      TextView nextLevelHint = ViewBindings.findChildViewById(rootView, id);
      if (nextLevelHint == null) {
        break missingId;
      }

      id = R.id.tab_all;
      TextView tabAll = ViewBindings.findChildViewById(rootView, id);
      if (tabAll == null) {
        break missingId;
      }

      id = R.id.tab_in_progress;
      TextView tabInProgress = ViewBindings.findChildViewById(rootView, id);
      if (tabInProgress == null) {
        break missingId;
      }

      id = R.id.tab_not_started;
      TextView tabNotStarted = ViewBindings.findChildViewById(rootView, id);
      if (tabNotStarted == null) {
        break missingId;
      }

      id = R.id.tab_unlocked;
      TextView tabUnlocked = ViewBindings.findChildViewById(rootView, id);
      if (tabUnlocked == null) {
        break missingId;
      }

      id = R.id.total_count;
      TextView totalCount = ViewBindings.findChildViewById(rootView, id);
      if (totalCount == null) {
        break missingId;
      }

      id = R.id.total_points;
      TextView totalPoints = ViewBindings.findChildViewById(rootView, id);
      if (totalPoints == null) {
        break missingId;
      }

      id = R.id.unlocked_count;
      TextView unlockedCount = ViewBindings.findChildViewById(rootView, id);
      if (unlockedCount == null) {
        break missingId;
      }

      // This is reached only after all thirteen lookups succeed. The cast requires the bound root
      // to be a FrameLayout, and any other root type throws ClassCastException here.
      return new FragmentAchievementsBinding((FrameLayout) rootView, achievementsRecycler, btnBack,
          filterTabs, levelProgressFill, levelText, nextLevelHint, tabAll, tabInProgress,
          tabNotStarted, tabUnlocked, totalCount, totalPoints, unlockedCount);
    }
    // getResourceName returns the full package:type/entry name for the failing id, which makes the
    // message identify the view by name rather than by its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
