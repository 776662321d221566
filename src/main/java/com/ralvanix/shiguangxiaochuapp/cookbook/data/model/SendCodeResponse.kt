/*
 * Gson reads success from JSON, and an absent key keeps the default false.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

import com.google.gson.annotations.SerializedName

data class SendCodeResponse(
    @field:SerializedName("success")
    val success: Boolean = false
)
