package com.jallador.core

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Calls the API endpoints, each sending a request through the transport
 * and decoding the reply with the JSON instance.
 */
class GeneratedClient(
    private val transport: APITransport,
    private val json: Json,
) {
    suspend fun get_uploads_id_original_url(id: String): MediaURL {
        // The id is encoded so that a "/" inside it cannot split the path into more segments.
        // URLEncoder applies form encoding, so a space becomes "+" rather than "%20".
        val path = "uploads/" + URLEncoder.encode(id, "UTF-8") + "/original-url"
        // Endpoints that take no payload, including this GET, pass null as the body.
        val element = transport.send(path, "GET", null)
        // Decoding throws if the reply does not match MediaURL. The same applies to every decode
        // below.
        return json.decodeFromJsonElement(MediaURL.serializer(), element)
    }

    suspend fun post_device_register(): PairingRegistration {
        val path = "device/register"
        val element = transport.send(path, "POST", null)
        return json.decodeFromJsonElement(PairingRegistration.serializer(), element)
    }

    suspend fun post_device_refresh(body: RefreshRequest): DeviceCredentials {
        val path = "device/refresh"
        // The request body must encode to a JSON object; .jsonObject throws
        // IllegalArgumentException for any other JSON shape.
        val requestBodyObject = json.encodeToJsonElement(RefreshRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", requestBodyObject)
        return json.decodeFromJsonElement(DeviceCredentials.serializer(), element)
    }

    suspend fun get_device_pairing(): PairingStatus {
        val path = "device/pairing"
        val element = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(PairingStatus.serializer(), element)
    }

    /**
     * This uses the same path as get_device_pairing; only the method differs, and each method
     * returns a different reply type.
     */
    suspend fun post_device_pairing(): PairingRenewal {
        val path = "device/pairing"
        val element = transport.send(path, "POST", null)
        return json.decodeFromJsonElement(PairingRenewal.serializer(), element)
    }

    suspend fun post_device_confirm(body: ConfirmRequest): MutationResult {
        val path = "device/confirm"
        val requestBodyObject = json.encodeToJsonElement(ConfirmRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", requestBodyObject)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    suspend fun get_device_manifest(): Manifest {
        val path = "device/manifest"
        val element = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(Manifest.serializer(), element)
    }

    suspend fun post_device_ack(body: AckRequest): MutationResult {
        val path = "device/ack"
        val requestBodyObject = json.encodeToJsonElement(AckRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", requestBodyObject)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    suspend fun post_auth_otp(body: OTPRequest): OTPResult {
        val path = "auth/otp"
        val requestBodyObject = json.encodeToJsonElement(OTPRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", requestBodyObject)
        return json.decodeFromJsonElement(OTPResult.serializer(), element)
    }

    suspend fun post_auth_verify(body: VerifyRequest): Session {
        val path = "auth/verify"
        val requestBodyObject = json.encodeToJsonElement(VerifyRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", requestBodyObject)
        return json.decodeFromJsonElement(Session.serializer(), element)
    }
}
