/*
 * Gives every activity subclass a fixed start-up order: onCreate sets the layout from getLayoutId,
 * calls initViews, then initData, and only then configures the window for edge-to-edge drawing. A
 * subclass that has a status-bar placeholder view passes it to installInsetsListener, which
 * resizes that view whenever window insets are dispatched. showToast inflates the shared toast
 * layout and fills in its message text.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.base

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.ralvanix.shiguangxiaochuapp.R

/**
 * Activity 基类
 * 自动组装 Activity 生命周期，封装通用逻辑与工具方法
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * 初始化组件
     * 子类实现此方法进行组件初始化
     */
    protected abstract fun initViews()

    /**
     * 初始化数据
     * 子类实现此方法加载数据
     */
    protected abstract fun initData()

    /**
     * 获取布局资源 ID
     * @return 布局资源 ID
     */
    protected abstract fun getLayoutId(): Int

    /**
     * 生命周期：Activity 创建
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated before initViews so that its views already exist when the
        // subclass sets them up.
        setContentView(getLayoutId())
        initViews()
        initData()
        // configureWindow is open and runs last, after initData, so an override sees a fully
        // initialised screen.
        configureWindow()
    }

    /**
     * 配置 Window，启用边到边显示
     */
    protected open fun configureWindow() {
        // Once the decor no longer fits system windows, content draws under the status bar, and
        // the placeholder view from installInsetsListener must supply that space instead.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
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
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // The height is set, not the padding: a status bar inset of 63 px makes the
            // placeholder 63 px tall.
            v.layoutParams.height = statusBarHeight
            // The insets are returned unconsumed, so other views still receive them.
            return insets
        }
    }

    /**
     * 显示 Toast 气泡提示
     * 使用自定义布局
     *
     * @param message 提示消息
     */
    protected fun showToast(message: String) {
        val toast = Toast(this)
        val view = android.view.LayoutInflater.from(this).inflate(R.layout.layout_toast, null)
        view.findViewById<android.widget.TextView>(R.id.toastMessage).text = message
        toast.view = view
        toast.duration = Toast.LENGTH_SHORT
        toast.show()
    }
}
