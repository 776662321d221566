/*
 * Builds the settings screen, whose rows open agreement pages, show a toast, open the
 * delete-account dialog or log out. Web pages and the cancel notice are routed through the hosting
 * MainActivity's content fragment; when the host is not MainActivity or that fragment is absent,
 * the click does nothing. Logout runs in the view lifecycle scope, calls the user repository, then
 * starts LoginActivity in a fresh task and finishes the current activity. Back navigation is
 * handed to a callback the host supplies through setBackCallback.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.ralvanix.shiguangxiaochuapp.MainActivity
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.login.LoginActivity
import kotlinx.coroutines.launch

/**
 * 设置页
 *
 * 退出登录点击后调用 UserRepository.logout() -> 跳转登录页
 * 账号设置含：用户协议、隐私政策、注销账号（弹窗，带协议复选框，同意后点继续注销）
 */
class SettingsFragment : Fragment() {

    /** 返回按钮点击回调 */
    private var backCallback: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindVersionText(view)
        bindClickListeners(view)
    }

    /**
     * 填充版本号文本
     */
    private fun bindVersionText(view: View) {
        val versionTv = view.findViewById<TextView>(R.id.tv_version)
        versionTv.text = ""
    }

    /**
     * 绑定所有行项点击事件
     */
    private fun bindClickListeners(view: View) {
        // 返回按钮：回调
        view.findViewById<View>(R.id.btn_back).setOnClickListener {
            // With no callback set, the back button does nothing; the host decides how to leave
            // this screen.
            backCallback?.invoke()
        }

        // 版本号行：Toast提示"已是最新版本"
        view.findViewById<View>(R.id.row_version).setOnClickListener {
            showToast("已是最新版本")
        }

        // 账号设置 - 用户协议：点击跳转WebView展示协议页面
        view.findViewById<View>(R.id.row_agreement).setOnClickListener {
            // Delegated to openWebPage, which returns without effect when the hosting activity or
            // its content fragment is unavailable.
            openWebPage("https://app.agreement-host.example/agreement/APP_ID/user", "")
        }

        // 账号设置 - 隐私政策：点击跳转WebView展示隐私页面
        view.findViewById<View>(R.id.row_privacy).setOnClickListener {
            openWebPage("https://app.agreement-host.example/agreement/APP_ID/privacy", "")
        }

        // 账号设置 - 注销账号：弹出确认弹窗
        view.findViewById<View>(R.id.row_delete_account).setOnClickListener {
            showDeleteAccountDialog()
        }

        // 退出登录按钮：退出登录并跳转登录页
        view.findViewById<View>(R.id.btn_logout).setOnClickListener {
            logout()
        }
    }

    /**
     * 展示Toast提示
     */
    private fun showToast(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * 退出登录
     */
    private fun logout() {
        // The coroutine is tied to the view lifecycle, so it is cancelled if the view is destroyed
        // while logout is suspended.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Failures from getting the repository or from logout are caught, so the user is
                // sent to the login screen either way.
                val userRepo = RepositoryProvider.getUserRepository()
                userRepo.logout()
            } catch (e: Exception) {
            }
            showToast("")

            // 跳转登录页，清除返回栈
            val intent = Intent(requireContext(), LoginActivity::class.java).apply {
                // NEW_TASK with CLEAR_TASK starts login in a fresh task with the existing
                // activities removed, so back does not lead into the previous screens.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(intent)
            // Finishes the hosting activity once the login screen has been started.
            requireActivity().finish()
        }
    }

    /**
     * 通过WebView打开协议/隐私政策页面
     * @param pageUrl 页面URL
     * @param pageTitle 页面标题
     */
    private fun openWebPage(pageUrl: String, pageTitle: String) {
        // The safe cast yields null for any other host activity, and the method then returns
        // without opening anything.
        val activity = activity as? MainActivity ?: return
        val content = activity.getContentFragment() ?: return
        content.showWebView(pageUrl, pageTitle)
    }

    /**
     * 用于注销弹窗"取消注销申请"链接的回调
     */
    private fun openCancelNotice() {
        // Reached only through the delete-account dialog's cancel link, and it follows the same
        // host checks as openWebPage.
        val activity = activity as? MainActivity ?: return
        val content = activity.getContentFragment() ?: return
        content.showCancelNotice()
    }

    /**
     * 设置返回按钮回调
     */
    fun setBackCallback(listener: () -> Unit) {
        // Kept only as a plain field, so it must be set again whenever a new instance of this
        // fragment is created.
        this.backCallback = listener
    }

    /**
     * 弹出注销账号确认弹窗
     * 防重复触发：仅当弹窗不存在时才显示
     */
    private fun showDeleteAccountDialog() {
        // Looks up the same tag that is passed to show below; if a dialog with that tag is already
        // registered, the repeat tap is ignored.
        if (parentFragmentManager.findFragmentByTag("delete_account_dialog") != null) return
        val dialog = DeleteAccountDialog()
        // Both listeners are attached before show. The cancel link leads to the cancel notice
        // through openCancelNotice, while confirm only shows a toast.
        dialog.setOnCancelListener {
            openCancelNotice()
        }
        dialog.setOnConfirmListener {
            showToast("注销功能即将上线")
        }
        dialog.show(parentFragmentManager, "delete_account_dialog")
    }
}
