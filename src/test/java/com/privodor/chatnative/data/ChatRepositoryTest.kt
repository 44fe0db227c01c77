/*
 * Runs the app's shared repository against the local stub server. Before each test a fresh user
 * with a time-derived name is registered and signed in. Each test then checks that the repository
 * passes back what the server answers rather than what it sent. The tests cover the model list,
 * the retrieval toggle, search settings, forced session expiry and redeeming a code twice.
 */
package com.privodor.chatnative.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privodor.chatnative.AYWApplication
import com.privodor.chatnative.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatRepositoryTest {
    /**
     * The nanoTime remainder keeps names short but distinct between tests; for example
     * 123456789012 ns gives "r789012".
     */
    private val user = "r" + System.nanoTime() % 1_000_000
    private val repo = ApplicationProvider.getApplicationContext<AYWApplication>().repository

    @Before
    fun signIn() = runBlocking {
        StubServer.ensureStarted()
        // getOrThrow makes a failed registration stop the setup here, instead of surfacing later
        // as a confusing login mismatch.
        repo.register(user, "secret123", "AYW-TEST-CODE").getOrThrow()
        assertEquals(LoginOutcome.Success, repo.login(user, "secret123"))
    }

    @Test
    fun modelsRagAndSearchSettingsReturnTheServersAnswer() = runBlocking {
        val models = repo.getModels().getOrThrow()
        assertEquals("gemini-3.1-flash-lite", models.defaultModel)
        assertTrue("gpt-5.6-terra" in models.models)
        assertFalse(repo.getRagStatus().getOrThrow().enabled)
        assertTrue(repo.setRag(true).getOrThrow().enabled)
        assertTrue(repo.getRagStatus().getOrThrow().enabled)
        // The server caps the results count at 20.
        val saved = repo.setSearchSettings(true, "bing", 50).getOrThrow()
        // The whole settings object is compared, so the engine and auto flag the server echoes are
        // checked along with the capped count.
        assertEquals(SearchSettings(enabled = true, autoEnabled = true, engine = "bing", resultsCount = 20), saved.settings)
    }

    @Test
    fun endedSessionIsClearedAndMarkedExpired() = runBlocking {
        // This stub endpoint drops the user's server-side sessions, so the next authenticated call
        // carries a cookie the server no longer knows.
        StubServer.post("/__stub/expire_sessions", """{"username":"$user"}""")
        assertEquals("登录已过期，请重新登录", repo.getQuota().exceptionOrNull()?.message)
        // After that failed call the repository has cleared its session: logged out, no username,
        // and the expired flag set.
        assertEquals(SessionManager.AuthState(false, null, expired = true), repo.authState.value)

        // Signing in again must reset the expired state, so the second expiry starts from a live
        // session and goes through a different call, whose message is specific to history.
        assertEquals(LoginOutcome.Success, repo.login(user, "secret123"))
        StubServer.post("/__stub/expire_sessions", """{"username":"$user"}""")
        assertEquals("登录已过期，请重新登录后查看历史记录", repo.getHistory().exceptionOrNull()?.message)
        assertEquals(SessionManager.AuthState(false, null, expired = true), repo.authState.value)
    }

    @Test
    fun usedRedeemCodeFailsWithTheServersMessage() = runBlocking {
        // The first redemption uses spaces and lower case; the second, in upper case without
        // spaces, is rejected as already used, which holds only if both spellings name the same
        // code once normalized.
        repo.redeemIncentive(" bonus-100-b ").getOrThrow()
        assertEquals("兑换码无效或已使用", repo.redeemIncentive("BONUS-100-B").exceptionOrNull()?.message)
    }
}
