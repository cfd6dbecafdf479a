package com.jallador.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

// Request methods for export, admin notification, upload cancellation and album ordering
// endpoints, each of which sends a request through the transport and decodes the reply.
class GeneratedClient(
    private val transport: APITransport,
    private val json: Json,
) {

    /** Create a user data export request. */
    suspend fun post_me_exports(
        body: ExportRequest,
    ): AccountExport {
        // The encoded body must be a JSON object; .jsonObject throws IllegalArgumentException if
        // the serializer produces any other kind of element.
        val res = transport.send(
            path = "me/exports",
            method = "POST",
            body = json.encodeToJsonElement(ExportRequest.serializer(), body).jsonObject,
        )
        // Decoding throws a SerializationException if the reply lacks required AccountExport
        // fields, so callers get a failure rather than a partial object.
        return json.decodeFromJsonElement(AccountExport.serializer(), res)
    }

    /** Get an export request. */
    suspend fun get_me_exports_id(
        id: String,
    ): AccountExport {
        // The id is form-encoded, so "/" becomes "%2F" and a space becomes "+". For example, "a
        // b/c" is sent as "a+b%2Fc" and stays one path segment.
        val res = transport.send(
            path = "me/exports/" + java.net.URLEncoder.encode(id, "UTF-8"),
            method = "GET",
            body = null,
        )
        return json.decodeFromJsonElement(AccountExport.serializer(), res)
    }

    /** Delete an export request. */
    suspend fun delete_me_exports_id(
        id: String,
    ): AccountExport {
        // The delete reply is decoded as an AccountExport, not a MutationResult, so it must carry
        // the export's fields.
        val res = transport.send(
            path = "me/exports/" + java.net.URLEncoder.encode(id, "UTF-8"),
            method = "DELETE",
            body = null,
        )
        return json.decodeFromJsonElement(AccountExport.serializer(), res)
    }

    /** Retry an export request. */
    suspend fun post_me_exports_id_retry(
        id: String,
    ): MutationResult {
        val res = transport.send(
            path = "me/exports/" + java.net.URLEncoder.encode(id, "UTF-8") + "/retry",
            method = "POST",
            body = null,
        )
        return json.decodeFromJsonElement(MutationResult.serializer(), res)
    }

    /** Get the download URL of an export. */
    suspend fun get_me_exports_id_download(
        id: String,
    ): MediaURL {
        val res = transport.send(
            path = "me/exports/" + java.net.URLEncoder.encode(id, "UTF-8") + "/download",
            method = "GET",
            body = null,
        )
        return json.decodeFromJsonElement(MediaURL.serializer(), res)
    }

    /** List admin notifications. */
    suspend fun get_admin_notifications(
        filter: String? = null,
        cursor: String? = null,
    ): NotificationPage {
        var path = "admin/notifications"
        // Null parameters are dropped before joining, so filter="new" with no cursor gives
        // "admin/notifications?filter=new".
        val query = listOf(
            filter?.let { "filter=" + java.net.URLEncoder.encode(it, "UTF-8") },
            cursor?.let { "cursor=" + java.net.URLEncoder.encode(it, "UTF-8") },
        ).filterNotNull().joinToString("&")
        // With both parameters null, the path is sent without a bare "?".
        if (query.isNotEmpty()) path += "?" + query
        val res = transport.send(
            path = path,
            method = "GET",
            body = null,
        )
        return json.decodeFromJsonElement(NotificationPage.serializer(), res)
    }

    /** Review a notification. */
    suspend fun post_admin_notifications_id_review(
        id: String,
        body: NotificationReviewRequest,
    ): NotificationReviewResult {
        val res = transport.send(
            path = "admin/notifications/" + java.net.URLEncoder.encode(id, "UTF-8") + "/review",
            method = "POST",
            body = json.encodeToJsonElement(NotificationReviewRequest.serializer(), body).jsonObject,
        )
        return json.decodeFromJsonElement(NotificationReviewResult.serializer(), res)
    }

    /** Request cancellation of upload work. */
    suspend fun post_uploads_cancel_request(
        body: CancelUploadRequest,
    ): UploadCancellation {
        val res = transport.send(
            path = "uploads/cancel-request",
            method = "POST",
            body = json.encodeToJsonElement(CancelUploadRequest.serializer(), body).jsonObject,
        )
        return json.decodeFromJsonElement(UploadCancellation.serializer(), res)
    }

    /** Update album order. */
    suspend fun put_albums_id_order(
        id: String,
        body: AlbumOrderRequest,
    ): MutationResult {
        val res = transport.send(
            path = "albums/" + java.net.URLEncoder.encode(id, "UTF-8") + "/order",
            method = "PUT",
            body = json.encodeToJsonElement(AlbumOrderRequest.serializer(), body).jsonObject,
        )
        return json.decodeFromJsonElement(MutationResult.serializer(), res)
    }

}
