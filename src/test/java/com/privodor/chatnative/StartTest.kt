package com.privodor.chatnative

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privodor.chatnative.data.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** MainActivity starts with the stored theme, the right first screen and an update check. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<AYWApplication>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeApp() {
        scenario?.close()
    }

    private fun waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        composeRule.waitUntil(10_000) { composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** True when the status bar asks for dark icons, that is, the light theme was applied. */
    private fun lightBars(): Boolean {
        var light = false
        scenario!!.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return light
    }

    @Test
    fun startsOnLoginWithStoredDarkThemeAndChecksForUpdates() {
        SessionManager(app).themeMode = 2
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("登录"))
        waitFor(hasText("发现新版本 1.2.0"))
        assertEquals(false, lightBars())
    }

    @Test
    fun startsOnMainScreenWhenASessionIsStored() {
        val user = "s" + System.nanoTime() % 100000
        runBlocking {
            app.repository.register(user, "secret123", "AYW-TEST-CODE").getOrThrow()
            app.repository.login(user, "secret123")
        }
        assertTrue(app.repository.isLoggedIn)
        SessionManager(app).themeMode = 1
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasContentDescription("打开侧边栏"))
        assertTrue(composeRule.onAllNodes(hasText("登录")).fetchSemanticsNodes().isEmpty())
        assertEquals(true, lightBars())
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = StubServer.ensureStarted()
    }
}
