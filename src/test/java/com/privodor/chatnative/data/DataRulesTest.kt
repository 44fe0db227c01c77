/*
 * Checks the pure rules of the data layer with literal inputs and no server: cookie merging, login
 * response classification, mode lookup, quota texts, upload checks, splitting of thinking blocks,
 * choice of the exchange to regenerate, and image billing acknowledgement. Each test calls one
 * group of top-level functions and compares the results with expected values. The session test
 * runs the real SessionManager over an in-memory KeyValueStore, so what it persists can be
 * inspected and reread by a second instance.
 */
package com.privodor.chatnative.data

import com.privodor.chatnative.ui.viewmodel.regenerationTarget
import java.io.ByteArrayInputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest {
    @Test
    fun cookiesArePersistedOnlyAroundASession() {
        // A merge that leaves no session cookie yields null, so other cookies alone are never
        // worth storing.
        assertNull(mergeCookies(null, listOf(IncomingCookie("a", "1"))))
        assertEquals("session=s1", mergeCookies(null, listOf(IncomingCookie("session", "s1"))))
        assertEquals("a=2; session=x", mergeCookies("a=1; session=x", listOf(IncomingCookie("a", "2"))))
        // Receiving the session value already stored also yields null, meaning there is nothing
        // new to save.
        assertNull(mergeCookies("session=x", listOf(IncomingCookie("session", "x"))))
        // An expired session cookie is dropped while the other cookies are kept.
        val loggedOut = mergeCookies("a=1; session=x", listOf(IncomingCookie("session", "x", expired = true)))
        assertEquals("a=1", loggedOut)
        assertFalse(hasSessionCookie(loggedOut))
        // A session cookie with an empty value does not count, while the prefixed name in the next
        // case does.
        assertFalse(hasSessionCookie("session=; a=1"))
        assertTrue(hasSessionCookie("a=1; ayw_session=s"))
    }

    @Test
    fun loginResponsesAreClassified() {
        // A redirect back to the login path is a failure; a redirect elsewhere, or a 200 whose
        // final path is the root, is success.
        assertEquals(LoginOutcome.Failed("登录失败，请重试"), classifyLoginResponse(302, "/login/", false, null))
        assertEquals(LoginOutcome.Success, classifyLoginResponse(302, "/", false, null))
        assertEquals(LoginOutcome.Success, classifyLoginResponse(200, "/", true, null))
        // The error div's tags and HTML entities are stripped and its text trimmed, and the hidden
        // step field marks the page as the code step, so the outcome asks for a code and carries
        // that message.
        val codePage = """<div class="error-message"> 验证码<b>错误</b> &amp; 重试 </div>
            <input type="hidden" value="totp" name="step">"""
        assertEquals(LoginOutcome.NeedsCode("验证码错误 & 重试"), classifyLoginResponse(200, "/login", true, codePage))
        // The same kind of error on a page with a username field is a plain failure.
        val loginPage = """<div class="error-message">用户名或密码错误</div><input name="username">"""
        assertEquals(LoginOutcome.Failed("用户名或密码错误"), classifyLoginResponse(200, "/login", true, loginPage))
        // Statuses 429 and 503 map to fixed messages without any body being read.
        assertEquals(LoginOutcome.Failed("登录尝试次数过多，请稍后再试"), classifyLoginResponse(429, "/login", false, null))
        assertEquals(LoginOutcome.Failed("服务器繁忙，请稍后重试"), classifyLoginResponse(503, "/login", false, null))
        // An error div holding only whitespace and empty tags gives no message.
        assertNull(extractLoginError("""<div class="error-message"> <span></span> </div>"""))
    }

    @Test
    fun modeReferencesResolveToEnabledModes() {
        // The four modes cover an enabled mode with a model, a disabled one, one whose model is
        // blank and one with no model.
        val modes = listOf(
            ModeInfo("fast", "快速", model = "gemini-3.1-flash-lite"),
            ModeInfo("balanced", "均衡", model = "gpt-5.6-luna", enabled = false),
            ModeInfo("ultimate", "极致", model = " "),
            ModeInfo("privacy", "隐私", model = null),
        )
        // A label matches after trimming, and an alias constant with no literal match in the list
        // also resolves to fast.
        assertEquals("fast", modeIdForReference(" 快速 ", modes))
        assertEquals("fast", modeIdForReference("GEMINI_FAST", modes))
        assertEquals("fast", enabledModeForReference("gemini-3.1-flash-lite", modes)?.id)
        // An unlisted model name can still land on ultimate, whose model is blank, while another
        // unlisted name gives null. The local model name lands on privacy, and the disabled mode
        // is not returned even by its own id.
        assertEquals("ultimate", enabledModeForReference("claude", modes)?.id)
        assertNull(enabledModeForReference("gemini-3.1-pro-low", modes))
        assertEquals("privacy", enabledModeForReference("ayw-local-lite", modes)?.id)
        assertNull(enabledModeForReference("balanced", modes))
        assertNull(enabledModeForReference("unknown", modes))
        // Fast may enter public image mode, privacy may not, and a pending required selection
        // blocks even fast.
        assertTrue(canEnterPublicImageMode("fast", selectionRequired = false))
        assertFalse(canEnterPublicImageMode("privacy", selectionRequired = false))
        assertFalse(canEnterPublicImageMode("fast", selectionRequired = true))
    }

    @Test
    fun quotaRowsRoundUpFloorAndWordCredits() {
        // Used 1 of 300 is about 0.33%, which is shown rounded up to 1%, with 99% left and a bar
        // fraction of 0.01; a 7-day limit of 0 means unlimited.
        val text = QuotaItem(unit = "messages", used5h = 1, limit5h = 300, used7d = 9, limit7d = 0)
        assertEquals(QuotaRowText("已用 1%", "剩余 99%", false, 0.01f), formatTextQuotaRow(text, is5h = true))
        assertTrue(formatTextQuotaRow(text, is5h = false).unlimited)
        // For credits, used 12 against a limit of 10 clamps the remaining value to 0 and the
        // fraction to 1.
        val credits = QuotaItem(unit = "credits", used5h = 12, limit5h = 10, used7d = 3, limit7d = 0, reserved = 20)
        assertEquals(QuotaRowText("已用 12 积分", "剩余 0 / 10 积分", false, 1f), formatQuotaRow(credits, true, null))
        assertEquals("不限", formatQuotaRow(credits, false, null).remainingText)
        assertEquals("额度 · 5小时：剩余 0 / 10 积分", formatImageQuotaSummary(credits))
        // Without the credits unit the summary counts remaining uses: 10 - 3 = 7.
        assertEquals("额度 · 5小时：7 次", formatImageQuotaSummary(QuotaItem(used5h = 3, limit5h = 10)))
        // The frozen amount is reported for the credits unit; a default QuotaItem with reserved 20
        // reports nothing.
        assertEquals("生成中冻结 20 积分", formatReserved(credits))
        assertNull(formatReserved(QuotaItem(reserved = 20)))
    }

    @Test
    fun uploadsAreCheckedByTypeModeAndSize() {
        // The extension check ignores case, and a .cc file sent as text/plain passes.
        assertNull(uploadValidationError("a.PNG", "image/png", 10, imageGeneration = true))
        assertNull(uploadValidationError("main.cc", "text/plain", 10))
        // In image generation mode this non-image is rejected with the image-mode message.
        assertEquals("生图模式仅支持图片，请退出生图模式后上传文件。", uploadValidationError("view.mm", "", 10, imageGeneration = true))
        assertEquals("不支持的文件类型: exe", uploadValidationError("setup.exe", "application/octet-stream", 10))
        // One byte over MAX_UPLOAD_BYTES fails with the size message.
        assertEquals("文件过大（上限 20 MB），请压缩后重试。", uploadValidationError("a.jpg", "image/jpeg", MAX_UPLOAD_BYTES + 1))
        // An image under a foreign extension is renamed after its MIME type and accepted.
        assertTrue(isImageUpload("shot.exe", "image/gif"))
        assertEquals("shot.gif", uploadFileNameFor("shot.exe", "image/gif", isImage = true))
        assertNull(uploadValidationError("shot.exe", "image/gif", 10, imageGeneration = true))
        val bytes = ByteArray(10) { it.toByte() }
        // Reading exactly limit bytes succeeds; one byte more throws IllegalArgumentException
        // rather than truncating.
        assertArrayEquals(bytes, readUploadBytes(ByteArrayInputStream(bytes), limit = 10))
        assertThrows(IllegalArgumentException::class.java) { readUploadBytes(ByteArrayInputStream(bytes + 1), limit = 10) }
    }

    @Test
    fun thinkingBlocksSplitFromTheAnswer() {
        // Closed blocks are trimmed into the list, an unclosed trailing block (tag case ignored)
        // becomes the in-progress text, and what lies between them is the answer.
        assertEquals(ThinkSplit(listOf("先想"), "还在想", "答案"), splitThinking("<think> 先想 </think>答案<THINK>还在想"))
        // Stripping also drops the newline that follows the block.
        assertEquals("答案", stripThinking("<think>x</think>\n答案"))
    }

    @Test
    fun onlyAPlainLastExchangeIsRegenerated() {
        val question = Message(role = "user", content = "问题")
        val answer = Message(role = "assistant", content = "回答")
        // For answer, question, answer the target is index 1, the last user message; a list that
        // ends on a question has no target.
        assertEquals(1, regenerationTarget(listOf(answer, question, answer)))
        assertNull(regenerationTarget(listOf(answer, question)))
        // An exchange with an attached image, or with an image in the answer's markdown, is not
        // regenerated.
        assertNull(regenerationTarget(listOf(question.copy(image = "/uploads/a.png"), answer)))
        assertNull(regenerationTarget(listOf(question, answer.copy(content = "![猫](/uploads/a.png)"))))
    }

    @Test
    fun settledImagesAreAckedOnlyWithIdAndImage() {
        // The snake_case keys map onto the fields, credits_charged 0 becomes 0L, and the third
        // field, absent from the JSON, stays null.
        val billing = parseSettledBilling(JSONObject("""{"billing":{"generation_id":"g1","credits_charged":0,"images":1}}"""))
        assertEquals(SettledBilling("g1", 0L, null, 1), billing)
        assertNull(parseSettledBilling(JSONObject("{}")))
        // An acknowledgement needs a non-blank generation id, at least one image, and a markdown
        // image in the reply.
        assertTrue(shouldAckImage(billing, "![猫](/uploads/a.png)"))
        assertFalse(shouldAckImage(billing, "没有图片"))
        assertFalse(shouldAckImage(billing?.copy(generationId = " "), "![猫](/uploads/a.png)"))
        assertFalse(shouldAckImage(billing?.copy(images = 0), "![猫](/uploads/a.png)"))
    }

    @Test
    fun sessionExpiryFlagLastsOnlyWhileLoggedOut() {
        // A second SessionManager over the same store already reports logged in, so state is read
        // back from the store on construction.
        val store = MemoryStore()
        val session = SessionManager(store)
        session.sessionCookie = "session=s1"
        session.username = "u"
        assertTrue(SessionManager(store).authState.value.loggedIn)
        // clear(expired = true) logs out and raises the flag; a new cookie alone does not lower
        // it, and only setting the username does, which also makes the state logged in.
        session.clear(expired = true)
        assertEquals(SessionManager.AuthState(false, null, expired = true), session.authState.value)
        session.sessionCookie = "session=s2"
        assertTrue(session.authState.value.expired)
        session.username = "u"
        assertEquals(SessionManager.AuthState(true, "u", expired = false), session.authState.value)
        // A theme value of 7 written straight into the store reads back as 0 rather than 7.
        store.putInt(SessionManager.KEY_THEME, 7)
        assertEquals(0, session.themeMode)
    }

    /**
     * Keeps values of every type in one map; a null string removes its key, as a persistent store
     * would.
     */
    private class MemoryStore : KeyValueStore {
        private val values = HashMap<String, Any>()
        override fun getString(key: String) = values[key] as String?
        override fun putString(key: String, value: String?) { if (value == null) values.remove(key) else values[key] = value }
        override fun getInt(key: String, default: Int) = values[key] as Int? ?: default
        override fun putInt(key: String, value: Int) { values[key] = value }
        override fun getBoolean(key: String, default: Boolean) = values[key] as Boolean? ?: default
        override fun putBoolean(key: String, value: Boolean) { values[key] = value }
        override fun remove(vararg keys: String) { keys.forEach { values.remove(it) } }
    }
}
