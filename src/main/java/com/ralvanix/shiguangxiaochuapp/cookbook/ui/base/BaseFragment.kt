package com.ralvanix.shiguangxiaochuapp.cookbook.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.ralvanix.shiguangxiaochuapp.R

/**
 * Fragment 基类
 * 自动组装 Fragment 生命周期
 */
abstract class BaseFragment : Fragment() {

    /**
     * 获取布局资源 ID
     * @return 布局资源 ID
     */
    protected abstract fun getLayoutId(): Int

    /**
     * 初始化组件
     * @param view Fragment 布局视图
     */
    protected abstract fun initViews(view: View)

    /**
     * 初始化数据
     */
    protected abstract fun initData()

    /**
     * 生命周期：Fragment 创建视图
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    /**
     * 生命周期：Fragment 视图创建完成
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs on every view creation, so initViews and initData repeat if the view is
        // recreated. The view passed in is never null.
        initViews(view)
        initData()
    }

    /**
     * 安装状态栏 Insets 监听器
     * @param placeholder 状态栏占位视图
     */
    protected fun installInsetsListener(placeholder: View) {
        ViewCompat.setOnApplyWindowInsetsListener(placeholder) { v, insets ->
            applyStatusBarPadding(v, insets)
        }
    }

    companion object {

        /**
         * 状态栏 Insets 应用逻辑：将视图高度设为状态栏高度
         * @param v 目标视图
         * @param insets 原始 Insets
         * @return 原样返回的 Insets
         */
        private fun applyStatusBarPadding(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            // Only the top status bar inset is used, as a height in pixels. The insets are
            // returned unconsumed so other views still receive them.
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.layoutParams.height = statusBarHeight
            return insets
        }
    }

    /**
     * 显示 Toast 气泡提示
     * @param message 提示消息
     */
    protected fun showToast(message: String) {
        // When the fragment is not attached, context is null and the toast is dropped without
        // error.
        context?.let { ctx ->
            val toast = Toast(ctx)
            val view = android.view.LayoutInflater.from(ctx).inflate(R.layout.layout_toast, null)
            view.findViewById<android.widget.TextView>(R.id.toastMessage).text = message
            toast.view = view
            toast.duration = Toast.LENGTH_SHORT
            toast.show()
        }
    }
}
