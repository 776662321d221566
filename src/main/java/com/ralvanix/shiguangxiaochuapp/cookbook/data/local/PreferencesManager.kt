/*
 * Keeps the logged-in user's token and profile in a private SharedPreferences file. Each getter
 * returns a cold Flow that reads the stored value once every time it is collected, so a value
 * saved later appears on the next collection. Each save writes one key with apply, which updates
 * memory at once and writes to disk in the background.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.local

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 登录信息本地存储（SharedPreferences）。每个 Flow 发出当前保存的值。
 */
class PreferencesManager(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Absent keys give defaults: an empty string for text, 0 for the user id and false for
     * logged-in. The ?: covers getString's nullable return.
     */
    fun getTokenFlow(): Flow<String> = flow { emit(prefs.getString(KEY_TOKEN, "") ?: "") }
    fun getUserIdFlow(): Flow<Int> = flow { emit(prefs.getInt(KEY_USER_ID, 0)) }
    fun getPhoneFlow(): Flow<String> = flow { emit(prefs.getString(KEY_PHONE, "") ?: "") }
    fun getNicknameFlow(): Flow<String> = flow { emit(prefs.getString(KEY_NICKNAME, "") ?: "") }
    fun getAvatarFlow(): Flow<String> = flow { emit(prefs.getString(KEY_AVATAR, "") ?: "") }
    fun getLoggedInFlow(): Flow<Boolean> = flow { emit(prefs.getBoolean(KEY_LOGGED_IN, false)) }

    fun saveToken(token: String) = prefs.edit().putString(KEY_TOKEN, token).apply()
    fun saveUserId(userId: Int) = prefs.edit().putInt(KEY_USER_ID, userId).apply()
    fun savePhone(phone: String) = prefs.edit().putString(KEY_PHONE, phone).apply()
    fun saveNickname(nickname: String) = prefs.edit().putString(KEY_NICKNAME, nickname).apply()
    fun saveAvatar(avatar: String) = prefs.edit().putString(KEY_AVATAR, avatar).apply()
    fun setLoggedIn(loggedIn: Boolean) = prefs.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply()

    /**
     * Removes every key, so afterwards every flow emits its default.
     */
    fun clearAll() = prefs.edit().clear().apply()

    companion object {
        private const val PREFS_NAME = "user_prefs"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_PHONE = "phone"
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_AVATAR = "avatar"
        private const val KEY_LOGGED_IN = "logged_in"
    }
}
