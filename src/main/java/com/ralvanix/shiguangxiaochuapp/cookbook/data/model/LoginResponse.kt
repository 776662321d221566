/*
 * Holds a login reply whose fields Gson fills from the JSON keys named in SerializedName.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @field:SerializedName("user") val user: LoginUserInfo,
    @field:SerializedName("access_token") val accessToken: String,
    @field:SerializedName("token_type") val tokenType: String? = "bearer"
)
