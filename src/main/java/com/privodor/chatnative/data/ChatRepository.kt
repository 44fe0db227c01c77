package com.privodor.chatnative.data

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.BufferedSink
import retrofit2.Response

class ChatRepository(
    private val apiService: ApiService,
    private val sessionManager: SessionManager,
    private val conversationCache: ConversationCache,
    private val appContext: Context
) {
    /**
     * The socket shares this repository's session manager, so a session cleared here is the one
     * the socket uses.
     */
    private val socketManager = SocketManager(sessionManager)

    
    /** Username held between the password submit that demanded a verification code and the
     *  code submit. Kept in memory only, and cleared on success, failure or cancel. */
    @Volatile private var pendingLoginName: String? = null

    val isLoggedIn: Boolean get() = sessionManager.isLoggedIn
    val authState: StateFlow<SessionManager.AuthState> get() = sessionManager.authState
    /**
     * This reads a snapshot of the current auth state and does not follow later changes.
     */
    val currentUsername: String? get() = sessionManager.authState.value.username
    val sessionCookie: String? get() = sessionManager.sessionCookie

    // ── Auth ──

    /**
     * Submit the password.
     *
     * Only a cookie-confirmed [LoginOutcome.Success] is saved locally.
     * [LoginOutcome.NeedsCode] leaves the caller to collect the verification code.
     */
    suspend fun login(username: String, password: String): LoginOutcome = withContext(Dispatchers.IO) {
        // A fresh attempt always starts by clearing any stale local account.
        pendingLoginName = null
        // Clearing first means a failed attempt can never leave the previous account's session in
        // place.
        sessionManager.clear()
        val outcome: LoginOutcome = try {
            classify(apiService.login(username, password))
        } catch (e: Throwable) {
            Log.e("ChatRepository", "login failed with exception", e)
            // Any thrown error, not only I/O, becomes a Failed outcome, and `settle` then clears
            // the session.
            LoginOutcome.Failed("网络连接失败，请检查网络后重试")
        }
        settle(outcome, username)
    }

    /**
     * Submit the verification code the user received. Only the digits of [code] are sent.
     */
    suspend fun submitLoginCode(code: String): LoginOutcome = withContext(Dispatchers.IO) {
        // With no pending name, this fails without touching the session, because there is no
        // half-finished login to settle.
        val name = pendingLoginName ?: return@withContext LoginOutcome.Failed("验证已超时，请重新输入密码登录")
        val outcome: LoginOutcome = try {
            classify(apiService.loginCode(code.filter(Char::isDigit)))
        } catch (e: Throwable) {
            Log.e("ChatRepository", "login code failed with exception", e)
            // Keep the pending login so the user can try again.
            return@withContext LoginOutcome.NeedsCode("网络连接失败，请检查网络后重试")
        }
        settle(outcome, name)
    }

    /** Abandon a half-finished verification: forget the name and drop the temporary session. */
    fun cancelPendingLogin() {
        pendingLoginName = null
        sessionManager.clear()
    }

    /**
     * Map a raw `/login` response to a [LoginOutcome]. Reads the body only when the final path
     * is `/login`; [classifyLoginResponse] then decides the outcome.
     */
    private fun classify(resp: Response<ResponseBody>): LoginOutcome {
        val okHttp = resp.raw()
        val finalPath = okHttp.request.url.encodedPath
        // True only when the response was reached through a redirect. A successful login that hops
        // to another page is told apart from a page served directly.
        val redirected = okHttp.priorResponse?.isRedirect == true
        // Only a response that ends on `/login` is read, since that page carries the error or code
        // prompt that the classifier inspects. Any other final path leaves `html` null, so only
        // the status code, path and redirect flag decide the outcome. `trimEnd('/')` lets
        // `/login/` match too.
        val html = if (finalPath.trimEnd('/') == "/login") {
            (resp.body() ?: resp.errorBody())?.use { it.string() }
        } else {
            // The unread body and error body are both closed so the underlying connection is
            // released even though neither is consumed.
            resp.body()?.close()
            resp.errorBody()?.close()
            null
        }
        Log.d("ChatRepository", "login response code=${resp.code()} path=$finalPath redirected=$redirected")
        return classifyLoginResponse(resp.code(), finalPath, redirected, html)
    }

    /**
     * Persist or forget a login outcome. A [LoginOutcome.Success] is only trusted when the server
     * minted a session cookie; without one the local session is cleared and a failure returned.
     */
    private fun settle(outcome: LoginOutcome, name: String): LoginOutcome {
        when (outcome) {
            is LoginOutcome.Success -> {
                pendingLoginName = null
                // A Success without a session cookie is downgraded to Failed and the local session
                // is wiped, so `isLoggedIn` never reflects a login the server did not back with a
                // cookie.
                if (!hasSessionCookie(sessionManager.sessionCookie)) {
                    sessionManager.clear()
                    return LoginOutcome.Failed("登录失败：未收到会话信息，请重试")
                }
                sessionManager.username = name
            }
            is LoginOutcome.NeedsCode -> pendingLoginName = name
            is LoginOutcome.Failed -> {
                pendingLoginName = null
                sessionManager.clear()
            }
        }
        return outcome
    }

    suspend fun register(
        username: String,
        password: String,
        inviteCode: String?,
        email: String? = null,
        phone: String? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val resp = apiService.register(username, password, inviteCode, email, phone)
            val bodyStr = resp.body()?.string() ?: ""
            // Look for an error/alert element in the returned HTML; its text is the failure message.
            val errorPattern = Regex(
                "<(?:div|p|span)[^>]*class=\"[^\"]*(?:error|alert)[^\"]*\"[^>]*>([^<]+)</(?:div|p|span)>",
                RegexOption.IGNORE_CASE
            )
            // An error element in the page wins over the status code, so a 200 that shows an error
            // still fails.
            val error = errorPattern.find(bodyStr)
            if (error != null) {
                val msg = error.groupValues[1].trim()
                // If the element's text is only whitespace, a generic message is shown instead.
                return@withContext Result.failure(Exception(msg.ifEmpty { "注册失败，请检查填写内容" }))
            }
            // `isSuccessful` covers 200..299, so this check also accepts 300..303. For example, a
            // 302 after the form post counts as success. A non-2xx response has a null `body()`,
            // so only this status check applies to it.
            if (!resp.isSuccessful() && resp.code() !in 200..303) {
                return@withContext Result.failure(Exception("注册失败 (${resp.code()})"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("ChatRepository", "register failed", e)
            Result.failure(e)
        }
    }

    fun logout() {
        // The session is cleared before the socket disconnects.
        sessionManager.clear()
        socketManager.disconnect()
    }

    // ── Models ──

    suspend fun getModels(): Result<ModelListResponse> = apiCall {
        bodyOrThrow(apiService.getModels())
    }

    // ── History / conversations (errors surface as Result failures) ──

    suspend fun getHistory(): Result<List<ConversationSummary>> = apiCall {
        val history = bodyOrThrow(apiService.getHistory())
        // A guest response while logged in means the session has expired; report that
        // instead of showing an empty history.
        if (history.isGuest == true && sessionManager.isLoggedIn) {
            sessionManager.clear(expired = true)
            error("登录已过期，请重新登录后查看历史记录")
        }
        history.histories ?: emptyList()
    }

    companion object {
        /** Page size for the conversation-detail fetch. */
        private const val CONVERSATION_PAGE_SIZE = 50
    }

    suspend fun getConversation(id: Long): Result<ConversationDetail> = apiCall {
        // Ask the server for the first page of messages explicitly.
        bodyOrThrow(apiService.getConversation(id, limit = CONVERSATION_PAGE_SIZE, offset = 0))
            .conversation ?: error("conversation not found")
    }

    suspend fun saveConversation(
        id: Long?,
        messages: List<Message>,
        model: String,
        name: String? = null
    ): Result<SaveConversationResponse> = apiCall {
        bodyOrThrow(apiService.saveConversation(SaveConversationRequest(id, messages, model, name)))
    }

    suspend fun deleteConversation(id: Long): Result<Unit> = apiCall {
        bodyOrThrow(apiService.deleteConversation(id))
        // The response body is only checked to be present, then discarded.
        Unit
    }

    // ── Socket ──

    fun connectSocket(): Boolean = socketManager.connect()
    fun disconnectSocket() = socketManager.disconnect()

    fun setSocketListeners(
        chatResponse: (requestId: String, chunk: String) -> Unit,
        streamReset: (requestId: String) -> Unit,
        streamEnd: (requestId: String, fullResponse: String, cancelled: Boolean, billing: SettledBilling?, retryable: Boolean) -> Unit,
        error: (requestId: String, message: String) -> Unit
    ) = socketManager.setListeners(chatResponse, streamReset, streamEnd, error)

    fun setChatStatusListener(listener: (requestId: String, status: String) -> Unit) =
        socketManager.setChatStatusListener(listener)

    fun setImageBillingListener(listener: (requestId: String, billing: ImageBillingEvent) -> Unit) =
        socketManager.setImageBillingListener(listener)

    fun setConnectionLostListener(listener: (message: String) -> Unit) =
        socketManager.setConnectionLostListener(listener)

    /** Fires when a socket that had previously dropped reconnects. */
    fun setConnectionRestoredListener(listener: () -> Unit) =
        socketManager.setConnectionRestoredListener(listener)

    fun sendChatStream(request: ChatRequest) = socketManager.emitChatStream(request)

    fun cancelStream(requestId: String) = socketManager.emitCancelStream(requestId)

    // ── Modes / Multi-answer ──

    suspend fun getModes(): Result<ModesResponse> = apiCall {
            bodyOrThrow(apiService.getModes())
    }

    fun setMultiAnswerListeners(
        start: (requestId: String, answers: List<MultiAnswerItem>) -> Unit,
        chunk: (requestId: String, answerId: String, chunk: String) -> Unit,
        end: (requestId: String, answerId: String, fullResponse: String, error: Boolean) -> Unit,
        done: (requestId: String, fullResponse: String) -> Unit
    ) = socketManager.setMultiAnswerListeners(start, chunk, end, done)

    fun sendMultiAnswerStream(
        requestId: String,
        message: String,
        multiModes: List<String>,
        history: List<Message>,
        documents: List<String>? = null,
        referenceImages: List<String>? = null,
        attachments: List<AttachmentPayload>? = null
    ) = socketManager.emitMultiAnswerStream(requestId, message, multiModes, history, documents, referenceImages, attachments)

    // ── Preferences ──

    fun getLocalRagEnabled(): Boolean = sessionManager.ragEnabled
    fun setLocalRagEnabled(v: Boolean) { sessionManager.ragEnabled = v }
    fun getLocalSearchEnabled(): Boolean = sessionManager.searchEnabled
    fun setLocalSearchEnabled(v: Boolean) { sessionManager.searchEnabled = v }
    fun getLocalSearchEngine(): String = sessionManager.searchEngine
    fun setLocalSearchEngine(v: String) { sessionManager.searchEngine = v }
    fun getLocalSearchCount(): Int = sessionManager.searchResultsCount
    fun setLocalSearchCount(v: Int) { sessionManager.searchResultsCount = v }
    fun getLocalThemeMode(): Int = sessionManager.themeMode
    fun setLocalThemeMode(v: Int) { sessionManager.themeMode = v }

    suspend fun getRagStatus(): Result<RagStatusResponse> = apiCall {
        bodyOrThrow(apiService.getRagStatus())
    }

    suspend fun setRag(enabled: Boolean): Result<RagStatusResponse> = apiCall {
        bodyOrThrow(apiService.setRag(RagRequest(enabled)))
    }

    suspend fun setSearchSettings(
        enabled: Boolean,
        engine: String,
        resultsCount: Int
    ): Result<SearchSettingsResponse> = apiCall {
        bodyOrThrow(apiService.setSearchSettings(SearchSettingsRequest(enabled, engine, resultsCount)))
    }

    // ── Quota / pricing ──

    suspend fun getQuota(): Result<QuotaResponse> = apiCall {
        bodyOrThrow(apiService.getQuota())
    }

    suspend fun getImagePricing(): Result<ImagePricingResponse> = apiCall {
        bodyOrThrow(apiService.getImagePricing())
    }

    /** Acknowledge a generation. True on a 2xx whose `success` is true or whose body is absent;
     *  false on any failure. */
    suspend fun ackGeneration(generationId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val resp = apiService.ackGeneration(generationId)
            if (!resp.isSuccessful()) return@withContext false
            // An absent body on a 2xx counts as acknowledged; an explicit `success` of false does
            // not.
            resp.body()?.success ?: true
        } catch (e: Exception) {
            Log.w("ChatRepository", "ack generation failed: $generationId", e)
            false
        }
    }

    suspend fun redeemIncentive(code: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val resp = apiService.redeemIncentive(RedeemIncentiveRequest(code.trim()))
            val body = resp.body()
            if (resp.isSuccessful() && body?.success == true) {
                Result.success(body.message ?: "兑换成功")
            } else {
                // The parsed body is preferred over the error body. A blank or missing message
                // falls back to the status code, for example "兑换失败 (400)".
                val error = body ?: parseError(resp, RedeemIncentiveResponse::class.java)
                Result.failure(Exception(error?.message?.takeIf { it.isNotBlank() } ?: "兑换失败 (${resp.code()})"))
            }
        } catch (e: Exception) {
            Log.e("ChatRepository", "redeemIncentive failed", e)
            Result.failure(e)
        }
    }

    // Bind an invite code.
    suspend fun bindInvite(code: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val resp = apiService.bindInvite(BindInviteRequest(code.trim()))
            // The error body is parsed only when the success body is null, which Retrofit does for
            // non-2xx responses.
            val body = resp.body() ?: parseError(resp, BindInviteResponse::class.java)
            if (resp.isSuccessful() && body?.success == true) {
                Result.success(body.message ?: "绑定成功")
            } else {
                Result.failure(Exception(body?.message?.takeIf { it.isNotBlank() } ?: "绑定失败 (${resp.code()})"))
            }
        } catch (e: Exception) {
            Log.e("ChatRepository", "bindInvite failed", e)
            Result.failure(e)
        }
    }

    private fun <T> parseError(resp: Response<*>, type: Class<T>): T? = try {
        // A null or malformed error body yields null rather than throwing. The error body can be
        // read only once, so this consumes it.
        Gson().fromJson(resp.errorBody()?.string(), type)
    } catch (_: Throwable) {
        null
    }

    // ── File download ──

    suspend fun downloadFile(url: String): Response<ResponseBody> = withContext(Dispatchers.IO) {
        apiService.downloadFile(url)
    }

    // ── Conversation cache ──

    fun cacheMessages(conversationId: Long?, messages: List<Message>) {
        conversationCache.saveMessages(conversationId, messages)
    }

    fun getCachedMessages(conversationId: Long?): List<Message>? {
        return conversationCache.getMessages(conversationId)
    }

    fun cacheDraft(conversationId: Long?, draft: String) {
        conversationCache.saveDraft(conversationId, draft)
    }

    fun getCachedDraft(conversationId: Long?): String? {
        return conversationCache.getDraft(conversationId)
    }

    fun clearCache(conversationId: Long?) {
        conversationCache.clear(conversationId)
    }

    // ── Helpers ──

    /**
     * Resolved traits of an attachment [Uri], gathered once so every pre-flight check uses the
     * same facts without re-querying the content resolver.
     */
    data class UriMeta(
        val name: String,
        val size: Long,
        val mimeType: String,
        val isImage: Boolean
    )

    /**
     * Resolve the display name, size and MIME type of an attachment exactly once. Falls back to
     * a timestamped name and a size of 0 when the provider does not report them.
     */
    fun analyzeUri(uri: Uri): UriMeta {
        val cr = appContext.contentResolver
        /**
         * This timestamped name stays when the provider has no display name or the query fails.
         */
        var name = "file_${System.currentTimeMillis()}"
        var size = 0L
        val mime = cr.getType(uri)
        try {
            val cursor = cr.query(uri, null, null, null, null)
            cursor?.use {
                val nameIdx = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                val sizeIdx = it.getColumnIndex(android.provider.OpenableColumns.SIZE)
                if (it.moveToFirst()) {
                    if (nameIdx >= 0) name = it.getString(nameIdx) ?: name
                    if (sizeIdx >= 0) size = it.getLong(sizeIdx)
                }
            }
        } catch (_: Exception) {}
        /**
         * A null MIME type is passed on as "" rather than null.
         */
        val isImage = isImageUpload(name, mime ?: "")
        return UriMeta(name, size, mime ?: "", isImage)
    }

    /**
     * The leaf name the upload multipart part is given, decided by [uploadFileNameFor].
     */
    private fun uploadFileName(meta: UriMeta): String =
        uploadFileNameFor(meta.name, meta.mimeType, meta.isImage)

    /**
     * Upload a file, reporting progress through [onProgress].
     *
     * Failures are returned as a [Result]. HTTP errors carry the server's own `message`
     * when present.
     */
    suspend fun uploadFile(uri: Uri, onProgress: (Int) -> Unit): Result<UploadResponse> = withContext(Dispatchers.IO) {
        try {
            val cr = appContext.contentResolver
            val meta = analyzeUri(uri)
            // Validate name, type and size before anything is read into memory.
            uploadValidationError(meta.name, meta.mimeType, meta.size)?.let { err ->
                return@withContext Result.failure(IllegalArgumentException(err))
            }
            // Read fully; progress is reported while the body is written.
            val bytes = cr.openInputStream(uri)?.use { readUploadBytes(it) }
                ?: return@withContext Result.failure(Exception("无法读取文件"))

            val contentType = meta.mimeType.ifBlank { "*/*" }
            val mime = try {
                contentType.toMediaType()
            } catch (_: Throwable) {
                "*/*".toMediaType()
            }
            val body = ProgressRequestBody(bytes, mime) { onProgress(it) }
            val part = MultipartBody.Part.createFormData("file", uploadFileName(meta), body)
            val resp = apiService.uploadFile(part)
            val data = resp.body()
            if (resp.isSuccessful() && data?.success == true) {
                Result.success(data)
            } else {
                val serverMessage = data?.message
                    ?: resp.errorBody()?.let {
                        try {
                            Gson().fromJson(it.string(), SimpleResponse::class.java)?.message
                        } catch (_: Throwable) {
                            null
                        }
                    }
                // If neither source gives a non-blank message, the text carries the code, for
                // example "上传失败 (413)".
                Result.failure(Exception(serverMessage?.takeIf { it.isNotBlank() } ?: "上传失败 (${resp.code()})"))
            }
        } catch (e: Exception) {
            Log.e("ChatRepository", "upload failed", e)
            Result.failure(e)
        }
    }

    /** Extract the session cookie value from HTTP set-cookie headers. */
    private fun extractSessionCookie(cookies: List<String>): String? {
        return cookies.mapNotNull { header ->
            header.split(";").map { it.trim() }.firstOrNull { it.startsWith("session=") }
        }.firstOrNull()
    }

    /** Run a network call, converting exceptions into a failed Result. */
    private suspend fun <T> apiCall(block: suspend () -> T): Result<T> =
        withContext(Dispatchers.IO) { runCatching { block() } }

    /**
     * Unwrap a Retrofit [Response] body with full status-code semantics: an HTTP 200 whose body
     * is empty still fails instead of being read as an empty success. 401 drops the expired
     * session, and 403/404/5xx map to a human message the [apiCall] Result carries to the UI.
     */
    private fun <T> bodyOrThrow(resp: Response<T>): T {
        if (!resp.isSuccessful) {
            val message = when (resp.code()) {
                401 -> {
                    // Any 401 from a wrapped call ends the local session and marks it expired
                    // before the failure reaches the caller.
                    sessionManager.clear(expired = true)
                    "登录已过期，请重新登录"
                }
                403 -> "没有权限访问该内容"
                404 -> "内容不存在或已被删除"
                in 500..599 -> "服务器繁忙，请稍后重试"
                else -> "请求失败 (${resp.code()})"
            }
            throw IllegalStateException(message)
        }
        // A 2xx with no body still throws, so callers never see a null `T`.
        return resp.body() ?: throw IllegalStateException("empty body")
    }

    /** Write a request body in chunks while reporting percentage progress. */
    private class ProgressRequestBody(
        private val bytes: ByteArray,
        private val mediaType: MediaType?,
        private val onProgress: (Int) -> Unit
    ) : RequestBody() {
        override fun contentType() = mediaType
        override fun contentLength() = bytes.size.toLong()
        /**
         * Progress restarts from zero on every call, because `written` is local.
         */
        override fun writeTo(sink: BufferedSink) {
            val total = bytes.size.toLong()
            var written = 0L
            val chunk = 8192
            while (written < total) {
                // Each write is at most 8192 bytes, and the last chunk takes whatever remains.
                val toWrite = minOf(chunk.toLong(), total - written).toInt()
                sink.write(bytes, written.toInt(), toWrite)
                written += toWrite
                // Progress is a truncated percentage. For 20000 bytes the reports are 40, 81 and
                // 100. An empty body never enters the loop, so no progress is reported at all.
                if (total > 0) onProgress(((written * 100) / total).toInt())
            }
        }
    }
}
