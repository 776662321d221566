package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

import com.google.gson.annotations.SerializedName as tv0

/**
 * tokenType defaults to "bearer" only when omitted; an explicit null stays null.
 */
data class LoginResponse(
    @field:tv0("user") val user: LoginUserInfo,
    @field:tv0("access_token") val accessToken: String,
    @field:tv0("token_type") val tokenType: String? = "bearer"
)
