package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

/**
 * The first five values are required; vitamin C, calcium and iron may be null.
 */
data class NutritionInfo(
    val protein: Double,    // 蛋白质
    val carbs: Double,      // 碳水化合物
    val fat: Double,        // 脂肪
    val fiber: Double,      // 膳食纤维
    val sodium: Double,     // 钠
    val vitaminC: Double? = null,  // 维生素C
    val calcium: Double? = null,   // 钙
    val iron: Double? = null       // 铁
)
