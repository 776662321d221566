/*
 * Immutable shopping-list entry; checked starts false and fromRecipe stays null unless given.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class ShoppingItem(
    val id: String,
    val name: String,
    val amount: String,
    val category: String,
    val checked: Boolean = false,
    val fromRecipe: String? = null
)
