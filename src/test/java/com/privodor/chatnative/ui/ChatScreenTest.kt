/*
 * Exercises the chat screen end to end under Robolectric on a tall phone-sized screen, against a
 * stub server whose replies quote the prompt, the round and the mode. A rule chain creates the
 * temp folder, then registers and signs in a fresh user, then launches MainActivity, so the
 * activity opens straight onto the chat. Tests type into the single text field, wait up to 15
 * seconds for substrings, and treat the return of the send button as the end of streaming. They
 * read saved conversations back through the repository. Attachments come from temp files served
 * through a test content provider and a faked picker result.
 */
package com.privodor.chatnative.ui

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privodor.chatnative.AYWApplication
import com.privodor.chatnative.MainActivity
import com.privodor.chatnative.StubServer
import com.privodor.chatnative.idleUntil
import com.privodor.chatnative.data.LoginOutcome
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatScreenTest {
    private val user = "c" + System.nanoTime() % 1_000_000
    private val repo get() = ApplicationProvider.getApplicationContext<AYWApplication>().repository
    private val files = TemporaryFolder()

    // Signs a fresh user in before MainActivity starts, so the chat screen opens.
    private val signIn = object : ExternalResource() {
        override fun before() = runBlocking {
            repo.register(user, PASSWORD, INVITE).getOrThrow()
            assertEquals(LoginOutcome.Success, repo.login(user, PASSWORD))
        }
    }
    private val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * The order matters: the user must be signed in before the activity starts, and the files must
     * exist around both.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(files).around(signIn).around(composeRule)

    /**
     * Substring matching, since expected phrases sit inside longer streamed replies.
     */
    private fun shows(text: String) =
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = composeRule.waitUntil(15_000) { shows(text) }

    /**
     * While a reply streams the stop button takes the send button's place, so the send button
     * coming back marks the end of the exchange.
     */
    private fun idle() = composeRule.waitUntil(15_000) {
        composeRule.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty()
    }

    private fun send(text: String) {
        composeRule.onNode(hasSetTextAction()).performTextReplacement(text)
        composeRule.onNodeWithContentDescription("发送").performClick()
    }

    /**
     * The fresh user has only the conversations made by this test; first() throws while history is
     * still empty, which is why some polls wrap this in runCatching.
     */
    private fun savedMessages() = runBlocking {
        val id = repo.getHistory().getOrThrow().first().id
        repo.getConversation(id).getOrThrow().messages.orEmpty()
    }

    @Test
    fun chatSendsStreamsSavesRetriesStopsAndRegenerates() {
        send("你好")
        waitFor("你说：「你好」")
        waitFor("这是本对话的第 1 轮提问")
        waitFor("当前模式：快速")
        idle()
        // Waits until the conversation is saved on the server, not only shown on screen.
        composeRule.waitUntil(15_000) { runBlocking { repo.getHistory().getOrNull().orEmpty().isNotEmpty() } }

        // Regenerate after switching mode: the reply is replaced, not added.
        composeRule.onNodeWithContentDescription("选择模式").performClick()
        composeRule.onNodeWithText("均衡").performClick()
        // Clicks the last clickable node with an empty content description, taken here to be the
        // regenerate action of the last reply.
        composeRule.onAllNodes(hasContentDescription("") and hasClickAction()).onLast().performClick()
        composeRule.waitUntil(15_000) { shows("当前模式：均衡") && !shows("当前模式：快速") }
        idle()

        // Prompt prefixes such as flaky and long pick the stub's behaviour; flaky fails once, so
        // the retry succeeds with the same question.
        send("flaky 一次")
        waitFor("模型服务暂时不可用")
        composeRule.onNodeWithText("重试").performClick()
        waitFor("你说：「flaky 一次」")
        idle()

        // The long reply streams in sections, so stop can be pressed midway; the stopped marker
        // must appear on screen and also be saved.
        send("long 回答")
        waitFor("第 1 段")
        composeRule.onNodeWithContentDescription("停止").performClick()
        waitFor("（已停止生成）")
        composeRule.waitUntil(15_000) { savedMessages().any { it.content.orEmpty().contains("（已停止生成）") } }
    }

    @Test
    fun modesPickedFromTheMenuAreSent() {
        composeRule.onNodeWithContentDescription("选择模式").performClick()
        composeRule.onNodeWithText("极致").performClick()
        send("你好")
        waitFor("当前模式：极致（gpt-5.6-terra）")
    }

    @Test
    fun compareStreamsOneAnswerPerModeIntoOneMessage() {
        // Compare mode starts with two modes chosen; clicking balanced deselects it, leaving one,
        // so the send is refused until two more are picked.
        composeRule.onNodeWithContentDescription("对比模式").performClick()
        composeRule.onNodeWithText("均衡").performClick()
        send("比较一下")
        waitFor("请至少选择两个模型用于对比")
        composeRule.onNodeWithText("均衡").performClick()
        composeRule.onNodeWithText("极致").performClick()
        send("比较一下")
        waitFor("gpt-5.6-terra")
        idle()
        // Both the question and the combined answer must be stored, with one section per mode in a
        // single message.
        composeRule.waitUntil(15_000) { runCatching { savedMessages().size == 2 }.getOrDefault(false) }
        val reply = savedMessages().last().content.orEmpty()
        listOf("### 快速", "### 均衡", "### 极致").forEach { assertTrue(reply, it in reply) }
    }

    @Test
    fun imageModeShowsPricesAndYieldsAnAcknowledgedImage() {
        // Image mode shows per-option prices before anything is sent.
        composeRule.onNodeWithContentDescription("生成图片").performClick()
        waitFor("预计消耗 10 积分")
        waitFor("预计消耗 40 积分")
        send("一只猫")
        waitFor("已生成图片")
        waitFor("本次消耗 10 积分")
        composeRule.waitUntil(15_000) { runCatching { "![" in savedMessages().last().content.orEmpty() }.getOrDefault(false) }
        // A nonzero 5-hour image usage shows the server counted the generation for this fresh
        // user.
        val used = runBlocking { repo.getQuota().getOrThrow().quota?.image?.used5h ?: 0 }
        assertTrue(used > 0)
        // The clickable sibling of the image label is clicked as the save action, and a toast
        // confirms the save.
        composeRule.onNode(hasClickAction() and hasAnySibling(hasText("已生成图片", substring = true))).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "图片已保存到相册" }
    }

    @Test
    fun attachmentsUploadAreRemovableAndSentWithLimits() {
        // Registers TestFiles so the chat can query the names and sizes of the content URIs it is
        // handed.
        Robolectric.setupContentProvider(TestFiles::class.java, AUTHORITY)
        // 21 MiB is over the 20 MB limit.
        pick(file("big.cc", 21L * 1024 * 1024))
        waitFor("文件过大")
        composeRule.onNodeWithContentDescription("关闭").performClick()
        pick(file("tool.exe"))
        waitFor("不支持的文件类型: exe")
        composeRule.onNodeWithContentDescription("关闭").performClick()
        // Seven files exceed the six-file limit; the first six are kept, as the later removal of
        // f6 shows.
        pick(*(1..7).map { file("f$it.cc") }.toTypedArray())
        waitFor("一次最多上传 6 个文件")
        val progress = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        // Once no progress bar is left, the uploads have finished.
        composeRule.waitUntil(15_000) { composeRule.onAllNodes(progress).fetchSemanticsNodes().isEmpty() }
        // Removing the last attachment, f6, leaves f1 to f5 for the message.
        composeRule.onAllNodesWithContentDescription("移除附件").onLast().performClick()
        composeRule.waitUntil(15_000) { !shows("f6.cc") }
        send("看看附件")
        waitFor("收到附件：f1.cc、f2.cc、f3.cc、f4.cc、f5.cc。")
    }

    /**
     * setLength sizes the file without writing content, so the 21 MiB case stays cheap.
     */
    private fun file(name: String, size: Long = 64) = File(files.root, name).also {
        RandomAccessFile(it, "rw").use { f -> f.setLength(size) }
    }

    // Picks files through the chat's picker; the system picker's result is handed back by Robolectric.
    private fun pick(vararg picked: File) {
        composeRule.onNodeWithContentDescription("更多选项").performClick()
        composeRule.onNodeWithText("添加附件").performClick()
        val activity = shadowOf(composeRule.activity)
        // The picker launch is captured rather than shown, and answered below with a result.
        val request = activity.nextStartedActivityForResult
        val uris = picked.map { file ->
            Uri.parse("content://$AUTHORITY${file.absolutePath}").also { uri ->
                shadowOf(composeRule.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
            }
        }
        // The first URI starts the clip and the rest are added as items, as a multi-select result
        // would look.
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    /** Gives test files' content:// URIs a display name, size and type, like a document provider. */
    class TestFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns one row with the name and length of the file named by the URI's path; the
         * projection, selection and order are ignored.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                File(uri.path!!).let { addRow(arrayOf<Any>(it.name, it.length())) }
            }
        /**
         * Every file reports a generic type, so the type checks in these tests depend on the file
         * name.
         */
        override fun getType(uri: Uri) = "application/octet-stream"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    companion object {
        private const val PASSWORD = "secret123"
        private const val INVITE = "AYW-TEST-CODE"
        private const val AUTHORITY = "com.privodor.chatnative.testfiles"

        @JvmStatic
        @BeforeClass
        fun startStub() {
            StubServer.ensureStarted()
        }
    }
}
