package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

/**
 * 用户 Profile 数据
 */
data class UserProfileData(
    val avatar: String? = null,
    val bio: String? = null,
    val cooking_level: Int = 1,
    val total_recipes_cooked: Int = 0,
    val total_favorites: Int = 0,
    val total_medals: Int = 0,
    val consecutive_days: Int = 0,
    val last_cook_date: String? = null
)
