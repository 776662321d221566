/*
 * Shows a titled page around a WebView. newInstance stores the URL and title in the fragment's
 * arguments, and initViews reads them back, so the fragment must be created through newInstance
 * for the page to show anything.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.web

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.base.BaseFragment

/**
 * 网页：标题、返回与加载 URL 的 WebView（用户协议、隐私政策）
 */
class WebViewFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_webview

    override fun initViews(view: View) {
        view.findViewById<TextView>(R.id.tvTitle).text = arguments?.getString(ARG_TITLE)
        view.findViewById<View>(R.id.btnBack).setOnClickListener { parentFragmentManager.popBackStack() }
        view.findViewById<WebView>(R.id.webView).apply {
            // A plain WebViewClient makes links open inside this WebView instead of being handed
            // to another app.
            webViewClient = WebViewClient()
            // With no URL argument, this return leaves initViews, so the title and back button are
            // still set but nothing loads.
            loadUrl(arguments?.getString(ARG_URL) ?: return)
        }
    }

    override fun initData() {}

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TITLE = "title"

        fun newInstance(url: String, title: String) = WebViewFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putString(ARG_TITLE, title)
            }
        }
    }
}
