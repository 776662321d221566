package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

import com.google.gson.annotations.SerializedName

/**
 * 登录用户详细信息
 *
 * 各字段通过注解映射后端 snake_case 字段名
 */
data class LoginUserInfo(
    /** 用户ID */
    @SerializedName("id") val id: Int = 0,
    /** 手机号 */
    @SerializedName("phone") val phone: String = "",
    /** 昵称 */
    @SerializedName("nickname") val nickname: String? = null,
    /** 头像URL */
    @SerializedName("avatar") val avatar: String? = null,
    /** 是否激活 */
    @SerializedName("is_active") val isActive: Boolean = false,
    /** 免费次数 */
    @SerializedName("free_count") val freeCount: Int = 0,
    /** 每日免费试用次数 */
    @SerializedName("daily_free_trial_count") val dailyFreeTrialCount: Int = 0,
    /** App审核状态 */
    @SerializedName("app_review_status") val appReviewStatus: String? = null,
    /** 积分余额 */
    @SerializedName("points_balance") val pointsBalance: Int = 0,
    /** VIP等级 */
    @SerializedName("vip_level") val vipLevel: Int = 0,
    /** VIP过期时间 */
    @SerializedName("vip_expire_time") val vipExpireTime: String? = null,
    /** VIP名称 */
    @SerializedName("vip_name") val vipName: String? = null,
    /** 登录类型 */
    @SerializedName("login_type") val loginType: Int = 0,
    /** 应用名称 */
    @SerializedName("app_name") val appName: String? = null,
    /** 包名 */
    @SerializedName("package_name") val packageName: String? = null,
    /** 操作系统类型 */
    @SerializedName("os_type") val osType: String? = null,
    /** 创建时间 */
    @SerializedName("created_at") val createdAt: String = "",
    /** 更新时间 */
    @SerializedName("updated_at") val updatedAt: String = "",
    /** 最后登录时间 */
    @SerializedName("last_login_at") val lastLoginAt: String? = null,
    /** 是否已实名认证 */
    @SerializedName("is_real_verified") val isRealVerified: Boolean = false,
    /** 实名认证姓名 */
    @SerializedName("real_name") val realName: String? = null,
    /** 脱敏身份证号 */
    @SerializedName("id_card_masked") val idCardMasked: String? = null,
    /** OAID（广告标识） */
    @SerializedName("oaid") val oaid: String? = null,
)
