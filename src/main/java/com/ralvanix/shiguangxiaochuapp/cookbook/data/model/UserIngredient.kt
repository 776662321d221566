package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

/**
 * 用户冰箱食材
 */
data class UserIngredient(
    val id: String,
    val name: String,
    val amount: String,
    val expiryDate: Long? = null,
    val addedDate: Long,
    val freshness: String,
    val expiryDays: Int? = null
)
