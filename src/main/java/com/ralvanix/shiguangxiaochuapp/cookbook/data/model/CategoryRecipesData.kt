/*
 * One page of a category's recipes, with the total count, page number and page size.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class CategoryRecipesData(
    val category: CategoryInfo,
    val list: List<Recipe>,
    val total: Int,
    val page: Int,
    val page_size: Int
)
