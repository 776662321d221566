/*
 * Immutable recipe step whose image and duration default to null when absent.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class RecipeStep(
    val id: Int,
    val description: String,
    val image: String? = null,
    val duration: Int? = null
)
