/*
 * Holds a CoordinatorLayout root in a public mutable field, and getRoot returns it as typed, or
 * null until something assigns it.
 */
package com.ralvanix.shiguangxiaochuapp.databinding;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

public final class FragmentRecipeDetailBinding implements ViewBinding {
  public CoordinatorLayout rootView;

  @Override
  public CoordinatorLayout getRoot() {
    return rootView;
  }
}
