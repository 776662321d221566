package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

/**
 * Unlike LoginUserInfo, fields keep snake_case names without SerializedName annotations.
 */
data class MealPlan(
    val id: Int = 0,
    val date: String = "",
    val meal_type: String = "",
    val recipe_id: String = "",
    val recipe_name: String = "",
    val recipe_time: Int? = null
)
