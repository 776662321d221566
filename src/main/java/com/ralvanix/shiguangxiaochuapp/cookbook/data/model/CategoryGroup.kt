/*
 * Named category group with optional image links, integer recommendation and sort fields, and
 * child categories that default to an empty list.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class CategoryGroup(
    val id: String,
    val name: String,
    val icon_url: String? = null,
    val image_url: String? = null,
    val is_recommended: Int = 0,
    val sort_order: Int = 0,
    val children: List<CookbookCategory> = emptyList()
)
