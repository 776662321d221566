/*
 * Holds a LinearLayout root in a public non-final field, and getRoot hands back whatever that
 * field holds.
 */
package com.ralvanix.shiguangxiaochuapp.databinding;

import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

public final class ItemRecipeSimpleBinding implements ViewBinding {
  public LinearLayout rootView;

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }
}
