/*
 * Holds the state of one chat screen as Compose snapshot state and drives its requests over a
 * realtime socket owned by the repository. A send either builds a ChatRequest for one mode or a
 * multi-answer request for several compare modes, and marks the stream active under a fresh
 * request id. Socket callbacks hop to the main dispatcher and are filtered by acceptsSingle or
 * acceptsMulti, so events carrying an older id are dropped. Chunks land in lock-guarded
 * StringBuilder buffers that ticker coroutines copy into visible text. The finish, error, stop and
 * interrupt paths each cancel the tickers and watchdogs, cache the messages and save the
 * conversation, and all but stop with nothing received also append an assistant message; a
 * DialogSession identity token keeps late load and save results away from a dialog begun by
 * startNewConversation.
 */
package com.privodor.chatnative.ui.viewmodel

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.privodor.chatnative.data.AttachmentPayload
import com.privodor.chatnative.data.AttachmentStatus
import com.privodor.chatnative.data.ChatOptions
import com.privodor.chatnative.data.ChatRepository
import com.privodor.chatnative.data.ChatRequest
import com.privodor.chatnative.data.ConversationDetail
import com.privodor.chatnative.data.DEFAULT_MODES
import com.privodor.chatnative.data.ImageAckTracker
import com.privodor.chatnative.data.ImageBillingEvent
import com.privodor.chatnative.data.ImageEngineOption
import com.privodor.chatnative.data.ImagePricingResponse
import com.privodor.chatnative.data.Message
import com.privodor.chatnative.data.ModeInfo
import com.privodor.chatnative.data.MultiAnswer
import com.privodor.chatnative.data.MultiAnswerItem
import com.privodor.chatnative.data.PendingAttachment
import com.privodor.chatnative.data.QuotaItem
import com.privodor.chatnative.data.SettledBilling
import com.privodor.chatnative.data.buildImageEngineOptions
import com.privodor.chatnative.data.canEnterPublicImageMode
import com.privodor.chatnative.data.enabledModeForReference
import com.privodor.chatnative.data.formatImageQuotaSummary
import com.privodor.chatnative.data.uploadValidationError
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A null conversationId means a fresh chat; a non-null one restores cached messages and draft at
 * once and then replaces the messages with the server copy when it arrives.
 */
class ChatViewModel(
    private val repository: ChatRepository,
    private val conversationId: Long?,
) : ViewModel() {
    /**
     * Holds the visible conversation, which is also the history sent with each request; each path
     * that changes it writes a copy to the repository cache under cacheConversationId.
     */
    val messages = mutableStateListOf<Message>()
    val pendingAttachments = mutableStateListOf<PendingAttachment>()
    var input by mutableStateOf("")
        private set
    var modes by mutableStateOf(DEFAULT_MODES)
        private set
    /**
     * Holds the server's default mode once loadModes succeeds; startNewConversation falls back to
     * it when no usable mode is selected.
     */
    private var defaultModeId = "fast"
    /**
     * True when no enabled mode matches the reference; sendMessage refuses to send and currentMode
     * then silently falls back to the first listed mode.
     */
    var modeSelectionRequired by mutableStateOf(false)
        private set
    var selectedModeId by mutableStateOf("fast")
        private set
    var compareMode by mutableStateOf(false)
        private set
    val selectedCompareModeIds = mutableStateListOf<String>()
    val multiAnswers = mutableStateListOf<MultiAnswer>()
    var isStreaming by mutableStateOf(false)
        private set
    var streamingText by mutableStateOf("")
        private set
    var statusText by mutableStateOf<String?>(null)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    /**
     * Increases only in startNewConversation, so observers can key on it to notice that the dialog
     * was replaced.
     */
    var conversationGeneration by mutableStateOf(0L)
        private set

    /**
     * Compared by identity in loadConversation and saveConversation; replacing it makes every
     * in-flight load or save result stale for the UI. Its id is written by a successful save, so
     * later saves of the same session reuse the server id.
     */
    private var dialogSession = DialogSession(conversationId)
    /**
     * When true, loadModes validates historyModeReference and does not fall back to the server
     * default. A loaded chat whose mode was withdrawn therefore ends with modeSelectionRequired
     * instead of quietly switching mode.
     */
    private var hasHistoryModeReference = false
    private var historyModeReference: String? = null
    /**
     * Key for the local draft and message cache; it starts as the constructor id, becomes the
     * loaded id and is reset to null by startNewConversation.
     */
    private var cacheConversationId: Long? = conversationId
    /**
     * Serialises saves, and session.id is read inside the lock, so a second save sees the id that
     * the first one got from the server.
     */
    private val saveMutex = Mutex()

    /**
     * Taken from elapsedRealtime, a monotonic clock, so startSilenceWatchdog can cap the total
     * stream time even if the wall clock changes.
     */
    private var streamStartedAt: Long = 0L
    /**
     * The last single-mode request; it is kept after an error, a cancelled end or a retryable end
     * so it can be resent. It is cleared by a multi send, a non-retryable finish and a new
     * conversation.
     */
    private var retryRequest by mutableStateOf<ChatRequest?>(null)

    var conversation by mutableStateOf<ConversationDetail?>(null)
        private set
    var activeRequestId by mutableStateOf<String?>(null)
        private set
    var multiActiveRequestId by mutableStateOf<String?>(null)
        private set
    var connectionInterrupted by mutableStateOf(false)
        internal set

    /**
     * Written by onSingleChunk and read by the ticker and by the finish paths, always inside
     * synchronized(singleBuffer).
     */
    private val singleBuffer = StringBuilder()
    private var singleUpdateJob: Job? = null
    /**
     * One builder per answerId; each builder is locked on its own, so answers from different
     * models do not block each other.
     */
    private val multiBuffer = ConcurrentHashMap<String, StringBuilder>()
    private var multiUpdateJob: Job? = null
    private var streamSilenceWatchdog: Job? = null
    private var reconnectWatchdog: Job? = null

    var imageGenMode by mutableStateOf(false)
        private set
    var imageProvider by mutableStateOf("gemini")
        private set
    var imagePricing by mutableStateOf<ImagePricingResponse?>(null)
        private set
    var imageQuota by mutableStateOf<QuotaItem?>(null)
        private set
    var lastImageBilling by mutableStateOf<ImageBillingEvent?>(null)
        internal set
    /**
     * Set on each send and read after it ends to pick the image timeouts, status text and recovery
     * message, and to decide whether to refresh the image quota.
     */
    internal var lastSendWasImage by mutableStateOf(false)
        private set

    /**
     * Acknowledges billed generations through repository.ackGeneration; finalizeAssistantMessage
     * registers billing and flushes the pending ids only after a successful save.
     */
    private val ackTracker = ImageAckTracker { repository.ackGeneration(it) }

    /**
     * The order matters: cached messages appear first, and loadConversation later replaces them
     * with the server list. Listeners are registered before any request can be made.
     */
    init {
        if (conversationId == null) {
            // 新对话只清除未绑定 id 的缓存；已有对话先恢复本地消息和草稿。
            repository.clearCache(null)
        } else {
            restoreLocalState()
        }
        loadModes()
        setupSocket()
        conversationId?.let { loadConversation(it) }
    }

    /**
     * A blank cached draft is ignored, so it never replaces the empty input.
     */
    private fun restoreLocalState() {
        repository.getCachedMessages(conversationId)?.let { cached ->
            messages.clear()
            messages.addAll(cached)
        }
        repository.getCachedDraft(conversationId)?.takeIf { it.isNotBlank() }?.let { input = it }
    }

    /**
     * Never null: an unknown or empty selectedModeId falls back to the first loaded mode, then to
     * the first default mode. So currentMode can differ from the user's choice, and sendMessage
     * checks modeSelectionRequired as well.
     */
    val currentMode: ModeInfo
        get() = modes.firstOrNull { it.id == selectedModeId } ?: modes.firstOrNull() ?: DEFAULT_MODES.first()
    val selectedModel: String
        get() = currentMode.model.orEmpty()
    /**
     * Image requests always carry a non-null intent, so they can never be retried this way.
     */
    val canRetry: Boolean
        get() = !isStreaming && retryRequest != null && retryRequest?.intent == null
    val imageEngineOptions: List<ImageEngineOption>
        get() = buildImageEngineOptions(imagePricing)
    val imageQuotaSummary: String?
        get() = formatImageQuotaSummary(imageQuota)
    /**
     * Compare mode is excluded, because multi sends always reset lastSendWasImage to false.
     */
    val isGeneratingImage: Boolean
        get() = isStreaming && lastSendWasImage && !compareMode
    /**
     * Any pending image attachment turns the request into image-to-image; otherwise it is
     * text-to-image.
     */
    val imageGenType: String
        get() = if (pendingAttachments.any { it.isImage }) "图生图" else "文生图"

    /**
     * In compare mode at least two modes must be selected. In both modes, text or any pending
     * attachment counts as content, even one still uploading; sendSingle and sendMultiAnswer check
     * upload state later.
     */
    val canSend: Boolean
        get() = if (compareMode) {
            selectedCompareModeIds.size >= 2 && (input.trim().isNotBlank() || pendingAttachments.isNotEmpty())
        } else {
            input.trim().isNotBlank() || pendingAttachments.isNotEmpty()
        }

    /**
     * Regeneration is only offered for plain text replies in single mode with a valid mode and a
     * target message found in the history.
     */
    val canRegenerate: Boolean
        get() = !isStreaming && !compareMode && !imageGenMode && !modeSelectionRequired &&
            !lastSendWasImage && regenerationTarget(messages) != null

    // 重新注册实时连接回调。
    fun bindRealtime() {
        setupSocket()
    }

    /**
     * Every callback relaunches on Dispatchers.Main, so all state below is changed on the main
     * thread. The method runs again before each send, which registers these listeners again.
     */
    private fun setupSocket() {
        repository.setSocketListeners(
            chatResponse = { requestId, chunk ->
                viewModelScope.launch(Dispatchers.Main) { onSingleChunkReceived(requestId, chunk) }
            },
            streamReset = { requestId ->
                viewModelScope.launch(Dispatchers.Main) { onSingleStreamStarted(requestId) }
            },
            streamEnd = { requestId, fullResponse, cancelled, billing, retryable ->
                viewModelScope.launch(Dispatchers.Main) {
                    // The single request is checked first; a cancelled single end keeps the
                    // partial text with an interruption note instead of finishing normally.
                    when {
                        acceptsSingle(requestId) -> {
                            if (cancelled) finalizeInterruptedStream() else finalizeAssistantMessage(fullResponse, billing, retryable)
                        }
                        acceptsMulti(requestId) -> onMultiDone(fullResponse)
                    }
                }
            },
            error = { requestId, msg ->
                viewModelScope.launch(Dispatchers.Main) {
                    // On a multi error, each unfinished answer is marked done and errored; the
                    // error text is shown only if the answer has no text yet. The round then ends
                    // with an empty summary, so onMultiDone adds no assistant message.
                    when {
                        acceptsSingle(requestId) -> handleError(msg)
                        acceptsMulti(requestId) -> {
                            for (i in multiAnswers.indices) {
                                val cur = multiAnswers[i]
                                if (!cur.done) multiAnswers[i] = cur.copy(text = cur.text.ifBlank { msg }, done = true, error = true)
                            }
                            onMultiDone("")
                        }
                    }
                }
            },
        )
        repository.setChatStatusListener { requestId, text ->
            viewModelScope.launch(Dispatchers.Main) { onAnyStatus(requestId, text) }
        }
        repository.setImageBillingListener { requestId, event ->
            viewModelScope.launch(Dispatchers.Main) { onImageBilling(requestId, event) }
        }
        // Lost and restored events are handed to helper functions that take this view model and
        // manage connectionInterrupted and the reconnect watchdog.
        repository.setConnectionLostListener {
            viewModelScope.launch(Dispatchers.Main) { markInterruptedAndWatch(this@ChatViewModel) }
        }
        repository.setConnectionRestoredListener {
            viewModelScope.launch(Dispatchers.Main) { restartWatchdogIfInterrupted(this@ChatViewModel) }
        }
        // Multi-answer events also hop to the main thread; each handler filters by request id
        // before changing the answers.
        repository.setMultiAnswerListeners(
            start = { requestId, items ->
                viewModelScope.launch(Dispatchers.Main) { notifyMultiStartIfAccepted(this@ChatViewModel, requestId, items) }
            },
            chunk = { requestId, answerId, chunk ->
                viewModelScope.launch(Dispatchers.Main) { onMultiChunkReceived(requestId, answerId, chunk) }
            },
            end = { requestId, answerId, full, err ->
                viewModelScope.launch(Dispatchers.Main) { onMultiEndReceived(requestId, answerId, full, err) }
            },
            done = { requestId, full ->
                viewModelScope.launch(Dispatchers.Main) { onMultiDoneReceived(requestId, full) }
            },
        )
    }

    /**
     * Only the four known mode ids are kept. For example, if a history reference of "ultimate" is
     * now disabled, the result is null, there is no fallback, selectedModeId becomes "" and
     * selection is required. A new chat whose "fast" is disabled falls back to the server default
     * instead.
     */
    private fun loadModes() {
        viewModelScope.launch {
            repository.getModes().onSuccess { response ->
                if (response.success) {
                    defaultModeId = response.defaultMode ?: "fast"
                    modes = response.modes.filter { it.id in setOf("fast", "balanced", "ultimate", "privacy") }
                    val reference = if (hasHistoryModeReference) historyModeReference else selectedModeId
                    val validMode = enabledModeForReference(reference, modes)
                        ?: if (!hasHistoryModeReference) enabledModeForReference(response.defaultMode ?: defaultModeId, modes) else null
                    selectedModeId = validMode?.id.orEmpty()
                    modeSelectionRequired = (validMode == null)
                }
            }
        }
    }

    /**
     * The session is captured before the request; if startNewConversation replaces it before the
     * reply, both success and failure are ignored.
     */
    private fun loadConversation(id: Long) {
        val loadingSession = dialogSession
        viewModelScope.launch {
            repository.getConversation(id).onSuccess { loaded ->
                if (dialogSession !== loadingSession) return@onSuccess
                loadingSession.id = id
                cacheConversationId = id
                conversation = loaded
                messages.clear()
                messages.addAll(loaded.messages.orEmpty())
                // The server copy is cached at once, so reopening the chat starts from the loaded
                // list.
                repository.cacheMessages(id, messages.toList())
                hasHistoryModeReference = true
                historyModeReference = loaded.model
                // Checks against the modes known at this moment, which may still be DEFAULT_MODES;
                // the history reference set above lets a later loadModes check again against the
                // server list.
                val validMode = enabledModeForReference(loaded.model, modes)
                selectedModeId = validMode?.id.orEmpty()
                modeSelectionRequired = validMode == null
                if (validMode == null) error = "历史对话的模式当前不可用，请重新选择模式。"
            }.onFailure { if (dialogSession === loadingSession) error = it.message }
        }
    }

    /**
     * Each keystroke is cached under the current cache key, so a draft survives a restart.
     */
    fun onInputChange(value: String) {
        input = value
        repository.cacheDraft(cacheConversationId, value)
    }

    /**
     * Ids that are unknown or disabled are ignored. A valid choice is also recorded as the history
     * reference, so a later loadModes keeps it instead of the default.
     */
    fun onModeChange(modeId: String) {
        val mode = enabledModeForReference(modeId, modes) ?: return
        selectedModeId = mode.id
        hasHistoryModeReference = true
        historyModeReference = mode.id
        modeSelectionRequired = false
    }

    fun clearError() {
        error = null
    }

    /**
     * An event is accepted only while streaming and only for the exact non-blank active id; blank
     * ids never match, and nor do ids from replaced requests.
     */
    internal fun acceptsSingle(id: String): Boolean = isStreaming && id.isNotBlank() && id == activeRequestId
    internal fun acceptsMulti(id: String): Boolean = isStreaming && id.isNotBlank() && id == multiActiveRequestId
    internal fun acceptsAny(id: String): Boolean = acceptsSingle(id) || acceptsMulti(id)

    /**
     * Turning compare on leaves image mode and, when fewer than two modes are chosen, picks the
     * first two enabled modes. Turning it off drops the selection and any answers.
     */
    fun toggleCompareMode() {
        compareMode = !compareMode
        if (compareMode) {
            imageGenMode = false
            if (selectedCompareModeIds.size < 2) {
                selectedCompareModeIds.clear()
                modes.filter { it.enabled }.take(2).forEach { selectedCompareModeIds.add(it.id) }
            }
        } else {
            selectedCompareModeIds.clear(); multiAnswers.clear()
        }
    }

    fun toggleImageGen() {
        if (imageGenMode) {
            imageGenMode = false
        } else {
            enterImageMode()
        }
    }

    /** 只有明确选中的可用公网模式才能进入生图模式。 */
    fun enterImageMode() {
        if (!canEnterPublicImageMode(currentMode.id, modeSelectionRequired)) {
            error = "请明确选择一个可用的公网模式后再生成图片。"
            return
        }
        // Pricing and quota load in the background; compare mode is switched off because image
        // generation only runs through the single path.
        imageGenMode = true
        loadImagePricing()
        refreshImageQuota()
        compareMode = false
        selectedCompareModeIds.clear()
        multiAnswers.clear()
    }

    private fun loadImagePricing() {
        viewModelScope.launch {
            repository.getImagePricing().onSuccess { response ->
                if (response.success) imagePricing = response
            }
        }
    }

    /**
     * A response without an image quota keeps the previous value.
     */
    private fun refreshImageQuota() {
        viewModelScope.launch {
            repository.getQuota()
                .onSuccess { response -> response.quota?.image?.let { imageQuota = it } }
                .onFailure {
                    // 额度查询失败时，仅在生图后且没有其他错误时提示。
                    if (lastSendWasImage && error == null) error = "生成状态可能已更新，请刷新额度确认。"
                }
        }
    }

    fun onImageProviderSelected(provider: String) {
        imageProvider = provider
    }

    /**
     * Deselecting is always allowed; adding stops at four modes with an error.
     */
    fun toggleCompareModeSelection(modeId: String) {
        if (modeId in selectedCompareModeIds) selectedCompareModeIds.remove(modeId)
        else {
            if (selectedCompareModeIds.size >= 4) {
                error = "最多同时对比 4 个模型"
                return
            }
            selectedCompareModeIds.add(modeId)
        }
    }

    fun addAttachments(uris: List<Uri>) {
        viewModelScope.launch {
            uploadAttachments(uris)
        }
    }

    /**
     * Uploads are deduplicated by the URI string. A pending or finished entry for the same URI is
     * skipped, and a failed one is removed so the file can be tried again. The limit of 6 counts
     * every remaining entry, failed ones included.
     */
    internal suspend fun uploadOne(uri: Uri) {
        val key = uri.toString()
        if (pendingAttachments.any { it.uri == key && it.status != AttachmentStatus.Failed }) return
        pendingAttachments.removeAll { it.uri == key && it.status == AttachmentStatus.Failed }
        if (pendingAttachments.size >= 6) {
            error = "一次最多上传 6 个文件"
            return
        }
        val meta = repository.analyzeUri(uri)
        val validationError = uploadValidationError(meta.name, meta.mimeType, meta.size, imageGenMode)
        if (validationError != null) {
            error = validationError
            return
        }
        // The two-image limit for image mode counts the images already pending and is checked
        // after validation, before the entry is added.
        if (imageGenMode) {
            val currentImageCount = pendingAttachments.count { it.isImage }
            if (currentImageCount >= 2) {
                error = "生图模式最多上传 2 张参考图"
                return
            }
        }
        val localId = "att-${UUID.randomUUID()}"
        pendingAttachments.add(PendingAttachment(localId, key, meta.name, meta.size, meta.mimeType, meta.isImage))
        // Progress updates run on Main.immediate and find the entry by localId, so an entry
        // removed mid-upload is skipped quietly.
        val progress: (Int) -> Unit = { step ->
            viewModelScope.launch(Dispatchers.Main.immediate) {
                updateAttachment(localId) { it.copy(progress = step) }
            }
        }
        // The final image flag: a server type of "image" forces true, "document" forces false, and
        // any other type keeps the local guess.
        repository.uploadFile(uri, progress).onSuccess { uploaded ->
            updateAttachment(localId) {
                it.copy(
                    status = AttachmentStatus.Done,
                    path = uploaded.filePath,
                    uploadId = uploaded.uploadId,
                    isImage = uploaded.fileType == "image" || (it.isImage && uploaded.fileType != "document"),
                    progress = 100,
                )
            }
        }.onFailure { throwable ->
            updateAttachment(localId) { it.copy(status = AttachmentStatus.Failed, error = throwable.message ?: "上传失败") }
            error = throwable.message ?: "上传失败"
        }
    }

    fun removeAttachment(id: String) {
        val index = pendingAttachments.indexOfFirst { it.id == id }
        if (index >= 0) pendingAttachments.removeAt(index)
    }

    /**
     * An unknown id is ignored, so late callbacks for removed attachments have no effect.
     */
    internal fun updateAttachment(id: String, transform: (PendingAttachment) -> PendingAttachment) {
        val index = pendingAttachments.indexOfFirst { it.id == id }
        if (index >= 0 && index < pendingAttachments.size) pendingAttachments[index] = transform(pendingAttachments[index])
    }

    /**
     * Both paths need a usable mode; compareMode alone decides which path runs.
     */
    fun sendMessage() {
        if (modeSelectionRequired || !currentMode.enabled) {
            error = "请先选择一个可用模式。"
            return
        }
        if (compareMode) sendMultiAnswer() else sendSingle()
    }

    /**
     * The user message is appended and cached before the request is built, so the history sent
     * with the request already holds it. The draft is cleared from both input and cache.
     */
    private fun cacheOutgoingMessage(
        text: String,
        imagePaths: List<String> = emptyList(),
        aiAttachments: List<AttachmentPayload> = emptyList(),
    ) {
        messages.add(
            Message(
                role = "user",
                content = text,
                image = imagePaths.firstOrNull(),
                images = imagePaths.ifEmpty { null },
                attachments = aiAttachments.ifEmpty { null },
            ),
        )
        input = ""
        repository.cacheDraft(cacheConversationId, "")
        repository.cacheMessages(cacheConversationId, messages.toList())
    }

    /**
     * Every check comes before any state change, so a refused send leaves the input, attachments
     * and messages as they were.
     */
    private fun sendSingle() {
        val text = input.trim()
        val ready = readyAttachments(pendingAttachments)
        // Any entry that is not Done blocks the send, including a failed upload, until it is
        // removed.
        val uploading = pendingAttachments.any { it.status != AttachmentStatus.Done }
        if (text.isBlank() && ready.isEmpty()) return
        if (uploading) {
            error = "请等待文件上传完成"
            return
        }
        val prepared = prepareAttachments(ready)
        val imagePaths = prepared.imagePaths
        val docPaths = prepared.documentPaths
        val isImageGen = imageGenMode
        if (isImageGen) {
            imageAttachmentError(ready)?.let { attachmentError ->
                error = attachmentError
                return
            }
        }
        // For example, image mode with one reference image gives "image_edit", image mode with
        // none gives "image_generation", and text mode gives no intent.
        val intent = when {
            isImageGen && imagePaths.isNotEmpty() -> "image_edit"
            isImageGen -> "image_generation"
            else -> null
        }
        // Privacy mode is refused for image sends here, after the checks above and before anything
        // is cached.
        if (isImageGen && currentMode.id == "privacy") {
            error = "隐私模式不支持公网生图，请先切换模式。"
            return
        }
        lastSendWasImage = isImageGen
        val modeId = currentMode.id
        val model = selectedModel
        val requestId = "req-${UUID.randomUUID()}"
        val displayText = prepared.prompt(text, isImageGen)

        cacheOutgoingMessage(displayText, imagePaths, prepared.payloads)

        val request = ChatRequest(
            requestId = requestId,
            model = model,
            mode = modeId,
            projectId = conversation?.projectId,
            message = displayText,
            history = messages.toList(),
            options = ChatOptions(),
            intent = intent,
            imageEngine = if (isImageGen) imageProvider else null,
            image = imagePaths.firstOrNull(),
            referenceImages = imagePaths.ifEmpty { null },
            documents = docPaths.ifEmpty { null },
            attachments = prepared.payloads.ifEmpty { null },
        )
        // The attachments and image mode are cleared after dispatch, once the request already
        // holds their paths.
        dispatchSingle(request)
        pendingAttachments.clear()
        if (isImageGen) imageGenMode = false
    }

    /**
     * The buffer is reset and the active id and streaming flag are set before connecting, so the
     * first callbacks are accepted. lastSendWasImage is taken from the intent, so a retried image
     * request restores it. The ticker and silence watchdog start only after the connection
     * succeeds.
     */
    private fun dispatchSingle(request: ChatRequest) {
        resetSingleStreamBuffer()
        retryRequest = request
        lastSendWasImage = request.intent != null
        activeRequestId = request.requestId
        isStreaming = true
        error = null
        statusText = if (lastSendWasImage) StreamTimeouts.IMAGE_PENDING_TEXT else "正在处理请求…"
        streamStartedAt = SystemClock.elapsedRealtime()
        setupSocket()
        // A failed connection goes through handleError, which adds a recovery message and keeps
        // retryRequest for a retry.
        if (!repository.connectSocket()) {
            handleError("无法建立实时连接，请检查网络")
            return
        }
        startSingleStreamTicker()
        startSilenceWatchdog()
        repository.sendChatStream(request)
    }

    /**
     * A trailing assistant message, such as the recovery text from handleError, is removed first.
     * The same request is then resent under a new id, so late events for the old id are rejected.
     */
    fun retryLastMessage() {
        if (!canRetry) return
        val request = retryRequest ?: return
        if (messages.lastOrNull()?.isAssistant == true) messages.removeAt(messages.lastIndex)
        dispatchSingle(request.copy(requestId = "req-${UUID.randomUUID()}"))
    }

    /** 移除末尾助手回复后，用目标用户消息重新发送请求。 */
    fun regenerateLastReply() {
        if (!canRegenerate) return
        if (!currentMode.enabled) {
            error = "请先选择一个可用模式。"
            return
        }
        // The target's text must be non-null; otherwise nothing is removed or sent.
        val target = regenerationTarget(messages) ?: return
        val question = messages[target].content ?: return
        // The last message is dropped and the cache updated before sending, so the history in the
        // new request does not contain it.
        messages.removeAt(messages.lastIndex)
        repository.cacheMessages(cacheConversationId, messages.toList())
        dispatchSingle(
            ChatRequest(
                requestId = "req-${UUID.randomUUID()}",
                model = selectedModel,
                mode = currentMode.id,
                projectId = conversation?.projectId,
                message = question,
                history = messages.toList(),
                options = ChatOptions(),
            ),
        )
    }

    /**
     * Multi sends are never retryable and never image requests. The streaming state is set before
     * connecting, and a failed connection undoes it by hand.
     */
    private fun sendMultiAnswer() {
        val text = input.trim()
        val ready = readyAttachments(pendingAttachments)
        if (text.isBlank() && ready.isEmpty()) return
        if (selectedCompareModeIds.size < 2) {
            error = "请至少选择两个模型用于对比"
            return
        }
        val uploading = pendingAttachments.any { it.status != AttachmentStatus.Done }
        if (uploading) {
            error = "请等待文件上传完成"
            return
        }
        lastSendWasImage = false

        val requestId = "req-${UUID.randomUUID()}"
        val prepared = prepareAttachments(ready)
        val imagePaths = prepared.imagePaths
        val docPaths = prepared.documentPaths
        val displayText = prepared.prompt(text)
        cacheOutgoingMessage(displayText, imagePaths, prepared.payloads)
        isStreaming = true
        multiActiveRequestId = requestId
        streamStartedAt = SystemClock.elapsedRealtime()
        retryRequest = null
        error = null
        multiAnswers.clear()
        // Placeholders follow the order of the mode list, not the order of selection, and selected
        // ids missing from it are skipped; onMultiStart later replaces them with the server's
        // items.
        modes.filter { it.id in selectedCompareModeIds }.forEach { info ->
            multiAnswers.add(MultiAnswer(info.id, info.name ?: info.model ?: info.id, info.model.orEmpty()))
        }
        setupSocket()
        if (!repository.connectSocket()) {
            error = "无法建立实时连接"; isStreaming = false; multiActiveRequestId = null; multiAnswers.clear(); return
        }
        startSilenceWatchdog()
        repository.sendMultiAnswerStream(
            requestId = requestId,
            message = displayText,
            multiModes = selectedCompareModeIds.toList(),
            history = messages.toList(),
            documents = docPaths.ifEmpty { null },
            referenceImages = imagePaths.ifEmpty { null },
            attachments = prepared.payloads.ifEmpty { null },
        )
        pendingAttachments.clear()
    }

    /**
     * The watchdogs and tickers are stopped first so none fires during finishing. Compare mode
     * ends the round by joining the current answers into one message. Single mode keeps any
     * partial text with a stop note.
     */
    fun stopStream() {
        cancelReconnectWatchdog()
        cancelSilenceWatchdog()
        singleUpdateJob?.cancel(); singleUpdateJob = null
        multiUpdateJob?.cancel(); multiUpdateJob = null
        connectionInterrupted = false
        if (compareMode) {
            multiActiveRequestId?.let { repository.cancelStream(it) }
            onMultiDone(combinedMultiAnswers())
        } else {
            activeRequestId?.let { repository.cancelStream(it) }
            // The buffer can be one tick ahead of streamingText, so it is read first, with
            // streamingText as a fallback.
            val current = synchronized(singleBuffer) { singleBuffer.toString().ifBlank { streamingText } }
            // The default retryable of false also clears retryRequest. With no text at all, the
            // stream is just closed and saved without a new message.
            if (current.isNotBlank()) finalizeAssistantMessage(current + "\n\n_（已停止生成）_")
            else { isStreaming = false; streamingText = ""; activeRequestId = null; saveConversation() }
        }
    }

    /**
     * Each chunk restarts the silence watchdog, so only true silence ends the stream.
     */
    internal fun onSingleChunk(chunk: String) {
        statusText = null
        synchronized(singleBuffer) { singleBuffer.append(chunk) }
        resetSilenceWatchdog()
    }
    internal fun resetSingleStreamBuffer() {
        synchronized(singleBuffer) { singleBuffer.setLength(0) }
        streamingText = ""
        statusText = null
    }
    /**
     * The delay grows with the shown text: for example 1000 characters gives 50 ms, 2000 gives 120
     * ms and 5000 gives 220 ms. The loop ends on the first check after isStreaming turns false.
     */
    private fun startSingleStreamTicker() {
        singleUpdateJob?.cancel()
        singleUpdateJob = viewModelScope.launch(Dispatchers.Main) {
            while (isStreaming) {
                // 刷新间隔按当前已显示文本的长度计算。
                delay(streamRefreshDelayMs(streamingText.length))
                val latest = synchronized(singleBuffer) { singleBuffer.toString() }
                if (latest != streamingText) streamingText = latest
            }
        }
    }

    /**
     * The server's items replace the placeholders made in sendMultiAnswer; each answer gets an
     * empty buffer keyed by its answerId.
     */
    internal fun onMultiStart(items: List<MultiAnswerItem>) {
        multiAnswers.clear(); multiBuffer.clear()
        items.forEach { item ->
            multiAnswers.add(MultiAnswer(item.answerId, item.label, item.model))
            multiBuffer[item.answerId] = StringBuilder()
        }
        startMultiUpdateTicker()
        resetSilenceWatchdog()
    }
    internal fun onMultiChunk(answerId: String, chunk: String) {
        multiBuffer.getOrPut(answerId) { StringBuilder() }.let { b -> synchronized(b) { b.append(chunk) } }
        resetSilenceWatchdog()
    }
    /**
     * Multi answers refresh at a fixed 60 ms, whatever their length.
     */
    private fun startMultiUpdateTicker() {
        multiUpdateJob?.cancel()
        multiUpdateJob = viewModelScope.launch(Dispatchers.Main) {
            while (isStreaming) {
                delay(60)
                flushMultiBufferToState()
            }
        }
    }
    /**
     * Only answers whose buffered text changed are replaced, which limits recomposition.
     */
    private fun flushMultiBufferToState() {
        for (i in multiAnswers.indices) {
            val ans = multiAnswers[i]
            val b = multiBuffer[ans.answerId]
            val latest = b?.let { bb -> synchronized(bb) { bb.toString() } }
            if (latest != null && latest != ans.text) multiAnswers[i] = ans.copy(text = latest)
        }
    }
    /**
     * The server's full text is preferred, then the buffered text; an unknown answerId changes no
     * answer but still restarts the watchdog.
     */
    internal fun onMultiEnd(answerId: String, full: String, err: Boolean) {
        val index = multiAnswers.indexOfFirst { it.answerId == answerId }
        if (index >= 0) {
            val cur = multiAnswers[index]
            val text = full.ifBlank { multiBuffer[answerId]?.toString() ?: "" }
            multiAnswers[index] = cur.copy(text = text, done = true, error = err)
        }
        resetSilenceWatchdog()
    }
    /**
     * For example, two answers labelled A and B give "### A\n\n<text>\n\n---\n\n### B\n\n<text>".
     */
    private fun combinedMultiAnswers() = multiAnswers.joinToString("\n\n---\n\n") { "### ${it.label}\n\n${it.text}" }
    /**
     * A blank summary adds no assistant message; the answers and buffers are cleared, and the
     * round is then cached and saved.
     */
    internal fun onMultiDone(full: String) {
        connectionInterrupted = false
        cancelReconnectWatchdog()
        cancelSilenceWatchdog()
        multiUpdateJob?.cancel(); multiUpdateJob = null
        flushMultiBufferToState()
        if (full.isNotBlank()) messages.add(Message(role = "assistant", content = full))
        multiAnswers.clear(); multiBuffer.clear()
        repository.cacheMessages(cacheConversationId, messages.toList())
        isStreaming = false; multiActiveRequestId = null; saveConversation()
    }

    /**
     * The error is shown, both streams are cancelled and the partial text is kept with a recovery
     * note as an assistant message. retryRequest is left as it is, so a text request stays
     * retryable.
     */
    internal fun handleError(msg: String) {
        connectionInterrupted = false
        cancelReconnectWatchdog()
        cancelSilenceWatchdog()
        singleUpdateJob?.cancel(); singleUpdateJob = null
        multiUpdateJob?.cancel(); multiUpdateJob = null
        error = msg
        statusText = null
        activeRequestId?.let { repository.cancelStream(it) }
        multiActiveRequestId?.let { repository.cancelStream(it) }
        val partial = synchronized(singleBuffer) { singleBuffer.toString().ifBlank { streamingText } }
        val recoveryText = if (lastSendWasImage) {
            StreamTimeouts.IMAGE_LONG_WAIT_MESSAGE
        } else {
            "这次暂时没有拿到完整结果，已保留你的问题。可以点击重试继续；已有回复内容会保留。"
        }
        val combined = if (partial.isBlank()) recoveryText else partial + "\n\n" + recoveryText
        messages.add(Message(role = "assistant", content = combined))
        isStreaming = false; streamingText = ""; activeRequestId = null; multiActiveRequestId = null
        if (multiAnswers.isNotEmpty()) multiAnswers.clear()
        multiBuffer.clear()
        repository.cacheMessages(cacheConversationId, messages.toList())
        saveConversation()
        if (lastSendWasImage) refreshImageQuota()
    }

    /**
     * The text is chosen in this order: the server's full response, then the buffer, then the
     * shown text. A retryable end keeps retryRequest, so the reply can be resent.
     */
    internal fun finalizeAssistantMessage(
        fallback: String,
        billing: SettledBilling? = null,
        retryable: Boolean = false,
    ) {
        error = null
        statusText = null
        if (!retryable) retryRequest = null
        connectionInterrupted = false
        cancelReconnectWatchdog()
        cancelSilenceWatchdog()
        singleUpdateJob?.cancel(); singleUpdateJob = null
        val bufferText = synchronized(singleBuffer) { singleBuffer.toString() }
        val finalText = fallback.ifBlank { bufferText.ifBlank { streamingText } }
        if (finalText.isNotBlank()) {
            messages.add(Message(role = "assistant", content = finalText))
            ackTracker.register(billing, finalText)
        }
        resetSingleStreamBuffer()
        repository.cacheMessages(cacheConversationId, messages.toList())
        isStreaming = false; activeRequestId = null
        // The pending ids are captured now, so the acknowledgement after this save covers only
        // generations registered before it.
        val pending = ackTracker.pendingIds
        saveConversation { flushAcks(pending) }
        if (lastSendWasImage) refreshImageQuota()
    }

    /**
     * The early return checks the tracker's current pending list, not the ids passed in.
     */
    private fun flushAcks(ids: List<String> = ackTracker.pendingIds) {
        if (ackTracker.pendingIds.isEmpty()) return
        viewModelScope.launch { ackTracker.flush(ids) }
    }

    /** 连接中断时结束生成，保留已收到的部分内容并标注未完成。 */
    internal fun finalizeInterruptedStream() {
        // The interruption flag and both watchdogs are cleared first, so this method does not run
        // twice for one stream.
        connectionInterrupted = false
        cancelReconnectWatchdog()
        cancelSilenceWatchdog()
        singleUpdateJob?.cancel(); singleUpdateJob = null
        // In compare mode an answer with no text gets an error placeholder, and one with text gets
        // an unfinished note without the error flag.
        if (compareMode) {
            for (i in multiAnswers.indices.toList()) {
                val cur = multiAnswers[i]
                multiAnswers[i] = cur.copy(
                    text = if (cur.text.isBlank()) "（网络中断，未收到回复）" else cur.text + "\n\n（回复因网络中断未完成）",
                    done = true,
                    error = cur.text.isBlank(),
                )
            }
            // The marked answers end the round as one message, as a stopped round does.
            onMultiDone(combinedMultiAnswers())
            return
        }
        // Partial text is kept with a note and saved; with no text nothing is added or saved, and
        // retryRequest stays for a resend.
        val partial = synchronized(singleBuffer) { singleBuffer.toString().ifBlank { streamingText } }
        if (partial.isNotBlank()) {
            val interrupted = "\n\n_（回复因网络中断未能完整接收，可重新发送该消息以获取完整内容）_"
            messages.add(Message(role = "assistant", content = partial + interrupted))
            repository.cacheMessages(cacheConversationId, messages.toList())
            saveConversation()
        }
        resetSingleStreamBuffer()
        isStreaming = false
        activeRequestId = null
        if (lastSendWasImage) refreshImageQuota()
    }

    /** 超时后仍处于中断状态时结束本地生成。 */
    internal fun startReconnectWatchdog(timeoutMs: Long) {
        // Starting again replaces any earlier timer; the condition is checked again after the
        // delay, because the connection may have come back.
        reconnectWatchdog?.cancel()
        reconnectWatchdog = viewModelScope.launch(Dispatchers.Main) {
            delay(timeoutMs)
            if (isStreaming && connectionInterrupted) finalizeInterruptedStream()
        }
    }

    internal fun cancelReconnectWatchdog() {
        reconnectWatchdog?.cancel()
        reconnectWatchdog = null
    }

    /**
     * The watchdog waits for the shorter of the idle timeout and the remaining total time. For
     * example, a text request started 180000 ms ago has 240000 − 180000 = 60000 ms left. The
     * minimum of 1 ms keeps the delay positive once the total has passed. The captured request id
     * makes a timer from a replaced request do nothing.
     */
    private fun startSilenceWatchdog() {
        cancelSilenceWatchdog()
        val requestId = activeRequestId ?: multiActiveRequestId ?: return
        val totalTimeoutMs = if (lastSendWasImage) 15 * 60 * 1000L else 4 * 60 * 1000L
        val remainingTotal = (totalTimeoutMs - (SystemClock.elapsedRealtime() - streamStartedAt)).coerceAtLeast(1L)
        val idleTimeoutMs = StreamTimeouts.silenceTimeoutMs(lastSendWasImage)
        streamSilenceWatchdog = viewModelScope.launch(Dispatchers.Main) {
            delay(minOf(idleTimeoutMs, remainingTotal))
            if (acceptsAny(requestId)) finalizeInterruptedStream()
        }
    }

    /**
     * Does nothing once the stream has ended, so a late chunk cannot restart a timer.
     */
    internal fun resetSilenceWatchdog() {
        if (isStreaming) startSilenceWatchdog()
    }

    private fun cancelSilenceWatchdog() {
        streamSilenceWatchdog?.cancel()
        streamSilenceWatchdog = null
    }

    /**
     * The messages and the mode are snapshotted at call time. The session's id is updated even if
     * the session has since been replaced, but the UI conversation changes only for the current
     * session. onSaved runs only on success.
     */
    private fun saveConversation(onSaved: (() -> Unit)? = null) {
        val session = dialogSession
        val messagesSnapshot = messages.toList()
        val modeSnapshot = currentMode.id
        viewModelScope.launch {
            saveMutex.withLock {
                repository.saveConversation(session.id, messagesSnapshot, modeSnapshot).onSuccess { response ->
                    response.id?.let { savedId ->
                        session.id = savedId
                        if (dialogSession === session) {
                            // An existing conversation only takes the new id; otherwise a new
                            // detail is built with the server title and the messages as they are
                            // when the save completes.
                            conversation = conversation?.copy(id = savedId) ?: ConversationDetail(
                                id = savedId,
                                title = response.title,
                                model = modeSnapshot,
                                projectId = conversation?.projectId,
                                messages = this@ChatViewModel.messages.toList(),
                            )
                        }
                    }
                    onSaved?.invoke()
                }.onFailure { if (dialogSession === session) error = it.message }
            }
        }
    }

    /**
     * Both streams are cancelled before the session token is replaced, so their late events and
     * saves no longer affect the new dialog.
     */
    fun startNewConversation() {
        activeRequestId?.let(repository::cancelStream)
        multiActiveRequestId?.let(repository::cancelStream)
        conversationGeneration += 1
        dialogSession = DialogSession(null)
        error = null
        // 当前模式不可用或未选择时，回退到默认模式。
        if (modeSelectionRequired || selectedModeId.isBlank()) {
            val mode = enabledModeForReference(defaultModeId, modes)
            selectedModeId = mode?.id.orEmpty()
            modeSelectionRequired = mode == null
        }
        // The current mode becomes the history reference, so a later loadModes keeps it instead of
        // the server default.
        hasHistoryModeReference = selectedModeId.isNotBlank()
        historyModeReference = selectedModeId.ifBlank { null }
        statusText = null
        retryRequest = null
        pendingAttachments.clear()
        imageGenMode = false; compareMode = false
        multiBuffer.clear()
        cancelReconnectWatchdog()
        cancelSilenceWatchdog()
        singleUpdateJob?.cancel(); singleUpdateJob = null
        multiUpdateJob?.cancel(); multiUpdateJob = null
        // 清除旧对话与未绑定 id 的本地缓存。
        repository.clearCache(cacheConversationId)
        repository.clearCache(null)
        cacheConversationId = null; conversation = null; messages.clear(); input = ""; isStreaming = false
        resetSingleStreamBuffer()
        connectionInterrupted = false
        activeRequestId = null; multiActiveRequestId = null; multiAnswers.clear()
    }

    /** 下载消息中的图片。 */
    fun downloadImage(context: Context, url: String) {
        ChatImageDownloader(repository, viewModelScope).download(context, url)
    }

    /**
     * The socket is closed here; viewModelScope is cancelled by the framework, which also ends any
     * remaining coroutines.
     */
    override fun onCleared() {
        super.onCleared()
        cancelReconnectWatchdog()
        cancelSilenceWatchdog()
        singleUpdateJob?.cancel(); singleUpdateJob = null
        multiUpdateJob?.cancel(); multiUpdateJob = null
        repository.disconnectSocket()
    }

    private companion object {
        @Deprecated("Legacy timeout value")
        const val RECONNECT_WATCHDOG_MS = 15_000L

        @Deprecated("Legacy timeout value")
        const val RECONNECT_WATCHDOG_RESUME_MS = 25_000L

        @Deprecated("Legacy timeout value")
        const val STREAM_SILENCE_TIMEOUT_MS = 120_000L
    }

    /**
     * Used only as an identity token; its mutable id carries the server id across saves of one
     * dialog.
     */
    private class DialogSession(var id: Long?)

    /**
     * Builds the view model with the given repository and conversation id for any requested class;
     * the cast is unchecked.
     */
    class Factory(
        private val repository: ChatRepository,
        private val conversationId: Long?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(repository, conversationId) as T
    }
}

/**
 * 画像生成のために新しい会話を始める必要があるかを返す。
 * メッセージがあり、かつ画像生成モードでない場合に true。
 */
fun needsFreshConversationForImage(hasMessages: Boolean, imageGenMode: Boolean): Boolean =
    hasMessages && !imageGenMode

/** テキストの長さに応じたストリーム表示の更新間隔（ミリ秒） */
fun streamRefreshDelayMs(textLength: Int): Long = when {
    // The bounds are exclusive: 1499 characters gives 50 ms, 1500 to 3999 give 120 ms, and 4000 or
    // more give 220 ms.
    textLength < 1500 -> 50L
    textLength < 4000 -> 120L
    else -> 220L
}
