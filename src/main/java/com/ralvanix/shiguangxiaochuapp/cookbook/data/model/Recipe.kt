package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

/**
 * 菜谱数据模型
 */
data class Recipe(
    val id: String,
    val name: String,
    val image: String,
    val time: Int,              // 制作时间
    val difficulty: Int,        // 难度
    val calories: Int,          // 卡路里
    val category: String,       // 菜谱分类
    val tags: List<String> = emptyList(),   // 标签
    val ingredients: List<Ingredient> = emptyList(),
    val steps: List<RecipeStep> = emptyList(),
    val servings: Int,          // 份数
    val nutrition: NutritionInfo? = null
)
