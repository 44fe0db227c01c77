/*
 * Tests ChatViewModel directly against the stub server under Robolectric, with no UI. Setup signs
 * in a fresh user, builds the view model and idles the main looper until every mode has a model.
 * Tests send through onInputChange then sendMessage, wait until streaming stops and a conversation
 * exists, then inspect messages, errors and the saved copy; the socket is disconnected after each
 * test. Connection loss is tested by advancing the main looper's clock past the reconnect
 * watchdog.
 */
package com.privodor.chatnative.ui.viewmodel

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privodor.chatnative.AYWApplication
import com.privodor.chatnative.StubServer
import com.privodor.chatnative.idleUntil
import com.privodor.chatnative.data.ChatRepository
import com.privodor.chatnative.data.LoginOutcome
import com.privodor.chatnative.data.SocketManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ChatViewModelTest {
    private val user = "m" + System.nanoTime() % 1_000_000
    private val repo = ApplicationProvider.getApplicationContext<AYWApplication>().repository
    private lateinit var viewModel: ChatViewModel

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        runBlocking {
            repo.register(user, "secret123", "AYW-TEST-CODE").getOrThrow()
            assertEquals(LoginOutcome.Success, repo.login(user, "secret123"))
        }
        viewModel = ChatViewModel(repo, null)
        // Compare sections and mode names rely on the loaded models, so sending waits for them.
        idleUntil { viewModel.modes.all { it.model != null } }
    }

    @After
    fun tearDown() = repo.disconnectSocket()


    private fun send(text: String) {
        viewModel.onInputChange(text)
        viewModel.sendMessage()
    }

    /**
     * Streaming has stopped and a conversation exists, which marks the exchange as finished and
     * saved.
     */
    private fun finishedAndSaved() = idleUntil { !viewModel.isStreaming && viewModel.conversation != null }

    @Test
    fun streamedReplyEndsAsOneSavedMessage() {
        send("你好")
        finishedAndSaved()
        // single() fails if more than one assistant message exists, which proves the streamed
        // pieces were merged into one.
        val reply = viewModel.messages.single { it.isAssistant }.content.orEmpty()
        assertTrue(reply, reply.startsWith("你说：「你好」"))
        val saved = runBlocking { repo.getConversation(viewModel.conversation!!.id).getOrThrow() }
        assertEquals(listOf("你好", reply), saved.messages.orEmpty().map { it.content })
    }

    @Test
    fun compareRoundEndsAsOneCombinedMessage() {
        viewModel.toggleCompareMode()
        // Compare starts with fast and balanced selected, and toggling ultimate adds a third.
        viewModel.toggleCompareModeSelection("ultimate")
        assertEquals(listOf("fast", "balanced", "ultimate"), viewModel.selectedCompareModeIds.toList())
        send("比较一下")
        finishedAndSaved()
        assertEquals(2, viewModel.messages.size)
        val reply = viewModel.messages.last().content.orEmpty()
        listOf("### 快速", "### 均衡", "### 极致").forEach { assertTrue(reply, it in reply) }
        // The per-mode answers are cleared once they are combined into the message.
        assertTrue(viewModel.multiAnswers.isEmpty())
    }

    @Test
    fun socketErrorKeepsTheQuestionForRetry() {
        // The error prefix makes the stub send a socket error; the question is kept, a placeholder
        // reply shows, and retry is offered.
        send("error 一次")
        finishedAndSaved()
        assertEquals("模型服务暂时不可用", viewModel.error)
        assertTrue(viewModel.canRetry)
        assertEquals(
            "这次暂时没有拿到完整结果，已保留你的问题。可以点击重试继续；已有回复内容会保留。",
            viewModel.messages.last().content,
        )
    }

    @Test
    fun lostConnectionEndsWithThePartialReplyAfterTheReconnectWatchdog() {
        val reply = dropAndOutwaitTheWatchdog()
        assertTrue(reply, reply.startsWith("你说：「drop 一次」") && "回复因网络中断" in reply)
    }

    @Test
    fun lostCompareConnectionKeepsAndSavesThePartialAnswers() {
        viewModel.toggleCompareMode()
        val reply = dropAndOutwaitTheWatchdog()
        listOf("### 快速", "### 均衡").forEach { assertTrue(reply, it in reply) }
        assertTrue(reply, "（回复因网络中断未完成）" in reply)
        assertTrue(viewModel.multiAnswers.isEmpty())
        val saved = runBlocking { repo.getConversation(viewModel.conversation!!.id).getOrThrow() }
        assertEquals(reply, saved.messages.orEmpty().last().content)
    }

    private fun dropAndOutwaitTheWatchdog(): String {
        send("drop 一次")
        // The stub drops the connection mid-reply; the interrupted flag must show before the
        // socket reconnects.
        idleUntil { viewModel.connectionInterrupted }
        idleUntil { socketConnected() }
        val looper = shadowOf(Looper.getMainLooper())
        // The reconnect restarts the watchdog with 25 s, so the first 15 s one no longer fires.
        looper.idleFor(Duration.ofSeconds(20))
        // At 20 s the first 15 s watchdog would have fired, yet the reply is still streaming, so
        // it was replaced.
        assertTrue(viewModel.isStreaming && viewModel.connectionInterrupted)
        // Six more seconds bring the total to 26 s, past the 25 s watchdog, which ends the reply
        // with the partial text and a note.
        looper.idleFor(Duration.ofSeconds(6))
        assertFalse(viewModel.isStreaming || viewModel.connectionInterrupted)
        finishedAndSaved()
        return viewModel.messages.last().content.orEmpty()
    }

    private fun socketConnected(): Boolean {
        // Reads the private socketManager field by reflection to check whether the socket has
        // reconnected.
        val field = ChatRepository::class.java.getDeclaredField("socketManager").apply { isAccessible = true }
        return (field.get(repo) as SocketManager).socket?.connected() == true
    }
}
