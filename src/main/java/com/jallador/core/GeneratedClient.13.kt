package com.jallador.core

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

// Suspending request functions for device settings, device weather and per-frame
// lookups. Each one builds a request path, sends it through the transport and
// decodes the JSON reply.
class GeneratedClient(private val transport: APITransport, private val json: Json) {

    suspend fun get_device_settings(): FrameSettingsSnapshot {
        val p = "device/settings"
        // GET requests pass a null body. Each reply is decoded straight into the return type, so a
        // reply of a different shape makes decoding throw.
        return json.decodeFromJsonElement(FrameSettingsSnapshot.serializer(), transport.send(p, "GET", null))
    }

    suspend fun patch_device_settings(body: SettingsPatch): FrameSettingsSnapshot {
        // The patch is sent as a JSON object. Getting .jsonObject throws if the patch does not
        // encode to an object.
        val b = json.encodeToJsonElement(SettingsPatch.serializer(), body).jsonObject
        return json.decodeFromJsonElement(FrameSettingsSnapshot.serializer(), transport.send("device/settings", "PATCH", b))
    }

    suspend fun get_device_weather(): WeatherSnapshot {
        val p = "device/weather"
        return json.decodeFromJsonElement(WeatherSnapshot.serializer(), transport.send(p, "GET", null))
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_device_weather_locations(q: String? = null): List<WeatherLocation> {
        var p = "device/weather/locations"
        // A null q gives no query string at all, but an empty q still gives "?q=". Form encoding
        // turns "New York" into "q=New+York".
        val query = listOf(q?.let { "q=${URLEncoder.encode(it, "UTF-8")}" })
            .filterNotNull()
            .joinToString("&")
        if (query.isNotEmpty()) p += "?$query"
        return json.decodeFromJsonElement(ListSerializer(WeatherLocation.serializer()), transport.send(p, "GET", null))
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_frames_id_weather(id: String): WeatherSnapshot {
        // The id is encoded, so a slash in it cannot add a path level. "a/b" becomes
        // "frames/a%2Fb/weather".
        val p = "frames/${URLEncoder.encode(id, "UTF-8")}/weather"
        return json.decodeFromJsonElement(WeatherSnapshot.serializer(), transport.send(p, "GET", null))
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_frames_id_weather_locations(id: String, q: String? = null): List<WeatherLocation> {
        var p = "frames/${URLEncoder.encode(id, "UTF-8")}/weather/locations"
        val query = listOf(q?.let { "q=${URLEncoder.encode(it, "UTF-8")}" })
            .filterNotNull()
            .joinToString("&")
        if (query.isNotEmpty()) p += "?$query"
        return json.decodeFromJsonElement(ListSerializer(WeatherLocation.serializer()), transport.send(p, "GET", null))
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_frames_id_settings(id: String): FrameSettingsSnapshot {
        val p = "frames/${URLEncoder.encode(id, "UTF-8")}/settings"
        return json.decodeFromJsonElement(FrameSettingsSnapshot.serializer(), transport.send(p, "GET", null))
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_spaces_id_dashboard(id: String): DashboardSummary {
        val p = "spaces/${URLEncoder.encode(id, "UTF-8")}/dashboard"
        return json.decodeFromJsonElement(DashboardSummary.serializer(), transport.send(p, "GET", null))
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_frames_id_status(id: String): FrameStatus {
        val p = "frames/${URLEncoder.encode(id, "UTF-8")}/status"
        return json.decodeFromJsonElement(FrameStatus.serializer(), transport.send(p, "GET", null))
    }

}
