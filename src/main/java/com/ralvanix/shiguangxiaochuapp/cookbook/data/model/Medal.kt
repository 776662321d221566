/*
 * Holds one medal's id, type, name, icon, description and unlock time string.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class Medal(
    val id: Int = 0,
    val type: String = "",
    val name: String = "",
    val icon: String = "",
    val description: String = "",
    val unlocked_at: String? = null  // null 表示未解锁
)
