/*
 * Wraps the authentication API calls so that callers receive a Result instead of a thrown
 * exception, with every caught Exception returned as a failure.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.repository

import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.ApiService
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.LoginResponse
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.LoginUserInfo

class AuthRepository(private val apiService: ApiService) {

    /**
     * 用手机号+验证码登录
     */
    suspend fun login(phone: String, code: String): Result<LoginResponse> {
        return try {
            val response = apiService.login(mapOf("phone" to phone, "code" to code))
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 发送手机验证码
     */
    suspend fun sendCode(phone: String): Result<Unit> {
        return try {
            val response = apiService.sendCode(mapOf("phone" to phone))
            // A reply that arrives but has success false still becomes a failure, carrying a fixed
            // message rather than a server error.
            if (response.success) Result.success(Unit)
            else Result.failure(Exception("验证码发送失败"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 验证 token 并获取用户信息
     */
    suspend fun getMe(token: String): Result<LoginUserInfo?> {
        return try {
            // The Bearer prefix is added here, so callers pass the bare token.
            val response = apiService.getMe("Bearer $token")
            // Any code other than 1 gives success with null, so callers must tell a rejected token
            // apart from a failed request.
            if (response.code == 1) {
                Result.success(response.data)
            } else {
                Result.success(null)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
