package com.jallador.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Each call sends a relative path and method through transport and decodes the returned element;
 * serialization errors reach the caller.
 */
public class GeneratedClient(
    private val transport: APITransport,
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
) {
  public suspend fun get_me(): Boot {
    val path = "me"
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(Boot.serializer(), element)
  }

  public suspend fun delete_me(body: DeleteAccountRequest): MutationResult {
    val path = "me"
    // jsonObject throws IllegalArgumentException if the body doesn't serialize to a JSON object.
    val bodyElement = json.encodeToJsonElement(DeleteAccountRequest.serializer(), body).jsonObject
    val element = transport.send(path, "DELETE", bodyElement)
    return json.decodeFromJsonElement(MutationResult.serializer(), element)
  }

  public suspend fun get_spaces(): List<Space> {
    val path = "spaces"
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(ListSerializer(Space.serializer()), element)
  }

  public suspend fun get_spaces_id_entitlement(id: String): Entitlement {
    // URLEncoder uses form encoding, so "a b/c" becomes "a+b%2Fc". A slash can't split the path,
    // and spaces go out as "+".
    val encodedId = java.net.URLEncoder.encode(id, "UTF-8")
    val path = "spaces/$encodedId/entitlement"
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(Entitlement.serializer(), element)
  }

  public suspend fun put_spaces_id_active_frames(id: String, body: ActiveFramesRequest): MutationResult {
    val encodedId = java.net.URLEncoder.encode(id, "UTF-8")
    val path = "spaces/$encodedId/active-frames"
    val bodyElement = json.encodeToJsonElement(ActiveFramesRequest.serializer(), body).jsonObject
    val element = transport.send(path, "PUT", bodyElement)
    return json.decodeFromJsonElement(MutationResult.serializer(), element)
  }

  public suspend fun patch_spaces_id_name(id: String, body: NameRequest): MutationResult {
    val encodedId = java.net.URLEncoder.encode(id, "UTF-8")
    val path = "spaces/$encodedId/name"
    val bodyElement = json.encodeToJsonElement(NameRequest.serializer(), body).jsonObject
    val element = transport.send(path, "PATCH", bodyElement)
    return json.decodeFromJsonElement(MutationResult.serializer(), element)
  }

  public suspend fun get_frames(spaceId: String? = null): List<Frame> {
    val path = "frames"
    val params = listOfNotNull(
      spaceId?.let { "spaceId=${java.net.URLEncoder.encode(it, "UTF-8")}" },
    ).joinToString("&")
    // A null spaceId leaves no params, giving plain "frames" rather than "frames?".
    val suffix = if (params.isEmpty()) "" else "?$params"
    val element = transport.send("$path$suffix", "GET", null)
    return json.decodeFromJsonElement(ListSerializer(Frame.serializer()), element)
  }

  public suspend fun post_frames_claim(body: ClaimRequest): MutationResult {
    val path = "frames/claim"
    val bodyElement = json.encodeToJsonElement(ClaimRequest.serializer(), body).jsonObject
    val element = transport.send(path, "POST", bodyElement)
    return json.decodeFromJsonElement(MutationResult.serializer(), element)
  }
}
