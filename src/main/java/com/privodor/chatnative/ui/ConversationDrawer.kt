package com.privodor.chatnative.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privodor.chatnative.data.ConversationSummary

@Composable
fun ConversationDrawer(
    histories: List<ConversationSummary>,
    isLoading: Boolean,
    error: String?,
    currentConversationId: Long?,
    currentUsername: String,
    onNavigateToNew: () -> Unit,
    onNavigateToConversation: (Long) -> Unit,
    onDeleteConversation: (Long) -> Unit,
    onReload: () -> Unit,
    onNavigateToSettings: () -> Unit,
) {
    ModalDrawerSheet {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Default.Person, contentDescription = null)
            Text(currentUsername, style = MaterialTheme.typography.titleMedium)
        }
        NavigationDrawerItem(
            label = { Text("新对话") },
            icon = { Icon(Icons.Default.Add, contentDescription = null) },
            selected = false,
            onClick = onNavigateToNew,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        if (error != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onReload) { Text("重试") }
            }
        }
        // Server order is kept. Renaming has no server call, so rows never enter the edit state.
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(histories, key = { it.id }) { summary ->
                ConversationItem(
                    conversation = summary.toEntity(),
                    selected = summary.id == currentConversationId,
                    titleEditing = false,
                    titleDraft = "",
                    onTitleDraftChange = {},
                    onClick = { onNavigateToConversation(summary.id) },
                    onStartRename = {}, onCommitRename = {}, onCancelRename = {},
                    onDelete = { onDeleteConversation(summary.id) },
                )
            }
        }
        HorizontalDivider()
        NavigationDrawerItem(
            label = { Text("设置") },
            icon = { Icon(Icons.Default.Settings, contentDescription = null) },
            selected = false,
            onClick = onNavigateToSettings,
            modifier = Modifier.padding(12.dp),
        )
    }
}

/**
 * One conversation row; a long press asks to rename. While titleEditing, the title becomes a field holding titleDraft with
 * confirm and cancel buttons; otherwise a tap opens the conversation.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConversationItem(
    conversation: ConversationEntity,
    selected: Boolean,
    titleEditing: Boolean,
    titleDraft: String,
    onTitleDraftChange: (String) -> Unit,
    onClick: () -> Unit,
    onStartRename: () -> Unit,
    onCommitRename: () -> Unit,
    onCancelRename: () -> Unit,
    onDelete: () -> Unit,
) {
    val background = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 2.dp)
            .clip(MaterialTheme.shapes.large)
            .background(background)
            .then(if (titleEditing) Modifier else Modifier.combinedClickable(onClick = onClick, onLongClick = onStartRename))
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (titleEditing) {
            TextField(
                value = titleDraft,
                onValueChange = onTitleDraftChange,
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onCommitRename) { Icon(Icons.Default.Check, contentDescription = "确认") }
            IconButton(onClick = onCancelRename) { Icon(Icons.Default.Close, contentDescription = "取消") }
        } else {
            Text(
                conversation.title.ifBlank { "未命名对话" },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onDelete) { Icon(Icons.Outlined.Delete, contentDescription = "删除") }
        }
    }
}
