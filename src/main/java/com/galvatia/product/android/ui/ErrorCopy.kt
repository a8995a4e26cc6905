/*
 * Turns any failure into a user-facing Chinese message. The Throwable overload checks exception
 * types in order, so the first matching branch wins. An ApiException is unwrapped to its ApiError
 * and handled by the code-based overload. An UpdateException shows its own message, or a fallback
 * when that message is null. runFailureMessage wraps a bare code in an ApiError with status 0, so
 * run failures get the same wording as API errors. isSessionInvalid is separate from the text: it
 * is true for any code in ApiCodes.TERMINAL_SESSION_CODES, plus REFRESH_INVALID.
 */
package com.galvatia.product.android.ui

import com.galvatia.product.android.network.ApiCodes
import com.galvatia.product.android.network.ApiError
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.network.NetworkFailure
import com.galvatia.product.android.network.ProtocolFailure
import com.galvatia.product.android.session.SessionCorruptException
import com.galvatia.product.android.session.SessionExpiredException
import com.galvatia.product.android.session.SessionStoreException
import com.galvatia.product.android.session.SessionStoreFailure
import com.galvatia.product.android.update.UpdateException

/** 把任意失败换成面向用户的文案；接口错误交给按错误码的映射。 */
fun userMessage(failure: Throwable): String = when (failure) {
    is ApiException -> userMessage(failure.error)
    is UpdateException -> failure.message ?: "更新失败，请稍后重试。"
    is NetworkFailure -> "网络连接失败，请检查网络后重试。"
    is SessionStoreFailure -> "系统安全存储不可用，无法安全保存登录状态。"
    is SessionStoreException -> "无法读写本机登录状态，请重试。"
    is SessionCorruptException -> "本机登录状态已损坏，请重新登录。"
    is SessionExpiredException -> "登录已失效，请重新登录。"
    is ProtocolFailure -> "服务返回了无法识别的内容，请稍后重试。"
    else -> "操作失败，请稍后重试。"
}

/** 同上，写成扩展函数供视图模型调用。 */
@JvmName("userMessageOf")
fun Throwable.userMessage(): String = userMessage(this)

/** 后端稳定的失败码，面向用户需要换成行动语言；未知的码统一给通用提示。 */
fun userMessage(error: ApiError): String {
    // 只有正数的重试秒数才会写进提示
    val hint = error.retryAfterSeconds?.takeIf { it > 0 }?.let { "请 $it 秒后再试。" } ?: "请稍后再试。"
    // Codes are matched as exact, case-sensitive strings. Any code not listed, including a
    // lowercase variant, gets the generic fallback. Only the cooldown, rate-limit and quota
    // branches append the hint. For example, RATE_LIMITED with retryAfterSeconds 30 gives
    // "尝试次数过多，请 30 秒后再试。". With null, 0 or a negative value it gives "尝试次数过多，请稍后再试。". Several
    // codes share identical wording on purpose, so a single message may come from more than one
    // code.
    return when (error.code) {
        "INVALID_CREDENTIALS" -> "邮箱或密码不正确。如果还没有设置过密码，请使用「忘记密码」。"
        "EMAIL_NOT_VERIFIED" -> "请先完成邮箱验证。"
        "CHALLENGE_INVALID" -> "验证码无效或已过期。"
        "OTP_RESEND_COOLDOWN" -> "验证码刚刚发送，$hint"
        "EMAIL_DELIVERY_UNAVAILABLE" -> "验证码暂时无法发送，请稍后重试。"
        "REGISTRATION_DISABLED" -> "暂未开放自助注册。如果你已有账号，请用「忘记密码」设置密码。"
        "CONTROL_PLANE_UNAVAILABLE" -> "暂时连接不到账户服务，请检查网络后重试。"
        "INTERNAL_ERROR" -> "服务暂时不可用，请稍后重试。"
        "PRODUCT_CHAT_UNAVAILABLE" -> "AI 服务暂时不可用，请稍后重试。"
        "RATE_LIMITED" -> "尝试次数过多，$hint"
        "IDEMPOTENCY_KEY_CONFLICT" -> "这次发送和上一次冲突，请重新发送。"
        "BRANCH_RUN_ACTIVE" -> "上一条回复还没结束，请稍等一下。"
        "RUN_CANCELLED" -> "回复已取消。"
        "RUN_CAPACITY_REACHED" -> "同时进行的回复太多，请稍后再试。"
        "QUOTA_EXCEEDED" -> "今日额度已用完，$hint"
        "PROVIDER_UNAVAILABLE" -> "云端回复暂时不可用，请稍后重试。"
        "PROVIDER_TIMEOUT" -> "云端回复暂时不可用，请稍后重试。"
        "STATE_DERIVATION_UNAVAILABLE" -> "记忆更新暂时不可用，这条回复不受影响。"
        "INVALID_CHARACTER_DRAFT_REQUEST" -> "角色设定内容不符合要求，请检查后重试。"
        "INVALID_SNAPSHOT" -> "角色资料无法发送，请检查设定后重试。"
        "DEVICE_NOT_FOUND" -> "设备不存在或已被移除。"
        "PRODUCT_CHAT_RESPONSE_INVALID" -> "AI 服务暂时不可用，请稍后重试。"
        // 回复流断开或缓冲已不可用时，都只能让用户重新发送
        "RUN_STREAM_INTERRUPTED", "RUN_BUFFER_EXPIRED", "RUN_BUFFER_UNAVAILABLE", "RUN_NOT_FOUND",
        "LAST_EVENT_ID_AHEAD" -> "回复中断了，请重新发送。"
        "INVALID_REQUEST" -> "请检查输入内容。"
        "VISION_UNAVAILABLE" -> "图片暂时无法理解，文字回复仍会继续。"
        "VISION_BUSY" -> "图片理解繁忙，文字回复仍会继续。"
        "ASR_UNAVAILABLE" -> "语音转写暂时不可用，请稍后重试。"
        "ASR_BUSY" -> "语音转写繁忙，请稍后重试。"
        "TTS_UNAVAILABLE" -> "语音合成暂时不可用，请稍后重试。"
        "TTS_BUSY" -> "语音合成繁忙，请稍后重试。"
        "UNAUTHENTICATED" -> "登录状态已失效，请重新登录。"
        "USAGE_UNAVAILABLE" -> "今日用量暂时不可用。"
        "REFRESH_INVALID" -> "登录状态已失效，请重新登录。"
        "REFRESH_REPLAY" -> "登录状态已失效，请重新登录。"
        else -> "操作失败，请稍后重试。"
    }
}

/** 运行失败码走与接口错误相同的文案映射。 */
fun runFailureMessage(code: String): String = userMessage(ApiError(code = code, httpStatus = 0))

/** 这个错误码代表本机的会话已经失效，不只是这一次请求没过。 */
fun isSessionInvalid(error: ApiError): Boolean =
    error.code in ApiCodes.TERMINAL_SESSION_CODES || error.code == "REFRESH_INVALID"
