/*
 * Renders Compose design-time previews of chat UI pieces. One sample conversation is shown under
 * both the light and the dark theme: a user prompt, an assistant reply whose text holds a think
 * block and Markdown, a follow-up, and a thinking bubble. The drawer items and the composer are
 * previewed in fixed-size boxes. Every callback is an empty lambda, so the previews show layout
 * and state only.
 */
package com.privodor.chatnative.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.privodor.chatnative.ui.components.MessageBubble
import com.privodor.chatnative.ui.components.ThinkingBubble
import com.privodor.chatnative.ui.theme.AYWChatNativeTheme

// ---------------- 文本内容预览样例 ----------------

// <think> 块 + Markdown（含 fenced code、表格、列表、引用）
const val PREVIEW_ANSWER = """<think>先解释原理，再给出可运行的代码，最后对比节流。</think>

## 什么是防抖

防抖的意思是：**连续触发的事件，只在最后一次触发后等待一段时间再执行**。常见于搜索框输入、自动保存。

1. 每次调用时取消上一次的定时器；
2. 重新开始计时；
3. 计时结束后才真正执行 `func`。

```python
import threading

def debounce(wait):
    def decorator(func):
        timer = None
        def wrapper(*args, **kwargs):
            nonlocal timer
            if timer:
                timer.cancel()  # 取消上一次
            timer = threading.Timer(wait, func, args, kwargs)
            timer.start()
        return wrapper
    return decorator
```

| 方式 | 触发时机 | 典型场景 |
| --- | --- | --- |
| 防抖 | 停止触发后执行一次 | 搜索联想 |
| 节流 | 固定间隔最多一次 | 滚动监听 |

> 在 asyncio 里可以用 `loop.call_later` 代替线程定时器。"""

/** 一组对话：用户 / 助手 / 用户 / 思考（流式未完）。 */
@Composable
private fun PreviewConversation() {
    // The column fills only the width, so the preview's height follows the four bubbles rather
    // than a fixed box.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MessageBubble(content = "用 Python 写一个防抖函数，并解释和节流的区别", isUser = true)
        // Only the assistant bubble is given an onRegenerate lambda; the user bubbles leave that
        // parameter at its default.
        MessageBubble(content = PREVIEW_ANSWER, isUser = false, onRegenerate = {})
        MessageBubble(content = "那 JavaScript 呢？", isUser = true)
        ThinkingBubble(label = "正在思考…")
    }
}

@Preview(name = "对话·浅色", showBackground = true)
@Composable
private fun ConversationLightPreview() {
    // The same conversation is wrapped with darkTheme false here and true below, so both color
    // schemes can be compared; the column background tracks whichever theme is active.
    AYWChatNativeTheme(darkTheme = false) { PreviewConversation() }
}

@Preview(name = "对话·深色", showBackground = true)
@Composable
private fun ConversationDarkPreview() {
    AYWChatNativeTheme(darkTheme = true) { PreviewConversation() }
}

/**
 * The preview box is fixed at 320 by 420 dp, and fillMaxSize on the column makes the surface color
 * cover all of it.
 */
@Preview(name = "侧边栏", showBackground = true, widthDp = 320, heightDp = 420)
@Composable
private fun DrawerPreview() {
    AYWChatNativeTheme(darkTheme = false) {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
            // This item shows the selected state without title editing, with an empty draft.
            ConversationItem(
                conversation = ConversationEntity("1", "", "", "", "防抖与节流的区别", 1000, 1000),
                selected = true,
                titleEditing = false,
                titleDraft = "",
                onTitleDraftChange = {},
                onClick = {}, onStartRename = {}, onCommitRename = {}, onCancelRename = {}, onDelete = {}
            )
            // This item shows rename mode unselected, with the draft prefilled to the entity's
            // current title.
            ConversationItem(
                conversation = ConversationEntity("2", "", "", "", "Python 装饰器入门", 500, 500),
                selected = false,
                titleEditing = true,
                titleDraft = "Python 装饰器入门",
                onTitleDraftChange = {},
                onClick = {}, onStartRename = {}, onCommitRename = {}, onCancelRename = {}, onDelete = {}
            )
        }
    }
}

@Preview(name = "输入框", showBackground = true, widthDp = 360)
@Composable
private fun ComposerPreview() {
    AYWChatNativeTheme(darkTheme = false) {
        // Empty text and sending set to false show the composer in its idle state.
        Composer(text = "", sending = false, onTextChange = {}, onSend = {}, onOpenSettings = {}, onStop = {})
    }
}
