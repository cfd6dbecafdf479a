package com.jallador.core

import java.io.UnsupportedEncodingException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Suspend calls for the local billing and account export endpoints. Each call builds
 * its path and body, sends it through the transport and decodes the reply with the
 * JSON instance.
 */
class GeneratedClient(
    private val transport: APITransport,
    private val json: Json,
) {
    /**
     * Kotlin has no checked exceptions, so this only declares what URLEncoder.encode can throw for
     * Java callers. Every Java runtime must support "UTF-8", so it is not raised in practice.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun get_billing_local(spaceId: String?, billingAccountId: String?): com.jallador.core.LocalBillingStatus {
        var path = "billing/local"
        // Null parameters are dropped before joining, so with both null the query is empty and no
        // "?" is added. For example, spaceId "a b" and a null billingAccountId give
        // "billing/local?spaceId=a+b", since URLEncoder writes a space as "+".
        val query = listOfNotNull(
            spaceId?.let { "spaceId=" + java.net.URLEncoder.encode(it, "UTF-8") },
            billingAccountId?.let { "billingAccountId=" + java.net.URLEncoder.encode(it, "UTF-8") },
        ).joinToString("&")
        if (query.isNotEmpty()) path += "?$query"
        val response = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(com.jallador.core.LocalBillingStatus.serializer(), response)
    }

    suspend fun post_billing_local(body: com.jallador.core.LocalPurchaseRequest): com.jallador.core.LocalBillingDraft {
        // The jsonObject accessor throws if the request does not encode to a JSON object, because
        // the transport takes an object as the body.
        val bodyJson = json.encodeToJsonElement(com.jallador.core.LocalPurchaseRequest.serializer(), body).jsonObject
        val response = transport.send("billing/local", "POST", bodyJson)
        return json.decodeFromJsonElement(com.jallador.core.LocalBillingDraft.serializer(), response)
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_billing_local_id(id: String): com.jallador.core.LocalBillingDraft {
        // Encoding keeps the id a single path segment, so "a/b" becomes "a%2Fb" and cannot add a
        // level to the route.
        val path = "billing/local/" + java.net.URLEncoder.encode(id, "UTF-8")
        val response = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(com.jallador.core.LocalBillingDraft.serializer(), response)
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun post_billing_local_id_confirm(id: String, body: com.jallador.core.LocalConfirmRequest): com.jallador.core.LocalBillingResult {
        val path = "billing/local/" + java.net.URLEncoder.encode(id, "UTF-8") + "/confirm"
        val bodyJson = json.encodeToJsonElement(com.jallador.core.LocalConfirmRequest.serializer(), body).jsonObject
        val response = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(com.jallador.core.LocalBillingResult.serializer(), response)
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun post_billing_local_id_action(id: String, body: com.jallador.core.LocalActionRequest): com.jallador.core.LocalBillingResult {
        val path = "billing/local/" + java.net.URLEncoder.encode(id, "UTF-8") + "/action"
        val bodyJson = json.encodeToJsonElement(com.jallador.core.LocalActionRequest.serializer(), body).jsonObject
        val response = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(com.jallador.core.LocalBillingResult.serializer(), response)
    }

    suspend fun post_billing_local_restore(body: com.jallador.core.LocalProviderRequest): com.jallador.core.LocalRestoreResult {
        val bodyJson = json.encodeToJsonElement(com.jallador.core.LocalProviderRequest.serializer(), body).jsonObject
        val response = transport.send("billing/local/restore", "POST", bodyJson)
        return json.decodeFromJsonElement(com.jallador.core.LocalRestoreResult.serializer(), response)
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_billing_local_id_events(id: String): List<com.jallador.core.LocalEvent> {
        val path = "billing/local/" + java.net.URLEncoder.encode(id, "UTF-8") + "/events"
        val response = transport.send(path, "GET", null)
        // The reply must be a JSON array, and each element is decoded as one LocalEvent.
        return json.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(com.jallador.core.LocalEvent.serializer()), response)
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun post_billing_local_id_replay(id: String, body: com.jallador.core.LocalReplayRequest): com.jallador.core.LocalBillingResult {
        val path = "billing/local/" + java.net.URLEncoder.encode(id, "UTF-8") + "/replay"
        val bodyJson = json.encodeToJsonElement(com.jallador.core.LocalReplayRequest.serializer(), body).jsonObject
        val response = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(com.jallador.core.LocalBillingResult.serializer(), response)
    }

    suspend fun get_me_exports(): List<com.jallador.core.AccountExport> {
        val path = "me/exports"
        val response = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(com.jallador.core.AccountExport.serializer()), response)
    }

}
