package com.jallador.core

import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

// Suspending calls that read, change and delete assets and their submissions
// through the transport.
public class GeneratedClient(
    private val transport: APITransport,
    private val json: Json,
) {

    /**
     * Lists the asset submissions.
     *
     * GET assets/submissions
     *
     * Returns: the submitted assets
     */
    public suspend fun get_assets_submissions(): List<Asset> {
        val __path = "assets/submissions"
        val __element = transport.send(__path, "GET", null)
        // If the response is not a JSON array of assets, decoding throws SerializationException
        // rather than returning a partial list.
        return json.decodeFromJsonElement(ListSerializer(Asset.serializer()), __element)
    }

    /**
     * Lists the asset submissions one page at a time.
     *
     * GET assets/submissions/page
     *
     * Query params:
     * - cursor: Cursor of the page to fetch. Omit to start at the beginning.
     *
     * Returns: one page of submissions
     */
    public suspend fun get_assets_submissions_page(cursor: String? = null): AssetPage {
        var __path = "assets/submissions/page"
        val __query = mutableListOf<String>()
            .apply {
                // A null cursor adds no parameter, but an empty string is still sent as "cursor=".
                // A cursor of "x y" becomes "cursor=x+y".
                cursor?.let { add("cursor=" + URLEncoder.encode(it, "UTF-8")) }
            }
            .filterNotNull()
            .joinToString("&")
        // The "?" is added only when at least one parameter was given, so the first page goes to
        // the bare path.
        if (__query.isNotEmpty()) __path = "$__path?$__query"
        val __element = transport.send(__path, "GET", null)
        return json.decodeFromJsonElement(AssetPage.serializer(), __element)
    }

    /**
     * Gets an asset.
     *
     * GET assets/{id}
     *
     * Returns: the asset
     */
    public suspend fun get_assets_id(id: String): Asset {
        // URLEncoder uses form encoding, so "/" becomes %2F and the id stays one path segment. For
        // example, "a/b c" is sent as "assets/a%2Fb+c".
        val __path = "assets/" + URLEncoder.encode(id, "UTF-8")
        val __element = transport.send(__path, "GET", null)
        return json.decodeFromJsonElement(Asset.serializer(), __element)
    }

    /**
     * Updates an asset.
     *
     * PATCH assets/{id}
     *
     * Returns: the result of the update
     */
    public suspend fun patch_assets_id(id: String, body: AssetPatch): MutationResult {
        val __path = "assets/" + URLEncoder.encode(id, "UTF-8")
        // The body must serialize to a JSON object. Any other JSON shape makes jsonObject throw
        // IllegalArgumentException before anything is sent.
        val __body = json.encodeToJsonElement(AssetPatch.serializer(), body).jsonObject
        val __element = transport.send(__path, "PATCH", __body)
        return json.decodeFromJsonElement(MutationResult.serializer(), __element)
    }

    /**
     * Deletes an asset.
     *
     * DELETE assets/{id}
     *
     * Query params:
     * - purge: Sent as the `purge` query parameter when given.
     *
     * Returns: the result of the delete
     */
    public suspend fun delete_assets_id(id: String, purge: String? = null): MutationResult {
        var __path = "assets/" + URLEncoder.encode(id, "UTF-8")
        val __query = mutableListOf<String>()
            .apply {
                // purge goes out only when it is non-null. An empty string still sends "purge=",
                // which is not the same as leaving it out.
                purge?.let { add("purge=" + URLEncoder.encode(it, "UTF-8")) }
            }
            .filterNotNull()
            .joinToString("&")
        if (__query.isNotEmpty()) __path = "$__path?$__query"
        val __element = transport.send(__path, "DELETE", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), __element)
    }

    /**
     * Restores an asset.
     *
     * POST assets/{id}/restore
     *
     * Returns: the result of the restore
     */
    public suspend fun post_assets_id_restore(id: String): MutationResult {
        val __path = "assets/" + URLEncoder.encode(id, "UTF-8") + "/restore"
        val __element = transport.send(__path, "POST", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), __element)
    }

    /**
     * Gets the URL of an asset.
     *
     * GET assets/{id}/url
     *
     * Query params:
     * - variant: Sent as the `variant` query parameter when given.
     *
     * Returns: the media URL
     */
    public suspend fun get_assets_id_url(id: String, variant: String? = null): MediaURL {
        var __path = "assets/" + URLEncoder.encode(id, "UTF-8") + "/url"
        val __query = mutableListOf<String>()
            .apply {
                // Without a variant, the request carries no query string at all.
                variant?.let { add("variant=" + URLEncoder.encode(it, "UTF-8")) }
            }
            .filterNotNull()
            .joinToString("&")
        if (__query.isNotEmpty()) __path = "$__path?$__query"
        val __element = transport.send(__path, "GET", null)
        return json.decodeFromJsonElement(MediaURL.serializer(), __element)
    }

    /**
     * Sends an asset as frames.
     *
     * POST assets/{id}/frames
     *
     * Returns: the result of the send
     */
    public suspend fun post_assets_id_frames(id: String, body: SendRequest): MutationResult {
        val __path = "assets/" + URLEncoder.encode(id, "UTF-8") + "/frames"
        val __body = json.encodeToJsonElement(SendRequest.serializer(), body).jsonObject
        val __element = transport.send(__path, "POST", __body)
        return json.decodeFromJsonElement(MutationResult.serializer(), __element)
    }

}
