/*
 * Wraps the scrollToEnd helper for a given list state as a suspend callback that takes a coroutine
 * scope.
 */
package com.privodor.chatnative.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/** 将消息列表滚动到末尾 */
internal class ScrollToEndAction(private val listState: LazyListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scrollToEnd(listState)
    }
}
