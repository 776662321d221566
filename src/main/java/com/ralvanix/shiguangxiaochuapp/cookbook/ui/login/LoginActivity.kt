/*
 * Signs the user in with a phone number and a verification code. sendCode and login check their
 * fields, then call AuthRepository in the activity's lifecycleScope. A successful login stores the
 * token and user through UserRepository, opens MainActivity and finishes this screen.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.ralvanix.shiguangxiaochuapp.MainActivity
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.base.BaseActivity
import kotlinx.coroutines.launch

/**
 * 手机号 + 验证码登录，成功后保存登录信息并回到主界面
 */
class LoginActivity : BaseActivity() {

    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        // Like MainActivity, builds the repositories before super.onCreate; init skips the work
        // when they already exist for this application.
        RepositoryProvider.init(applicationContext)
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId(): Int = R.layout.activity_login

    override fun initViews() {
        etPhone = findViewById(R.id.etPhone)
        etCode = findViewById(R.id.etCode)
        findViewById<android.view.View>(R.id.btnSendCode).setOnClickListener { sendCode() }
        findViewById<android.view.View>(R.id.btnLogin).setOnClickListener { login() }
    }

    override fun initData() {}

    private fun sendCode() {
        val phone = etPhone.text.toString().trim()
        if (phone.isEmpty()) {
            showToast("请输入手机号")
            return
        }
        // Only a success or failure toast follows; the failure's own message is not shown.
        lifecycleScope.launch {
            RepositoryProvider.getAuthRepository().sendCode(phone)
                .onSuccess { showToast("验证码已发送") }
                .onFailure { showToast("验证码发送失败") }
        }
    }

    private fun login() {
        val phone = etPhone.text.toString().trim()
        val code = etCode.text.toString().trim()
        if (phone.isEmpty() || code.isEmpty()) {
            showToast("请输入手机号和验证码")
            return
        }
        lifecycleScope.launch {
            RepositoryProvider.getAuthRepository().login(phone, code)
                .onSuccess { response ->
                    val user = response.user
                    RepositoryProvider.getUserRepository()
                        .saveLogin(response.accessToken, user.id, user.phone, user.nickname ?: "")
                    showToast("登录成功")
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    // finish removes the login screen, so Back from the new main screen does not
                    // return to it.
                    finish()
                }
                .onFailure { showToast("登录失败，请检查验证码") }
        }
    }
}
