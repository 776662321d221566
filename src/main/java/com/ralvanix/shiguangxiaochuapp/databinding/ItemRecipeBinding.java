/*
 * Holds a MaterialCardView as the root in a public mutable field, and getRoot returns it
 * unchanged, or null until set.
 */
package com.ralvanix.shiguangxiaochuapp.databinding;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;

public final class ItemRecipeBinding implements ViewBinding {
  public MaterialCardView rootView;

  @Override
  public MaterialCardView getRoot() {
    return rootView;
  }
}
