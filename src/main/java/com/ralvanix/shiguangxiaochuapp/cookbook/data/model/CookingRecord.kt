/*
 * Holds one cooking record of a recipe; every field has a default, so an argument-free constructor
 * call works.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class CookingRecord(
    val id: Int = 0,
    val recipe_id: String = "",
    val recipe_name: String = "",
    val recipe_image: String? = null,
    val duration: Int? = null,
    val rating: Int? = null,
    val notes: String? = null,
    val cooked_at: String? = null
)
