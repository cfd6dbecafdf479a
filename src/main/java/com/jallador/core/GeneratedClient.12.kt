package com.jallador.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Wraps each endpoint as one suspend call that builds a relative path, sends it through transport
 * and decodes the returned JSON element into the expected type.
 */
class GeneratedClient(
    private val transport: APITransport,
    private val json: Json,
) {
    suspend fun get_spaces_spaceId_originals(spaceId: String, cursor: String?): StoredOriginalPage {
        // Each path value is encoded on its own, so a "/" inside an id becomes "%2F" and cannot
        // add a path segment; e.g. spaceId "a/b" gives "spaces/a%2Fb/originals".
        var path = "spaces/${java.net.URLEncoder.encode(spaceId, "UTF-8")}/originals"
        val query = listOf(
            cursor?.let { "cursor=${java.net.URLEncoder.encode(it, "UTF-8")}" }
        ).filterNotNull().joinToString("&")
        // A null cursor leaves the query empty, so no bare "?" is appended.
        if (query.isNotEmpty()) path += "?$query"
        val result = transport.send(path, "GET", null)
        // Decoding throws a SerializationException when required fields are missing or have the
        // wrong type.
        return json.decodeFromJsonElement(StoredOriginalPage.serializer(), result)
    }

    suspend fun patch_spaces_spaceId_originals_source_id(
        spaceId: String,
        source: String,
        id: String,
        body: StoredOriginalKeep,
    ): MutationResult {
        val path = "spaces/${java.net.URLEncoder.encode(spaceId, "UTF-8")}/originals/${java.net.URLEncoder.encode(source, "UTF-8")}/${java.net.URLEncoder.encode(id, "UTF-8")}"
        val resultBodyElement = json.encodeToJsonElement(StoredOriginalKeep.serializer(), body)
        // jsonObject throws IllegalArgumentException unless the body encodes to a JSON object, so
        // only an object is ever sent.
        val resultBody = resultBodyElement.jsonObject
        val result = transport.send(path, "PATCH", resultBody)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }

    suspend fun delete_spaces_spaceId_originals_source_id(spaceId: String, source: String, id: String): MutationResult {
        val path = "spaces/${java.net.URLEncoder.encode(spaceId, "UTF-8")}/originals/${java.net.URLEncoder.encode(source, "UTF-8")}/${java.net.URLEncoder.encode(id, "UTF-8")}"
        val result = transport.send(path, "DELETE", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }

    suspend fun post_spaces_spaceId_originals_source_id_retry(spaceId: String, source: String, id: String): MutationResult {
        val path = "spaces/${java.net.URLEncoder.encode(spaceId, "UTF-8")}/originals/${java.net.URLEncoder.encode(source, "UTF-8")}/${java.net.URLEncoder.encode(id, "UTF-8")}/retry"
        val result = transport.send(path, "POST", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }

    suspend fun get_spaces_spaceId_originals_source_id_original_url(spaceId: String, source: String, id: String): MediaURL {
        val path = "spaces/${java.net.URLEncoder.encode(spaceId, "UTF-8")}/originals/${java.net.URLEncoder.encode(source, "UTF-8")}/${java.net.URLEncoder.encode(id, "UTF-8")}/original-url"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(MediaURL.serializer(), result)
    }

    /**
     * Null arguments are left out of the query; e.g. filter "x" and cursor "c" with no spaceId
     * give "admin/upload-resources?filter=x&cursor=c".
     */
    suspend fun get_admin_upload_resources(filter: String? = null, spaceId: String? = null, cursor: String? = null): AdminUploadResourcePage {
        var path = "admin/upload-resources"
        val query = listOf(
            filter?.let { "filter=${java.net.URLEncoder.encode(it, "UTF-8")}" },
            spaceId?.let { "spaceId=${java.net.URLEncoder.encode(it, "UTF-8")}" },
            cursor?.let { "cursor=${java.net.URLEncoder.encode(it, "UTF-8")}" }
        ).filterNotNull().joinToString("&")
        if (query.isNotEmpty()) path += "?$query"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(AdminUploadResourcePage.serializer(), result)
    }

    suspend fun post_admin_upload_resources_id_review(id: String, body: UploadResourceReview): UploadResourceReviewResult {
        val path = "admin/upload-resources/${java.net.URLEncoder.encode(id, "UTF-8")}/review"
        val resultBodyElement = json.encodeToJsonElement(UploadResourceReview.serializer(), body)
        val resultBody = resultBodyElement.jsonObject
        val result = transport.send(path, "POST", resultBody)
        return json.decodeFromJsonElement(UploadResourceReviewResult.serializer(), result)
    }

    suspend fun get_spaces_spaceId_originals_source_id_download(spaceId: String, source: String, id: String): StoredOriginalDownload {
        val path = "spaces/${java.net.URLEncoder.encode(spaceId, "UTF-8")}/originals/${java.net.URLEncoder.encode(source, "UTF-8")}/${java.net.URLEncoder.encode(id, "UTF-8")}/download"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(StoredOriginalDownload.serializer(), result)
    }

}
