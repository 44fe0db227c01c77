/*
 * Tests the navigation drawer and settings pages against the stub server. An empty compose rule is
 * used and MainActivity is launched by hand through ActivityScenario, so a user and conversations
 * can be set up before the activity starts. Each test registers and signs in a fresh user, then
 * opens the drawer by swiping right on the activity's root and waits for the user name to appear.
 * The scenario is closed after each test.
 */
package com.privodor.chatnative.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privodor.chatnative.AYWApplication
import com.privodor.chatnative.MainActivity
import com.privodor.chatnative.StubServer
import com.privodor.chatnative.data.Message
import com.privodor.chatnative.data.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DrawerSettingsTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<AYWApplication>()
    private val repo get() = app.repository
    private val user = "d" + System.nanoTime() % 100000
    /**
     * Kept so closeApp can close it; stays null when a test fails before launching.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeApp() {
        scenario?.close()
    }

    private fun shows(text: String, substring: Boolean = false) =
        composeRule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, gone: Boolean = false, substring: Boolean = false) =
        composeRule.waitUntil(10_000) { shows(text, substring) != gone }

    /** Registers and signs in [user], saves one conversation per title, then starts the app. */
    private fun launchSignedIn(vararg titles: String): List<Long> {
        val ids = runBlocking {
            repo.register(user, PASSWORD, INVITE, null, null).getOrThrow()
            // The login result is not checked here; the isLoggedIn assertion after the block
            // covers it.
            repo.login(user, PASSWORD)
            titles.map { t ->
                val messages = listOf(Message(role = "user", content = "问$t"), Message(role = "assistant", content = "答$t"))
                // A null id creates a new conversation, and the returned id must be set.
                repo.saveConversation(null, messages, "default", t).getOrThrow().id!!
            }
        }
        assertTrue(repo.isLoggedIn)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return ids
    }

    private fun openDrawer() {
        // The first root is the activity's; the update dialog, when shown, is another root.
        composeRule.onAllNodes(isRoot()).onFirst().performTouchInput { swipeRight() }
        // The drawer shows the user name, which serves as the sign that it has opened.
        waitFor(user)
    }

    @Test
    fun drawerListsOpensDeletesAndStartsNew() {
        val (_, idB) = launchSignedIn("甲话题", "乙话题")
        openDrawer()
        waitFor("甲话题")
        waitFor("乙话题")
        composeRule.onNodeWithText("甲话题").performClick()
        waitFor("答甲话题")

        openDrawer()
        // Picks the delete icon whose parent carries the second title, so only that conversation
        // is removed.
        composeRule.onNode(hasContentDescription("删除") and hasParent(hasText("乙话题"))).performClick()
        waitFor("乙话题", gone = true)
        // The deletion is checked on the server too, not only in the list.
        assertTrue(runBlocking { repo.getHistory().getOrThrow() }.none { it.id == idB })

        // Starting a new chat clears the opened conversation from view.
        composeRule.onNodeWithText("新对话").performClick()
        waitFor("答甲话题", gone = true)
    }

    @Test
    fun settingsShowQuotaThemeRedeemAndLogout() {
        launchSignedIn()
        openDrawer()
        // The label matches more than one node, and the last match is clicked.
        composeRule.onAllNodesWithText("设置").onLast().performClick()
        waitFor("已用", substring = true)

        composeRule.onNodeWithText("深色").performScrollTo().performClick()
        composeRule.waitForIdle()
        // Choosing the dark option stores theme mode 2 locally.
        assertEquals(2, repo.getLocalThemeMode())

        // The first click opens the code field and its prompt; the second submits the typed code.
        composeRule.onNodeWithText("兑换").performScrollTo().performClick()
        waitFor("请输入兑换码")
        composeRule.onNodeWithText("兑换码").performTextReplacement(REDEEM)
        composeRule.onNodeWithText("兑换").performClick()
        waitFor(REDEEM_MESSAGE, substring = true)

        // Logging out returns to the login screen and leaves the repository logged out.
        composeRule.onNodeWithText("退出登录").performScrollTo().performClick()
        waitFor("登录")
        assertTrue(!repo.isLoggedIn)
    }

    @Test
    fun expiredSessionReturnsToLoginWithNotice() {
        runBlocking {
            repo.register(user, PASSWORD, INVITE, null, null).getOrThrow()
            repo.login(user, PASSWORD)
        }
        // The app still believes it is signed in, but the server no longer knows this cookie.
        SessionManager(app).sessionCookie = "session=bogus"
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("登录已过期，请重新登录")
        waitFor("登录")
    }

    companion object {
        private const val PASSWORD = "secret123"
        private const val INVITE = "AYW-INVITE-2026"
        private const val REDEEM = "BONUS-100-A"
        private const val REDEEM_MESSAGE = "兑换成功"

        @JvmStatic
        @BeforeClass
        fun startStub() {
            StubServer.ensureStarted()
        }
    }
}
