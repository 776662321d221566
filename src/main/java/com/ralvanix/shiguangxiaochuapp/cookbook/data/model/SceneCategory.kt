/*
 * Immutable scene category whose color and bgColor default to null when omitted.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class SceneCategory(
    val id: String,
    val name: String,
    val icon: String,
    val description: String,
    val color: String? = null,
    val bgColor: String? = null
)
