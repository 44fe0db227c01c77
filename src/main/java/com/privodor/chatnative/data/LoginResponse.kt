/*
 * Maps a login HTTP response to a LoginOutcome from its status, final path, redirect flag and
 * HTML, reading the page's error text only when the response is a 2xx on the login page.
 */
package com.privodor.chatnative.data

private val ERROR_DIV = Regex(
    """<div\s+class="error-message"\s*>\s*([\s\S]*?)\s*</div>""", RegexOption.IGNORE_CASE
)

/**
 * Strips tags from the first error-message div, decodes a few entities, and yields null if nothing
 * remains.
 */
fun extractLoginError(html: String): String? =
    ERROR_DIV.find(html)?.groupValues?.get(1)
        ?.replace(Regex("<[^>]+>"), "")
        ?.replace("&amp;", "&")?.replace("&lt;", "<")?.replace("&gt;", ">")
        ?.replace("&#34;", "\"")?.replace("&quot;", "\"")?.replace("&#39;", "'")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

fun classifyLoginResponse(
    statusCode: Int,
    finalPath: String,
    redirected: Boolean,
    html: String?,
): LoginOutcome {
    // "/login/" also counts as the login page.
    val onLogin = finalPath.trimEnd('/').ifEmpty { "/" } == "/login"
    when {
        // A redirect back to /login means rejection; any other target is success.
        statusCode in 300..399 ->
            return if (onLogin) LoginOutcome.Failed("登录失败，请重试")
            else LoginOutcome.Success
        redirected && !onLogin && statusCode in 200..299 ->
            return LoginOutcome.Success
        statusCode !in 200..299 -> {
            val msg = when (statusCode) {
                429 -> "登录尝试次数过多，请稍后再试"
                in 500..599 -> "服务器繁忙，请稍后重试"
                else -> "登录失败（$statusCode）"
            }
            return LoginOutcome.Failed(msg)
        }
        else -> {
            val h = html.orEmpty()
            val err = extractLoginError(h)
            // A step=totp input means a one-time code is needed.
            if (TOTP_STEP_INPUT.containsMatchIn(h)) return LoginOutcome.NeedsCode(err)
            return LoginOutcome.Failed(err ?: "登录失败，请检查用户名和密码")
        }
    }
}

private val TOTP_STEP_INPUT = Regex(
    """<input[^>]*name=["']step["'][^>]*value=["']totp["']|<input[^>]*value=["']totp["'][^>]*name=["']step["']""",
    RegexOption.IGNORE_CASE,
)
