/*
 * Holds one cookbook category; parent_id, icon_url and image_url are nullable, and the two Int
 * fields default to 0.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class CookbookCategory(
    val id: String,
    val name: String,
    val parent_id: String? = null,
    val icon_url: String? = null,
    val image_url: String? = null,
    val is_recommended: Int = 0,
    val sort_order: Int = 0
)
