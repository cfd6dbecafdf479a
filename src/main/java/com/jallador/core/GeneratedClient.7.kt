package com.jallador.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

// Suspend calls for auth (refresh, id-token, oauth, logout), billing (checkout,
// portal, apple, google) and config. Each call encodes its body to JSON, sends it
// through the transport and decodes the reply.
class GeneratedClient(private val transport: APITransport, private val json: Json) {
    /** Exchanges a refresh request for a new session. */
    suspend fun post_auth_refresh(body: RefreshRequest): Session {
        // The body is encoded before anything is sent, and `.jsonObject` throws
        // IllegalArgumentException if it encodes to an array or primitive, so every request type
        // must serialize as a JSON object.
        val raw = transport.send("auth/refresh", "POST", json.encodeToJsonElement(RefreshRequest.serializer(), body).jsonObject)
        // Decoding throws a SerializationException when the reply lacks a required Session field,
        // so callers never get a partial session.
        return json.decodeFromJsonElement(Session.serializer(), raw)
    }

    /** Exchanges a provider-issued identity token for a session. */
    suspend fun post_auth_id_token(body: IdentityRequest): Session {
        val raw = transport.send("auth/id-token", "POST", json.encodeToJsonElement(IdentityRequest.serializer(), body).jsonObject)
        return json.decodeFromJsonElement(Session.serializer(), raw)
    }

    /** Posts an OAuth request and returns the resulting session. */
    suspend fun post_auth_oauth(body: OAuthRequest): Session {
        val raw = transport.send("auth/oauth", "POST", json.encodeToJsonElement(OAuthRequest.serializer(), body).jsonObject)
        return json.decodeFromJsonElement(Session.serializer(), raw)
    }

    /** Logs out the signed-in account. */
    suspend fun post_auth_logout(): MutationResult {
        // Logout carries no body, so nothing is encoded and only the reply can fail to decode.
        val raw = transport.send("auth/logout", "POST", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), raw)
    }

    /** Requests a checkout for the given request. */
    suspend fun post_billing_checkout(body: CheckoutRequest): Checkout {
        val raw = transport.send("billing/checkout", "POST", json.encodeToJsonElement(CheckoutRequest.serializer(), body).jsonObject)
        return json.decodeFromJsonElement(Checkout.serializer(), raw)
    }

    /** Requests a billing portal for the given request. */
    suspend fun post_billing_portal(body: PortalRequest): Checkout {
        val raw = transport.send("billing/portal", "POST", json.encodeToJsonElement(PortalRequest.serializer(), body).jsonObject)
        // The portal reply is decoded with the Checkout serializer, so this endpoint must return
        // the same shape as checkout.
        return json.decodeFromJsonElement(Checkout.serializer(), raw)
    }

    /** Submits an Apple purchase and returns the resulting entitlement. */
    suspend fun post_billing_apple(body: ApplePurchaseRequest): Entitlement {
        val raw = transport.send("billing/apple", "POST", json.encodeToJsonElement(ApplePurchaseRequest.serializer(), body).jsonObject)
        return json.decodeFromJsonElement(Entitlement.serializer(), raw)
    }

    /** Submits a Google purchase and returns the resulting entitlement. */
    suspend fun post_billing_google(body: GooglePurchaseRequest): Entitlement {
        val raw = transport.send("billing/google", "POST", json.encodeToJsonElement(GooglePurchaseRequest.serializer(), body).jsonObject)
        return json.decodeFromJsonElement(Entitlement.serializer(), raw)
    }

    /** Fetches the app configuration. */
    suspend fun get_config(): AppConfiguration {
        // A GET sends a null body.
        val raw = transport.send("config", "GET", null)
        return json.decodeFromJsonElement(AppConfiguration.serializer(), raw)
    }

}
