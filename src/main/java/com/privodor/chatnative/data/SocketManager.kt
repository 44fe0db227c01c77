/*
 * Keeps one Socket.IO connection to the backend, authenticated with the stored session cookie, and
 * turns incoming server events into Kotlin callbacks. Callers register listeners through the
 * setters, call connect(), and then emit requests. Each handler reads its listener field when an
 * event arrives, so a listener set or replaced after connecting is still used. A single-answer
 * stream arrives as chat_response chunks, an optional stream_reset, then stream_end. A
 * multi-answer stream arrives as multi_answer_start, then per-answer chunk and end events, then
 * multi_answer_done. The top-level helpers build the outgoing JSON payloads, including the chat
 * history.
 */
package com.privodor.chatnative.data

import android.util.Log
import com.privodor.chatnative.BuildConfig
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException
import org.json.JSONArray
import org.json.JSONObject

class SocketManager(private val sessionManager: SessionManager) {

    /**
     * Null until connect() builds a socket, and reset to null by disconnect(). Outside code can
     * read it but cannot assign it.
     */
    var socket: Socket? = null
        private set

    /**
     * In every callback below, the first String is the event's request_id, or "" when the server
     * omits it.
     */
    private var onChatResponse: ((String, String) -> Unit)? = null
    private var onStreamReset: ((String) -> Unit)? = null
    /**
     * The arguments are, in order: request id, full response, cancelled flag, settled billing, and
     * the retryable flag from parseStreamRetryable.
     */
    private var onStreamEnd: ((String, String, Boolean, SettledBilling?, Boolean) -> Unit)? = null
    private var onChatStatus: ((String, String) -> Unit)? = null
    private var onImageBilling: ((String, ImageBillingEvent) -> Unit)? = null
    private var onError: ((String, String) -> Unit)? = null
    private var onConnectionLost: ((String) -> Unit)? = null
    private var onConnectionRestored: (() -> Unit)? = null

    /**
     * Multi-answer callbacks: start gets the answer list, chunk gets (request id, answer_id,
     * chunk), and end gets (request id, answer_id, full response, error flag).
     */
    private var onMultiStart: ((String, List<MultiAnswerItem>) -> Unit)? = null
    private var onMultiChunk: ((String, String, String) -> Unit)? = null
    private var onMultiEnd: ((String, String, String, Boolean) -> Unit)? = null
    private var onMultiDone: ((String, String) -> Unit)? = null

    /**
     * Replaces all four core listeners together. The other listeners have their own setters. A
     * listener that was never set stays null, and its events are dropped.
     */
    fun setListeners(
        chatResponse: (String, String) -> Unit,
        streamReset: (String) -> Unit,
        streamEnd: (String, String, Boolean, SettledBilling?, Boolean) -> Unit,
        error: (String, String) -> Unit,
    ) {
        this.onChatResponse = chatResponse
        this.onStreamReset = streamReset
        this.onStreamEnd = streamEnd
        this.onError = error
    }

    fun setChatStatusListener(listener: (String, String) -> Unit) {
        onChatStatus = listener
    }

    fun setImageBillingListener(listener: (String, ImageBillingEvent) -> Unit) {
        onImageBilling = listener
    }

    fun setConnectionLostListener(listener: (String) -> Unit) {
        onConnectionLost = listener
    }

    fun setConnectionRestoredListener(listener: () -> Unit) {
        onConnectionRestored = listener
    }

    fun setMultiAnswerListeners(
        start: (String, List<MultiAnswerItem>) -> Unit,
        chunk: (String, String, String) -> Unit,
        end: (String, String, String, Boolean) -> Unit,
        done: (String, String) -> Unit,
    ) {
        onMultiStart = start
        onMultiChunk = chunk
        onMultiEnd = end
        onMultiDone = done
    }

    fun connect(): Boolean {
        // An already connected socket is reused, so calling connect() again does not open a second
        // connection.
        if (socket?.connected() == true) return true
        // Tears down any stale or half-open socket and its handlers before a new one is built.
        disconnect()

        // Without a session cookie no socket is created, and the method returns false.
        val cookie = sessionManager.sessionCookie ?: return false

        return try {
            val opts = IO.Options().apply {
                extraHeaders = mapOf("Cookie" to listOf(cookie))
                transports = arrayOf("websocket", "polling")
                // forceNew gives this socket its own connection instead of sharing one with an
                // earlier socket. Reconnection retries up to 15 times starting 1000 ms apart, and
                // each attempt waits up to 25 000 ms.
                forceNew = true
                reconnection = true
                reconnectionAttempts = 15
                reconnectionDelay = 1000
                timeout = 25_000
            }
            socket = IO.socket(BuildConfig.BASE_URL, opts).apply {
                on("chat_response") { args ->
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    val reqId = data.optString("request_id", "")
                    val chunk = data.optString("chunk", "")
                    onChatResponse?.invoke(reqId, chunk)
                }
                on("stream_reset") { args ->
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    onStreamReset?.invoke(data.optString("request_id", ""))
                }
                on("stream_end") { args ->
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    onStreamEnd?.invoke(
                        data.optString("request_id", ""),
                        data.optString("full_response", ""),
                        data.optBoolean("cancelled", false),
                        runCatching { parseSettledBilling(data) }.getOrNull(),
                        parseStreamRetryable(data),
                    )
                }
                on("chat_status") { args ->
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    // A status whose text is missing, null or blank is never delivered.
                    val text = parseChatStatusText(data) ?: return@on
                    onChatStatus?.invoke(data.optString("request_id", ""), text)
                }
                on("image_billing") { args ->
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    val ev = runCatching { parseImageBilling(data) }.getOrNull() ?: return@on
                    onImageBilling?.invoke(data.optString("request_id", ""), ev)
                }
                on("error") { args ->
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    onError?.invoke(
                        data.optString("request_id", ""),
                        data.optString("message", ""),
                    )
                }
                on("multi_answer_start") { args ->
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    // Without an answers array the start event is dropped. Entries that are not
                    // objects are skipped, so two valid entries among three give a list of two.
                    val arr = data.optJSONArray("answers") ?: return@on
                    val list = mutableListOf<MultiAnswerItem>()
                    for (i in 0 until arr.length()) {
                        val a = arr.optJSONObject(i) ?: continue
                        list.add(
                            MultiAnswerItem(
                                a.optString("answer_id", ""),
                                a.optString("label", ""),
                                a.optString("model", ""),
                            )
                        )
                    }
                    onMultiStart?.invoke(data.optString("request_id", ""), list)
                }
                on("multi_answer_chunk") { args ->
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    onMultiChunk?.invoke(
                        data.optString("request_id", ""),
                        data.optString("answer_id", ""),
                        data.optString("chunk", ""),
                    )
                }
                on("multi_answer_end") { args ->
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    onMultiEnd?.invoke(
                        data.optString("request_id", ""),
                        data.optString("answer_id", ""),
                        data.optString("full_response", ""),
                        data.optBoolean("error", false),
                    )
                }
                on("multi_answer_done") { args ->
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    onMultiDone?.invoke(
                        data.optString("request_id", ""),
                        data.optString("full_response", ""),
                    )
                }
                // Fires on a failed initial connect and on each failed reconnect attempt. Each
                // time, listeners get a message that includes the error text.
                on(Socket.EVENT_CONNECT_ERROR) { args ->
                    val msg = args.getOrNull(0)?.toString() ?: "连接失败"
                    Log.e(TAG, "connect_error: $msg")
                    onConnectionLost?.invoke("连接实时服务器失败: $msg")
                }
                // Also fires during automatic reconnection. A later EVENT_CONNECT then calls
                // onConnectionRestored.
                on(Socket.EVENT_DISCONNECT) {
                    Log.w(TAG, "Socket disconnected")
                    onConnectionLost?.invoke("实时连接已断开")
                }
                on(Socket.EVENT_CONNECT) {
                    Log.i(TAG, "Socket (re)connected")
                    onConnectionRestored?.invoke()
                }
                // Starts the connection without waiting for it. The result comes later through the
                // connect, connect_error or disconnect handlers.
                connect()
            }
            // True means a socket was created and a connect was started, not that the connection
            // succeeded. Only a malformed BASE_URL gives false here.
            true
        } catch (e: URISyntaxException) {
            Log.e(TAG, "uri error", e)
            false
        }
    }

    fun disconnect() {
        // Handlers are removed before disconnecting, so an intentional disconnect does not reach
        // onConnectionLost through the EVENT_DISCONNECT handler.
        socket?.off()
        socket?.disconnect()
        socket = null
    }

    fun emitChatStream(request: ChatRequest) {
        // Does nothing while no socket exists, for example before connect() or after disconnect().
        socket?.emit("chat_stream", buildChatStreamJson(request))
    }

    fun emitCancelStream(requestId: String) {
        socket?.emit("cancel_stream", JSONObject().put("request_id", requestId))
    }

    fun emitMultiAnswerStream(
        requestId: String,
        message: String,
        multiModes: List<String>,
        history: List<Message>,
        documents: List<String>? = null,
        referenceImages: List<String>? = null,
        attachments: List<AttachmentPayload>? = null,
    ) {
        // Optional lists are added only when they are non-null, and an empty list is still sent as
        // an empty array. Attachments use the same field layout as buildChatStreamJson.
        val obj = JSONObject().apply {
            put("request_id", requestId)
            put("message", message)
            put("multi_modes", JSONArray().apply { multiModes.forEach { put(it) } })
            put("history", history.toJsonArray())
            documents?.let { put("documents", it.toJsonArray()) }
            referenceImages?.let { put("reference_images", it.toJsonArray()) }
            attachments?.let { list ->
                put("attachments", JSONArray().apply {
                    list.forEach { a ->
                        put(
                            JSONObject().apply {
                                put("type", a.type)
                                put("name", a.name)
                                put("path", a.path)
                                a.uploadId?.let { put("upload_id", it) }
                                a.fileType?.let { put("file_type", it) }
                            },
                        )
                    }
                })
            }
        }
        socket?.emit("multi_answer_stream", obj)
    }

    companion object {
        private const val TAG = "SocketManager"
    }
}

/** Returns the backend `text` trimmed; null if `text` is absent, null or blank. */
internal fun parseChatStatusText(obj: JSONObject?): String? {
    if (obj == null) return null
    // The null check is needed because org.json's optString turns an explicit JSON null into the
    // string "null". For example, {"text":"  Searching  "} gives "Searching", and {"text":"   "}
    // gives null.
    val raw = if (obj.has("text") && !obj.isNull("text")) {
        obj.optString("text")
    } else {
        return null
    }
    return raw.trim().ifEmpty { null }
}

/**
 * Serializes a ChatRequest into the chat_stream payload.
 */
internal fun buildChatStreamJson(request: ChatRequest): JSONObject =
    JSONObject().apply {
        put("request_id", request.requestId)
        put("model", request.model)
        // mode, project_id, system and intent are always sent, as JSON null when unset.
        // image_engine, image, reference_images, documents and attachments are left out entirely
        // when null.
        put("mode", request.mode ?: JSONObject.NULL)
        put("project_id", request.projectId ?: JSONObject.NULL)
        put("message", request.message)
        put("history", request.history.toJsonArray())
        put(
            "options",
            JSONObject().apply {
                put("system", request.options.system ?: JSONObject.NULL)
                // A null temperature is sent as 0.7, so the server always receives a number.
                put("temperature", request.options.temperature ?: 0.7)
            },
        )
        put("intent", request.intent ?: JSONObject.NULL)
        request.imageEngine?.let { put("image_engine", it) }
        request.image?.let { put("image", it) }
        request.referenceImages?.let { put("reference_images", it.toJsonArray()) }
        request.documents?.let { put("documents", it.toJsonArray()) }
        request.attachments?.let { items ->
            put(
                "attachments",
                JSONArray().apply {
                    items.forEach { a ->
                        put(
                            JSONObject().apply {
                                put("type", a.type)
                                put("name", a.name)
                                put("path", a.path)
                                a.uploadId?.let { put("upload_id", it) }
                                a.fileType?.let { put("file_type", it) }
                            },
                        )
                    }
                },
            )
        }
    }

/**
 * Strings and other values are added as they are. Message entries are first turned into objects
 * with toJson, so history is sent as an array of role/content objects.
 */
private fun List<*>.toJsonArray(): JSONArray =
    JSONArray().apply {
        forEach {
            when (it) {
                is String -> put(it)
                is Message -> put(it.toJson())
                else -> put(it)
            }
        }
    }

/** 回传后端的历史消息：assistant 消息去掉 <think> 思考块。 */
private fun Message.toJson(): JSONObject =
    JSONObject().apply {
        put("role", role)
        // For non-assistant roles a null content becomes "". Assistant content always goes through
        // stripThinking.
        put("content", if (role == "assistant") stripThinking(content) else content ?: "")
        intent?.let { put("intent", it) }
        image?.let { put("image", it) }
        // The file value is parsed as a JSON object string, so a value that is not valid JSON
        // makes the JSONObject constructor throw here.
        file?.let { put("file", JSONObject(it)) }
        attachments?.let { items ->
            put(
                "attachments",
                JSONArray().apply {
                    items.forEach { a ->
                        put(
                            JSONObject().apply {
                                put("type", a.type)
                                put("name", a.name)
                                put("path", a.path)
                                a.uploadId?.let { put("upload_id", it) }
                                a.fileType?.let { put("file_type", it) }
                            },
                        )
                    }
                },
            )
        }
    }
