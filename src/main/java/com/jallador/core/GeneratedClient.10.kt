package com.jallador.core

import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

// Each request function builds a path and query, sends it through the
// transport and decodes the reply with the JSON instance.
public class GeneratedClient(private val transport: APITransport, private val json: Json) {

  /** Fetch the frame deliveries of one asset. */
  public suspend fun get_assets_id_delivery(id: String): List<FrameDelivery> {
    // URLEncoder applies form encoding, so a slash in the id becomes %2F and stays inside one path
    // segment, and a space becomes "+".
    val normalizedPathId = URLEncoder.encode(id, "UTF-8")
    val path = "assets/${normalizedPathId}/delivery"
    val element = transport.send(path, "GET", null)
    // The reply must be a JSON array. Any other shape makes decoding throw instead of returning an
    // empty list.
    return json.decodeFromJsonElement(ListSerializer(FrameDelivery.serializer()), element)
  }

  /** List families for the admin endpoints, optionally filtered by a search query. */
  public suspend fun get_admin_spaces(q: String? = null, cursor: String? = null): AdminFamilyPage {
    var path = "admin/spaces"
    val queryParts = mutableListOf<String>()
    // Only null omits the parameter. An empty string is still sent, as "q=".
    if (q != null) {
      val qEncoded = URLEncoder.encode(q, "UTF-8")
      queryParts.add("q=${qEncoded}")
    }
    if (cursor != null) {
      val cursorEncoded = URLEncoder.encode(cursor, "UTF-8")
      queryParts.add("cursor=${cursorEncoded}")
    }
    // The "?" is added only when at least one parameter is set, so a call with no filters sends
    // the bare path. Parameters keep their insertion order, for example
    // "admin/spaces?q=a%26b&cursor=x".
    if (queryParts.isNotEmpty()) path += "?" + queryParts.joinToString("&")
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(AdminFamilyPage.serializer(), element)
  }

  /** List people for the admin endpoints, optionally filtered by a search query. */
  public suspend fun get_admin_users(q: String? = null, cursor: String? = null): AdminPersonPage {
    var path = "admin/users"
    val queryParts = mutableListOf<String>()
    if (q != null) {
      val qEncoded = URLEncoder.encode(q, "UTF-8")
      queryParts.add("q=${qEncoded}")
    }
    if (cursor != null) {
      val cursorEncoded = URLEncoder.encode(cursor, "UTF-8")
      queryParts.add("cursor=${cursorEncoded}")
    }
    if (queryParts.isNotEmpty()) path += "?" + queryParts.joinToString("&")
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(AdminPersonPage.serializer(), element)
  }

  /** Show one family's detail for the admin endpoints. */
  public suspend fun get_admin_spaces_id(id: String): AdminFamilyDetail {
    val normalizedPathId = URLEncoder.encode(id, "UTF-8")
    val path = "admin/spaces/${normalizedPathId}"
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(AdminFamilyDetail.serializer(), element)
  }

  /** Show one person's detail for the admin endpoints. */
  public suspend fun get_admin_users_id(id: String): AdminPersonDetail {
    val normalizedPathId = URLEncoder.encode(id, "UTF-8")
    val path = "admin/users/${normalizedPathId}"
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(AdminPersonDetail.serializer(), element)
  }

  /** List a family's subscriptions, one page at a time, for the admin endpoints. */
  public suspend fun get_admin_spaces_id_subscriptions(id: String, cursor: String? = null):
      AdminSubscriptionPage {
    val normalizedPathId = URLEncoder.encode(id, "UTF-8")
    var path = "admin/spaces/${normalizedPathId}/subscriptions"
    val queryParts = mutableListOf<String>()
    if (cursor != null) {
      val cursorEncoded = URLEncoder.encode(cursor, "UTF-8")
      queryParts.add("cursor=${cursorEncoded}")
    }
    if (queryParts.isNotEmpty()) path += "?" + queryParts.joinToString("&")
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(AdminSubscriptionPage.serializer(), element)
  }

  /** Return the presentation of one asset on one frame. */
  public suspend fun get_frames_id_assets_assetId_presentation(id: String, assetId: String):
      FramePresentation {
    val normalizedPathId = URLEncoder.encode(id, "UTF-8")
    val normalizedPathAssetId = URLEncoder.encode(assetId, "UTF-8")
    val path = "frames/${normalizedPathId}/assets/${normalizedPathAssetId}/presentation"
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(FramePresentation.serializer(), element)
  }

  /**
   * Start local authentication by posting the request body and decoding the server's start reply.
   */
  public suspend fun post_auth_local_start(`body`: LocalAuthRequest): LocalAuthStart {
    // jsonObject throws IllegalArgumentException unless the request encodes to a JSON object, so
    // the transport always gets an object body here.
    val bodyElement = json.encodeToJsonElement(LocalAuthRequest.serializer(), body).jsonObject
    val path = "auth/local/start"
    val element = transport.send(path, "POST", bodyElement)
    return json.decodeFromJsonElement(LocalAuthStart.serializer(), element)
  }

}
