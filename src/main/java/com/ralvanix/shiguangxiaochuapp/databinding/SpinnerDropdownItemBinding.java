/*
 * Holds a single TextView as the whole root in a public mutable field, and getRoot returns it
 * unchanged.
 */
package com.ralvanix.shiguangxiaochuapp.databinding;

import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class SpinnerDropdownItemBinding implements ViewBinding {
  public TextView rootView;

  @Override
  public TextView getRoot() {
    return rootView;
  }
}
