/*
 * Holds a ConstraintLayout root in a public non-final field, and getRoot returns its current
 * value, or null before assignment.
 */
package com.ralvanix.shiguangxiaochuapp.databinding;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class FragmentMainContentBinding implements ViewBinding {
  public ConstraintLayout rootView;

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
