/*
 * Immutable envelope of a status code, a message and a payload of type T that may be null.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T?
)
