package com.jallador.core

import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

// Suspending request functions for asset frames and uploads. Each one builds a path, sends it
// through the transport, and decodes the reply with the shared Json instance.
public class GeneratedClient(
    private val transport: APITransport,
    private val json: Json,
) {
    public suspend fun delete_assets_id_frames(id: String, body: SendRequest): MutationResult {
        // URLEncoder escapes "/" as %2F, so an id always stays a single path segment and cannot
        // reach another route.
        val path = "assets/${URLEncoder.encode(id, "UTF-8")}/frames"
        // jsonObject throws if the body does not encode to a JSON object, which is the form
        // transport.send takes.
        val encoded = json.encodeToJsonElement(SendRequest.serializer(), body).jsonObject
        // This DELETE carries a request body, unlike delete_uploads_id, which sends null.
        val result = transport.send(path, "DELETE", encoded)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }
    public suspend fun patch_assets_id_frames(id: String, body: SendRequest): MutationResult {
        val path = "assets/${URLEncoder.encode(id, "UTF-8")}/frames"
        val encoded = json.encodeToJsonElement(SendRequest.serializer(), body).jsonObject
        val result = transport.send(path, "PATCH", encoded)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }
    public suspend fun post_uploads(body: UploadRequest): UploadGrant {
        val path = "uploads"
        val encoded = json.encodeToJsonElement(UploadRequest.serializer(), body).jsonObject
        val result = transport.send(path, "POST", encoded)
        return json.decodeFromJsonElement(UploadGrant.serializer(), result)
    }
    public suspend fun get_uploads(): List<Upload> {
        val path = "uploads"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(ListSerializer(Upload.serializer()), result)
    }
    public suspend fun get_uploads_page(cursor: String? = null): UploadPage {
        val path = "uploads/page"
        var queryPath = path
        // A null cursor drops out here, so the first page is requested with no query string.
        val queryItems = listOf(
            cursor?.let { "cursor=" + URLEncoder.encode(it, "UTF-8") },
        ).filterNotNull()
        val query = queryItems.joinToString("&")
        // For example, cursor "a b" gives "uploads/page?cursor=a+b", because URLEncoder turns a
        // space into "+"; with no cursor the path stays "uploads/page".
        if (query.isNotEmpty()) queryPath = "${queryPath}?${query}"
        val result = transport.send(queryPath, "GET", null)
        return json.decodeFromJsonElement(UploadPage.serializer(), result)
    }
    public suspend fun get_uploads_id(id: String): UploadGrant {
        val path = "uploads/${URLEncoder.encode(id, "UTF-8")}"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(UploadGrant.serializer(), result)
    }
    public suspend fun delete_uploads_id(id: String): MutationResult {
        val path = "uploads/${URLEncoder.encode(id, "UTF-8")}"
        val result = transport.send(path, "DELETE", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }
    public suspend fun post_uploads_id_complete(id: String): Upload {
        val path = "uploads/${URLEncoder.encode(id, "UTF-8")}/complete"
        val result = transport.send(path, "POST", null)
        return json.decodeFromJsonElement(Upload.serializer(), result)
    }
    public suspend fun post_uploads_id_retry(id: String): MutationResult {
        val path = "uploads/${URLEncoder.encode(id, "UTF-8")}/retry"
        val result = transport.send(path, "POST", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }
}
