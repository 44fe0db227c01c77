/*
 * Hosts the signed-in app shell: a modal drawer of saved conversations wrapped around either the
 * chat screen or the settings screen. The open conversation id is kept in saveable state and keys
 * the chat ViewModel, so changing it swaps in a different ViewModel. Starting a new chat or an
 * image generation sets one-shot flags, which a launched effect consumes once the matching
 * ViewModel exists. Opening the drawer reloads history, and the back button closes the drawer
 * first, then settings.
 */
package com.privodor.chatnative.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privodor.chatnative.data.ChatRepository
import com.privodor.chatnative.ui.viewmodel.ChatViewModel
import com.privodor.chatnative.ui.viewmodel.HistoryViewModel
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    repository: ChatRepository,
    onLogout: () -> Unit,
    onThemeChange: (Int) -> Unit = {},
    onCheckUpdate: () -> Unit = {},
) {
    // Auth state is read only for the username shown in the drawer.
    val auth by repository.authState.collectAsState()
    var showSettings by rememberSaveable { mutableStateOf(false) }

    // Track which conversation is open in the chat screen
    // -1 = new (unsaved), >0 = existing conversation id
    var selectedConversationId by rememberSaveable { mutableLongStateOf(-1L) }

    // ChatViewModel scoped to main screen — survives drawer open/close and recompositions.
    // Keyed by conversationId so switching conversations creates a fresh ViewModel.
    val chatKey = if (selectedConversationId > 0) "chat_$selectedConversationId" else "chat_new"
    // For id 42 the key is "chat_42" and the factory gets 42. For -1 the key is "chat_new" and the
    // factory gets null. The factory only runs when the store has no ViewModel under that key, so
    // returning to "chat_new" can bring back an earlier instance.
    val chatViewModel: ChatViewModel = viewModel(
        key = chatKey,
        factory = ChatViewModel.Factory(repository, selectedConversationId.takeIf { it > 0 }),
    )

    // Image generation trigger for new conversation
    var startImageOnNew by rememberSaveable { mutableStateOf(false) }
    // Set when leaving a saved conversation, so that a reused "chat_new" ViewModel is cleared
    // rather than showing old content.
    var resetOnNew by rememberSaveable { mutableStateOf(false) }

    fun startNew() {
        if (selectedConversationId > 0) {
            // Currently in a conversation — switch to fresh mode; the key change
            // replaces the ViewModel and the reset flag clears the new one
            if (chatViewModel.isStreaming) chatViewModel.stopStream()
            selectedConversationId = -1
            resetOnNew = true
        } else {
            // Already in new mode — just reset
            chatViewModel.startNewConversation()
        }
    }

    // Keyed on the instance, so each ViewModel swapped in by a key change gets bound once.
    LaunchedEffect(chatViewModel) {
        chatViewModel.bindRealtime()
    }
    // Because the ViewModel is a key, this runs after the swap and acts on the new instance. The
    // reset runs before image mode so that it cannot cancel image mode when both flags are set in
    // the same callback. Clearing a flag restarts the effect, which then does nothing.
    LaunchedEffect(chatViewModel, resetOnNew, startImageOnNew) {
        if (resetOnNew) {
            chatViewModel.startNewConversation()
            resetOnNew = false
        }
        if (startImageOnNew) {
            chatViewModel.enterImageMode()
            startImageOnNew = false
        }
    }

    // History data for the drawer — loaded and managed by MainScreen
    val historyViewModel: HistoryViewModel = viewModel(
        factory = HistoryViewModel.Factory(repository),
    )

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // Load conversations whenever the drawer opens
    LaunchedEffect(drawerState) {
        // targetValue switches to Open as soon as opening starts, so loading begins during the
        // animation. Closing never triggers a load.
        snapshotFlow { drawerState.targetValue }.collect { target ->
            if (target == DrawerValue.Open) {
                historyViewModel.load()
            }
        }
    }

    BackHandler(enabled = drawerState.isOpen) { scope.launch { drawerState.close() } }
    // Disabled while the drawer is open, so a single back press only closes the drawer.
    BackHandler(enabled = showSettings && !drawerState.isOpen) { showSettings = false }

    // Swipe gestures are off on settings so a swipe cannot open the drawer, but they stay on while
    // the drawer is open so it can still be swiped shut. The highlighted id prefers the
    // ViewModel's conversation id, because a new chat can gain an id while selectedConversationId
    // is still -1.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = !showSettings || drawerState.isOpen,
        drawerContent = {
            ConversationDrawer(
                histories = historyViewModel.histories,
                isLoading = historyViewModel.isLoading,
                error = historyViewModel.error,
                currentConversationId = chatViewModel.conversation?.id ?: selectedConversationId.takeIf { it > 0 },
                currentUsername = auth.username.orEmpty(),
                onNavigateToNew = { startNew(); showSettings = false; scope.launch { drawerState.close() } },
                onNavigateToConversation = { convId ->
                    if (convId != selectedConversationId && chatViewModel.isStreaming) chatViewModel.stopStream()
                    selectedConversationId = convId
                    showSettings = false; scope.launch { drawerState.close() }
                },
                onDeleteConversation = { convId ->
                    historyViewModel.delete(convId)
                    // If deleted conversation is what we're viewing, go to new
                    if (convId == selectedConversationId || convId == chatViewModel.conversation?.id) {
                        // Both ids are checked because a chat started as new keeps
                        // selectedConversationId at -1 even after it has its own conversation id.
                        startNew()
                    }
                },
                onReload = historyViewModel::load,
                onNavigateToSettings = { showSettings = true; scope.launch { drawerState.close() } },
            )
        },
    ) {
        AnimatedContent(
            targetState = showSettings,
            transitionSpec = {
                if (targetState) {
                    // Settings enters from a quarter of the width, e.g. 270 px on a 1080 px wide
                    // container.
                    slideInHorizontally { it / 4 } + fadeIn() togetherWith fadeOut()
                } else {
                    fadeIn() togetherWith slideOutHorizontally { it / 4 } + fadeOut()
                }
            },
            label = "mainContent",
        ) { settings ->
            if (settings) {
                SettingsScreen(
                    repository = repository,
                    onBack = { showSettings = false },
                    onLogout = onLogout,
                    onThemeChange = onThemeChange,
                    onCheckUpdate = onCheckUpdate,
                )
            } else {
                // onGenerateImage calls startNew first, then sets the flag, so the launched effect
                // enters image mode on a cleared new chat.
                ChatScreen(
                    viewModel = chatViewModel,
                    onOpenDrawer = { scope.launch { drawerState.open() } },
                    onNewChat = { startNew() },
                    onGenerateImage = {
                        startNew()
                        startImageOnNew = true
                    },
                )
            }
        }
    }
}
