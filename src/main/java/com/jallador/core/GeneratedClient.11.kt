package com.jallador.core

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Request functions for the auth, support media, admin support media and billing endpoints.
 * Each builds a path and query, sends it through the transport and decodes the reply.
 */
class GeneratedClient(private val transport: APITransport, private val json: Json) {
    suspend fun get_auth_local_id(id: String): LocalAuthFlow {
        // URLEncoder applies form encoding, so "/" becomes %2F and the id stays one path segment,
        // while a space becomes "+". For example, "a b/c" is sent as "a+b%2Fc".
        val path = "auth/local/${URLEncoder.encode(id, "UTF-8")}"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(LocalAuthFlow.serializer(), result)
    }

    suspend fun post_auth_local_id(id: String, body: LocalAuthDecision): Checkout {
        val path = "auth/local/${URLEncoder.encode(id, "UTF-8")}"
        // The local val shadows the parameter with its JSON form. The .jsonObject call throws if
        // the serializer produces anything other than a JSON object.
        val body = json.encodeToJsonElement(LocalAuthDecision.serializer(), body).jsonObject
        val result = transport.send(path, "POST", body)
        return json.decodeFromJsonElement(Checkout.serializer(), result)
    }

    suspend fun get_me_support_media(cursor: String? = null): SupportMediaPage {
        var path = "me/support-media"
        // A null cursor adds no parameter, so the first page is requested with the bare path.
        val query = listOfNotNull(cursor?.let { "cursor=${URLEncoder.encode(it, "UTF-8")}" }).joinToString("&")
        // The "?" is added only when at least one parameter is present.
        if (query.isNotEmpty()) path += "?$query"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(SupportMediaPage.serializer(), result)
    }

    suspend fun post_me_support_media_id(id: String, body: SupportMediaDecision): SupportMediaRequest {
        val path = "me/support-media/${URLEncoder.encode(id, "UTF-8")}"
        val body = json.encodeToJsonElement(SupportMediaDecision.serializer(), body).jsonObject
        val result = transport.send(path, "POST", body)
        return json.decodeFromJsonElement(SupportMediaRequest.serializer(), result)
    }

    suspend fun get_admin_support_media(userId: String? = null, cursor: String? = null): SupportMediaPage {
        var path = "admin/support-media"
        // Null arguments are dropped. Any present ones join with "&" in the order userId, then
        // cursor.
        val query = listOfNotNull(
            userId?.let { "userId=${URLEncoder.encode(it, "UTF-8")}" },
            cursor?.let { "cursor=${URLEncoder.encode(it, "UTF-8")}" },
        ).joinToString("&")
        // With both arguments null, no "?" is appended.
        if (query.isNotEmpty()) path += "?$query"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(SupportMediaPage.serializer(), result)
    }

    suspend fun post_admin_support_media(body: SupportMediaCreate): SupportMediaRequest {
        val path = "admin/support-media"
        val body = json.encodeToJsonElement(SupportMediaCreate.serializer(), body).jsonObject
        val result = transport.send(path, "POST", body)
        return json.decodeFromJsonElement(SupportMediaRequest.serializer(), result)
    }

    suspend fun delete_admin_support_media_id(id: String): MutationResult {
        val path = "admin/support-media/${URLEncoder.encode(id, "UTF-8")}"
        val result = transport.send(path, "DELETE", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }

    suspend fun get_billing_accounts(spaceId: String? = null, cursor: String? = null): BillingAccountPage {
        var path = "billing/accounts"
        val query = listOfNotNull(
            spaceId?.let { "spaceId=${URLEncoder.encode(it, "UTF-8")}" },
            cursor?.let { "cursor=${URLEncoder.encode(it, "UTF-8")}" },
        ).joinToString("&")
        if (query.isNotEmpty()) path += "?$query"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(BillingAccountPage.serializer(), result)
    }

}
