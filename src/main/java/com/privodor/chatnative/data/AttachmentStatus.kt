/*
 * Lists three attachment states: still uploading, finished, or failed.
 */
package com.privodor.chatnative.data

enum class AttachmentStatus {
    Uploading, Done, Failed
}
