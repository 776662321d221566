/*
 * Holds user profile fields; calling UserInfo() with no arguments gives an empty, logged-out user.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class UserInfo(
    val id: Int = 0,
    val phone: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val isLoggedIn: Boolean = false
)
