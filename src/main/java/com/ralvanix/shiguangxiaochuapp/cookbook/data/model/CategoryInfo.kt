/*
 * Minimal category reference carrying only an id and a name, both required.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class CategoryInfo(
    val id: String,
    val name: String
)
