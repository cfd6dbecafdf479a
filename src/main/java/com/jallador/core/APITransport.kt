package com.jallador.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Transport the API client uses to talk to the server.
 */
interface APITransport {
    /**
     * Send a request and return the parsed JSON response body.
     *
     * @param path API path of the request.
     * @param method HTTP method, e.g. `GET`, `POST`.
     * @param body JSON request body, or null for none.
     * @return the parsed JSON response.
     */
    suspend fun send(path: String, method: String, body: JsonObject?): JsonElement
}
