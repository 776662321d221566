/*
 * Hosts the single MainContentFragment that holds the app's tabs and pages, and offers a login
 * gate to code running inside it. onCreate builds the repositories first. initViews adds the
 * content fragment only when the container is empty. checkLoginAndProceed reads the login state,
 * then either runs the caller's action or opens LoginActivity.
 */
package com.ralvanix.shiguangxiaochuapp

import android.content.Intent
import android.os.Bundle
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.MainContentFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.base.BaseActivity
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.login.LoginActivity
import com.ralvanix.shiguangxiaochuapp.util.StoragePermissionHelper
import kotlinx.coroutines.runBlocking

/**
 * 启动页：承载 MainContentFragment（底部导航 + 各页面）
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so that fragments restored during the base onCreate can
        // already look up repositories.
        RepositoryProvider.init(applicationContext)
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initViews() {
        // After recreation the fragment manager has already restored the content fragment, so
        // adding it again would stack a second one.
        if (getContentFragment() == null) {
            val content = MainContentFragment()
            // commitNow attaches the fragment synchronously, so getContentFragment finds it at
            // once. As primary navigation fragment, its child back stack is popped first on Back.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, content)
                .setPrimaryNavigationFragment(content)
                .commitNow()
        }
    }

    override fun initData() {}

    fun getContentFragment(): MainContentFragment? =
        supportFragmentManager.findFragmentById(R.id.fragment_container) as? MainContentFragment

    /**
     * 已登录时执行 action 并返回 true；未登录时打开登录页并返回 false。
     */
    fun checkLoginAndProceed(action: () -> Unit): Boolean {
        // Blocks the calling thread until checkIsLoggedIn returns. That single result decides both
        // the branch and the return value.
        val loggedIn = runBlocking { RepositoryProvider.getUserRepository().checkIsLoggedIn() }
        if (loggedIn) {
            action()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        return loggedIn
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code and grant results are forwarded, not the permission names.
        StoragePermissionHelper.onRequestPermissionsResult(requestCode, grantResults)
    }
}
