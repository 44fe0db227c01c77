package com.privodor.chatnative.data

import org.json.JSONArray
import org.json.JSONObject

/** Returns the backend `text` trimmed; null if `text` is absent, null or blank. */
internal fun parseChatStatusText(obj: JSONObject?): String? {
    if (obj == null) return null
    val raw = if (obj.has("text") && !obj.isNull("text")) {
        obj.optString("text")
    } else {
        return null
    }
    return raw.trim().ifEmpty { null }
}

internal fun buildChatStreamJson(request: ChatRequest): JSONObject =
    JSONObject().apply {
        put("request_id", request.requestId)
        put("model", request.model)
        put("mode", request.mode ?: JSONObject.NULL)
        put("project_id", request.projectId ?: JSONObject.NULL)
        put("message", request.message)
        put("history", request.history.toJsonArray())
        put(
            "options",
            JSONObject().apply {
                put("system", request.options.system ?: JSONObject.NULL)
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
        put("content", if (role == "assistant") stripThinking(content) else content ?: "")
        intent?.let { put("intent", it) }
        image?.let { put("image", it) }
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
