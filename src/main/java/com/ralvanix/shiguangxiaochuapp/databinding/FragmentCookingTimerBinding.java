/*
 * Holds a FrameLayout root in a public non-final field, and getRoot returns it directly, or null
 * before assignment.
 */
package com.ralvanix.shiguangxiaochuapp.databinding;

import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

public final class FragmentCookingTimerBinding implements ViewBinding {
  public FrameLayout rootView;

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }
}
