/*
 * Mutable response envelope whose code, payload and message start as zero, null and empty and can
 * be set afterwards.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

class ApiResponseWrapper<T> {
    var code: Int = 0
    var data: T? = null
    var message: String = ""
}
