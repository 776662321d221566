/*
 * Shows the fragment_cancel_notice layout, and its only behaviour is the back button, which pops
 * this fragment off the parent fragment manager's back stack.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.web

import android.view.View
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.base.BaseFragment

/**
 * 注销须知页：标题与返回
 */
class CancelNoticeFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_cancel_notice

    override fun initViews(view: View) {
        view.findViewById<View>(R.id.btnBack).setOnClickListener { parentFragmentManager.popBackStack() }
    }

    override fun initData() {}
}
