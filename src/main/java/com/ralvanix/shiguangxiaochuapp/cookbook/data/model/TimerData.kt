/*
 * Timer record whose snake_case fields all have defaults, so any may be omitted.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class TimerData(
    val id: Int = 0,
    val name: String = "",
    val total_seconds: Int = 0,
    val remaining_seconds: Int = 0,
    val is_running: Boolean = false
)
