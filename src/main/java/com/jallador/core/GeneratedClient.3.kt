package com.jallador.core

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Suspend request methods for albums and assets, each building its path and
 * query, sending it through the transport and decoding the JSON reply.
 */
class GeneratedClient(private val transport: APITransport, private val json: Json) {
    suspend fun get_albums(spaceId: String? = null): List<Album> {
        // URLEncoder uses form encoding, so spaceId "a b" gives "albums?spaceId=a+b". A null
        // spaceId leaves the path as bare "albums".
        return json.decodeFromJsonElement<List<Album>>(transport.send("albums" + listOf(spaceId?.let { "spaceId=" + URLEncoder.encode(it, "UTF-8") }).filterNotNull().joinToString("&").let { query -> if (query.isEmpty()) "" else "?$query" }, "GET", null))
    }

    suspend fun post_albums(body: AlbumRequest): Album {
        // jsonObject throws if the body does not encode to a JSON object.
        return json.decodeFromJsonElement<Album>(transport.send("albums", "POST", json.encodeToJsonElement<AlbumRequest>(body).jsonObject))
    }

    suspend fun patch_albums_id(id: String, body: NameRequest): MutationResult {
        // Encoding the id turns "/" into "%2F", so an id like "x/y" stays a single path segment.
        return json.decodeFromJsonElement<MutationResult>(transport.send("albums/" + URLEncoder.encode(id, "UTF-8"), "PATCH", json.encodeToJsonElement<NameRequest>(body).jsonObject))
    }

    suspend fun delete_albums_id(id: String): MutationResult {
        return json.decodeFromJsonElement<MutationResult>(transport.send("albums/" + URLEncoder.encode(id, "UTF-8"), "DELETE", null))
    }

    suspend fun get_albums_id_assets(id: String): List<Asset> {
        return json.decodeFromJsonElement<List<Asset>>(transport.send("albums/" + URLEncoder.encode(id, "UTF-8") + "/assets", "GET", null))
    }

    suspend fun post_albums_id_assets(id: String, body: AssetPlacementRequest): MutationResult {
        return json.decodeFromJsonElement<MutationResult>(transport.send("albums/" + URLEncoder.encode(id, "UTF-8") + "/assets", "POST", json.encodeToJsonElement<AssetPlacementRequest>(body).jsonObject))
    }

    suspend fun delete_albums_id_assets(id: String, body: AssetPlacementRequest): MutationResult {
        // This DELETE sends a JSON body, unlike delete_albums_id, which sends none.
        return json.decodeFromJsonElement<MutationResult>(transport.send("albums/" + URLEncoder.encode(id, "UTF-8") + "/assets", "DELETE", json.encodeToJsonElement<AssetPlacementRequest>(body).jsonObject))
    }

    suspend fun get_assets(spaceId: String? = null, trash: String? = null, cursor: String? = null, kind: String? = null): AssetPage {
        // Null arguments are dropped and the rest are joined in the fixed order spaceId, trash,
        // cursor, kind. With only trash="1" and kind="x", the path is "assets?trash=1&kind=x".
        // With every argument null, it is plain "assets" with no "?".
        return json.decodeFromJsonElement<AssetPage>(transport.send("assets" + listOf(spaceId?.let { "spaceId=" + URLEncoder.encode(it, "UTF-8") }, trash?.let { "trash=" + URLEncoder.encode(it, "UTF-8") }, cursor?.let { "cursor=" + URLEncoder.encode(it, "UTF-8") }, kind?.let { "kind=" + URLEncoder.encode(it, "UTF-8") }).filterNotNull().joinToString("&").let { query -> if (query.isEmpty()) "" else "?$query" }, "GET", null))
    }
}
