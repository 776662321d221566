/*
 * Holds one achievement with its progress out of total; every field has a default, so it can be
 * built with no arguments.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class Achievement(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val icon: String = "",
    val progress: Int = 0,
    val total: Int = 0,
    val unlocked: Boolean = false,
    val points: Int = 0,
    val unlocked_at: String = ""
)
