package com.jallador.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun WeatherPanel(
    weather: WeatherSnapshot?,
    settings: FrameSettings,
    now: Instant = Instant.now(),
) {
    var showDetails by remember { mutableStateOf(false) }
    // A missing or unparseable timestamp becomes null instead of throwing, so the panel still
    // renders.
    val updatedInstant = weather?.updatedAt?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() }
    // Age of the snapshot in seconds; unknown timestamps count as infinitely old.
    val updatedAge = updatedInstant?.let { Duration.between(it, now).seconds } ?: Long.MAX_VALUE
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // The non-null tempC check also proves weather is non-null, so the lines below read it
        // without safe calls.
        if (weatherIsUsable(weather, settings, now) && weather?.tempC != null) {
            Text("${formatTemperature(settings, weather.tempC)} · ${weather.condition}")
            Text(settings.weatherCity?.name ?: "Weather")
            // Older than two hours.
            if (updatedAge > 7_200) Text("Not updated · cached weather")
            // settings.timezone must be a valid zone id, or ZoneId.of throws; Locale.ENGLISH keeps
            // month names English on any device.
            Text(
                "Updated ${updatedInstant!!.atZone(ZoneId.of(settings.timezone)).format(DateTimeFormatter.ofPattern("MMM d HH:mm", Locale.ENGLISH))}",
                style = MaterialTheme.typography.bodySmall,
            )
            weather.days.forEach { day ->
                Text(
                    "${day.date}  ${formatTemperature(settings, day.lowC)} / ${formatTemperature(settings, day.highC)}  ${day.condition}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            // A reason on the snapshot wins; a null weatherEnabled counts as disabled.
            val reason = weather?.reason ?: if (settings.weatherEnabled == true) "Weather for this city is temporarily unavailable." else "Weather is not enabled."
            Text(reason)
        }
        TextButton(onClick = { showDetails = true }) { Text("Weather details") }
    }
    if (showDetails) {
        AlertDialog(
            onDismissRequest = { showDetails = false },
            confirmButton = { TextButton(onClick = { showDetails = false }) { Text("Close") } },
            title = { Text("Weather details") },
            text = {
                Text(
                    "This panel shows current conditions, low and high values for the three forecast days, condition text, and the last cache refresh time. Detailed hourly values, air quality, pollen, and warnings are not available from the configured weather provider."
                )
            },
        )
    }
}

private fun formatTemperature(settings: FrameSettings, value: Double): String {
    // Any unit other than "f", including null, is treated as Celsius; 20.0 becomes 68 °F.
    val converted = if (settings.temperatureUnit == "f") value * 9 / 5 + 32 else value
    val unit = if (settings.temperatureUnit == "f") "F" else "C"
    // Rounds to whole degrees, so 21.5 prints as "22°C"; Locale.US fixes the digit characters.
    return String.format(Locale.US, "%.0f°%s", converted, unit)
}
