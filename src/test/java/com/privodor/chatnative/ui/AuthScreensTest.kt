/*
 * Drives the login and registration screens of MainActivity under Robolectric against the stub
 * server. Small helpers type into fields by label, scroll to a button before clicking it, and poll
 * the compose tree for up to 10 seconds for text to appear or vanish. Accounts are created either
 * through the form or directly through the repository. The code step reads each new login code
 * from the stub server, so the test never needs an inbox.
 */
package com.privodor.chatnative.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.privodor.chatnative.AYWApplication
import com.privodor.chatnative.MainActivity
import com.privodor.chatnative.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the activity on each use, since the activity exists only once the compose rule
     * has launched it.
     */
    private val repo get() = (composeRule.activity.application as AYWApplication).repository
    /**
     * A per-instance name, so each test works with an account nobody has used yet.
     */
    private val user = "u" + System.nanoTime() % 100000

    private fun type(label: String, text: String) =
        composeRule.onNodeWithText(label).performTextReplacement(text)

    // The forms scroll; a button below the small Robolectric screen is scrolled to first.
    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Counts matching nodes instead of asserting, so the check can be polled without throwing.
     */
    private fun shows(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits until the text's presence equals !gone: shown by default, vanished when gone is true.
     */
    private fun waitFor(text: String, gone: Boolean = false) =
        composeRule.waitUntil(10_000) { shows(text) != gone }

    // Either step of the login screen has its button ("登录" or "验证"); both are gone on the main screen.
    private fun waitForMainScreen() =
        composeRule.waitUntil(10_000) { repo.isLoggedIn && !shows("登录") && !shows("验证") }

    private fun registerDirectly(email: String? = null) = runBlocking {
        repo.register(user, PASSWORD, INVITE, email, null).getOrThrow()
    }

    /**
     * Polls until the stub has recorded a code for the user that differs from old, so a code left
     * over from an earlier step is never returned.
     */
    private fun newCode(old: String?): String {
        composeRule.waitUntil(10_000) { StubServer.lastLoginCode(user).let { it != null && it != old } }
        return StubServer.lastLoginCode(user)!!
    }

    private fun signIn(password: String) {
        type("用户名", user)
        type("密码", password)
        click("登录")
    }

    @Test
    fun registerChecksLocallyThenReturnsToLoginWithName() {
        click("没有账号？注册")
        type("用户名", user)
        type("密码", "12345")
        type("确认密码", "12345")
        click("注册")
        // A five-character password is rejected on screen before any request is made.
        waitFor("密码至少需要6个字符")
        type("密码", PASSWORD)
        type("确认密码", PASSWORD)
        type("邀请码", INVITE)
        click("注册")
        // Success returns to the login screen, recognised by its register link, with the new name
        // still in a text field.
        waitFor("没有账号？注册")
        composeRule.onNode(hasSetTextAction() and hasText(user)).assertExists()
    }

    @Test
    fun signInShowsErrorsThenOpensMainScreen() {
        // Clicking login with empty fields shows the local error, and a wrong password then shows
        // the server's error.
        registerDirectly()
        click("登录")
        waitFor("用户名和密码不能为空")
        signIn("wrong-password")
        waitFor(WRONG_PASSWORD)
        signIn(PASSWORD)
        waitForMainScreen()
    }

    @Test
    fun codeStepSignsInAndGoesBack() {
        // Registering with an email makes the password step lead on to the code step.
        registerDirectly(email = "$user@example.com")
        signIn(PASSWORD)
        waitFor("验证码")
        val first = newCode(null)
        // Going back leaves the code step, so signing in again has to produce a new code.
        click("返回")
        waitFor("验证码", gone = true)
        signIn(PASSWORD)
        waitFor("验证码")
        // Each password step prints a fresh code; the first one no longer counts.
        type("验证码", newCode(first))
        click("验证")
        waitForMainScreen()
    }

    companion object {
        private const val PASSWORD = "secret123"
        private const val INVITE = "AYW-TEST-CODE"
        private const val WRONG_PASSWORD = "用户名或密码错误"

        /**
         * Starts the stub server once for the class, before the activity rule launches
         * MainActivity.
         */
        @JvmStatic
        @BeforeClass
        fun startStub() {
            StubServer.ensureStarted()
        }
    }
}
