/*
 * Tests two helpers: clockText, which formats the time and date for settings at an instant, and
 * weatherIsUsable, which decides whether a weather snapshot may be shown. Settings use Asia/Tokyo
 * with weather on for city c1, and noon is 04:05 UTC, which is 13:05 in Tokyo.
 */
package com.jallador.core

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsUiTest {
    private val settings = defaultFrameSettings("Asia/Tokyo").copy(weatherEnabled = true, weatherCity = WeatherLocation("c1", "Tokyo", "Tokyo", "Japan"))
    private val noon = Instant.parse("2024-03-01T04:05:00Z")

    @Test
    fun clockTextFollowsFormatAndZoneFallingBackToUtc() {
        // timeFormat 24 gives 13:05, while the default settings give the 12-hour 1:05 PM.
        assertEquals("13:05" to "Friday, March 1", clockText(settings.copy(timeFormat = "24"), noon))
        assertEquals("1:05 PM" to "Friday, March 1", clockText(settings, noon))
        // An unknown zone id falls back to UTC, so the same instant reads 4:05 AM.
        assertEquals("4:05 AM" to "Friday, March 1", clockText(settings.copy(timezone = "Nowhere/City"), noon))
    }

    @Test
    fun weatherIsUsableOnlyWhenFreshEnabledAndForTheChosenCity() {
        val weather = WeatherSnapshot(enabled = true, updatedAt = "2024-03-01T00:00:00Z", tempC = 10.0, days = emptyList(), locationId = "c1")
        val updated = Instant.parse(weather.updatedAt)
        // A snapshot stays usable for exactly 86,400 seconds after updatedAt; one second more
        // fails, and so does a time before updatedAt.
        assertTrue(weatherIsUsable(weather, settings, updated.plusSeconds(86_400)))
        assertFalse(weatherIsUsable(weather, settings, updated.plusSeconds(86_401)))
        assertFalse(weatherIsUsable(weather, settings, updated.minusSeconds(1)))
        // Each remaining case breaks one condition: another city, weather off, no temperature, no
        // snapshot.
        assertFalse(weatherIsUsable(weather.copy(locationId = "c2"), settings, updated))
        assertFalse(weatherIsUsable(weather.copy(enabled = false), settings, updated))
        assertFalse(weatherIsUsable(weather.copy(tempC = null), settings, updated))
        assertFalse(weatherIsUsable(null, settings, updated))
    }
}
