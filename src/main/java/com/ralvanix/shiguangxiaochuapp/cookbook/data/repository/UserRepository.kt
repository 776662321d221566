/*
 * Keeps the signed-in user's token and profile in two in-memory state flows, which mirror
 * PreferencesManager and are written through to it. init copies every stored value into the flows.
 * saveLogin, logout and the update methods write preferences first and only then replace the
 * cached value, so observers of userInfo and token see a change after the write finishes.
 * isLoggedIn and checkIsLoggedIn read preferences directly instead of the cache.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.repository

import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.ApiService
import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.HttpClient
import com.ralvanix.shiguangxiaochuapp.cookbook.data.local.PreferencesManager
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.UserInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class UserRepository(
    private val preferencesManager: PreferencesManager
) {
    private val apiService: ApiService = HttpClient.createApiService()

    val isLoggedIn: Flow<Boolean> = preferencesManager.getLoggedInFlow()

    private val _userInfo = MutableStateFlow(UserInfo())
    val userInfo: Flow<UserInfo> = _userInfo

    private val _token = MutableStateFlow("")
    val token: Flow<String> = _token

    // Loads the stored token into the cache when nothing is cached yet.
    suspend fun getToken(): String {
        // An empty string marks the cache as unloaded, so when the stored token is itself empty
        // the preferences are read again on every call.
        if (_token.value.isEmpty()) {
            _token.value = preferencesManager.getTokenFlow().first()
        }
        return _token.value
    }

    suspend fun checkIsLoggedIn() = preferencesManager.getLoggedInFlow().first()

    suspend fun getAuthToken() = HttpClient.buildAuthToken(getToken())

    suspend fun init() {
        val token = preferencesManager.getTokenFlow().first()
        val userId = preferencesManager.getUserIdFlow().first()
        val phone = preferencesManager.getPhoneFlow().first()
        val nickname = preferencesManager.getNicknameFlow().first()
        val avatar = preferencesManager.getAvatarFlow().first()
        val loggedIn = preferencesManager.getLoggedInFlow().first()
        _token.value = token
        // Until init runs, userInfo holds the default UserInfo() even if preferences hold a saved
        // login.
        _userInfo.value = UserInfo(userId, phone, nickname, avatar, loggedIn)
    }

    suspend fun logout() {
        preferencesManager.clearAll()
        _token.value = ""
        _userInfo.value = UserInfo()
    }

    suspend fun saveLogin(token: String, userId: Int, phone: String, nickname: String) {
        preferencesManager.saveToken(token)
        preferencesManager.saveUserId(userId)
        preferencesManager.savePhone(phone)
        preferencesManager.saveNickname(nickname)
        preferencesManager.setLoggedIn(true)
        _token.value = token
        // No avatar is passed, so the cached avatar takes UserInfo's default until updateAvatar is
        // called.
        _userInfo.value = UserInfo(userId, phone, nickname, isLoggedIn = true)
    }

    suspend fun updateAvatar(avatar: String) {
        preferencesManager.saveAvatar(avatar)
        _userInfo.value = _userInfo.value.copy(avatar = avatar)
    }

    suspend fun updateNickname(nickname: String) {
        preferencesManager.saveNickname(nickname)
        _userInfo.value = _userInfo.value.copy(nickname = nickname)
    }
}
