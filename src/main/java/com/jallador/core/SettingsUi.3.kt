package com.jallador.core

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.coroutines.launch

// Settings editor: the section chips, the controls of each settings section, and the
// time zone and city search dialogs.

@Composable
fun FrameSettingsEditor(
    settings: FrameSettings,
    onChange: (FrameSettings) -> Unit,
    onValidChange: (Boolean) -> Unit = {},
    searchCities: suspend (String) -> List<WeatherLocation> = { emptyList() },
    weatherNotice: String? = null,
) {
    // Saved across recreation. The chip labels and the branch names below must match exactly,
    // because any other value falls through to the clock and weather branch.
    var section by rememberSaveable { mutableStateOf("Playback") }
    // Keyed on the stored value, so the field text is rebuilt from settings whenever photoSeconds
    // changes, such as after a preset tap or a clamped save.
    var seconds by remember(settings.photoSeconds) {
        mutableStateOf(settings.photoSeconds.toString())
    }
    var timezoneSearch by remember { mutableStateOf(false) }
    var citySearch by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf("Playback", "Display", "Sound", "Sleep", "Clock & weather").forEach { item ->
                FilterChip(section == item, { section = item }, label = {
                    Text(item)
                })
            }
        }

        when (section) {
            "Playback" -> {
                Text("Seconds per photo")
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                ) {
                    listOf(5L, 10L, 15L, 30L, 60L, 120L, 300L).forEach { preset ->
                        TextButton(onClick = {
                            seconds = preset.toString()
                            onValidChange(true)
                            onChange(settings.copy(photoSeconds = preset))
                        }) { Text("${preset}s") }
                    }
                }
                val number = seconds.toLongOrNull()
                OutlinedTextField(
                    seconds,
                    {
                        // Keeps only digits, so the text never holds a sign or decimal.
                        // Out-of-range numbers are still saved after clamping while validity is
                        // reported false: "4000" saves 3600 and "2" saves 5. Empty text saves
                        // nothing and reports invalid.
                        seconds = it.filter(Char::isDigit); val n = seconds.toLongOrNull(); onValidChange(n != null && n in 5..3600); if (n != null) onChange(
                            settings.copy(photoSeconds = n.coerceIn(5, 3600))
                        )
                    },
                    Modifier.fillMaxWidth().testTag("settings.interval"),
                    isError = number == null || number !in 5..3600,
                    label = { Text("Custom 5-3600 seconds") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Text("Choose 5–3600 seconds. Videos play to the end.")
                SettingChoices(
                    "Playback order",
                    if (settings.shuffle) "shuffle" else "ordered",
                    listOf("ordered" to "Album order", "shuffle" to "Shuffle"),
                ) { onChange(settings.copy(shuffle = it == "shuffle")) }
                // A null value counts as on, so only an explicit false shows the switch off.
                SettingSwitch(
                    "Show new memories once first",
                    settings.newMemoriesFirst != false,
                ) { onChange(settings.copy(newMemoriesFirst = it)) }
            }

            "Display" -> {
                SettingChoices(
                    "Photo display",
                    settings.fit,
                    listOf("contain" to "Complete photo", "cover" to "Fill screen"),
                ) { onChange(settings.copy(fit = it)) }
                Text(
                    "Individual photo adjustments take priority.",
                    style = MaterialTheme.typography.bodySmall,
                )

                SettingChoices(
                    "Photo background",
                    settings.background,
                    listOf("blur" to "Blurred photo", "black" to "Black"),
                ) { onChange(settings.copy(background = it)) }
                SettingSwitch("Show captions", settings.showCaptions != false) {
                    onChange(settings.copy(showCaptions = it))
                }

                // A null brightness shows as 80%. The percentage is truncated, so 0.799 reads 79%.
                val brightness = (settings.brightness ?: 0.8).toFloat()
                Text("App brightness: ${((settings.brightness ?: 0.8) * 100).toInt()}%")
                // The slider cannot go below 5%, although a stored value outside its range is not
                // changed here.
                Slider(brightness, { onChange(settings.copy(brightness = it.toDouble())) }, valueRange = 0.05f..1f)

                SettingChoices(
                    "Screen orientation",
                    settings.orientation ?: "auto",
                    listOf("auto" to "Automatic", "landscape" to "Landscape", "portrait" to "Portrait"),
                ) { onChange(settings.copy(orientation = it)) }
            }

            "Sound" -> {
                SettingSwitch("Mute videos", settings.muted) {
                    onChange(settings.copy(muted = it))
                }
                val volume = (settings.volume ?: 1.0).toFloat()
                Text("Video volume: ${((settings.volume ?: 1.0) * 100).toInt()}%")
                // Uses the slider's default range of 0 to 1, which maps directly to the stored
                // volume.
                Slider(volume, { onChange(settings.copy(volume = it.toDouble())) })
                Text("The device's system volume also affects the speaker.")
            }

            "Sleep" -> {
                SettingSwitch("Sleep schedule", settings.sleepEnabled) {
                    onChange(settings.copy(sleepEnabled = it))
                }
                TimeSetting("Sleep starts", settings.sleepStart) {
                    onChange(settings.copy(sleepStart = it))
                }
                TimeSetting("Wake time", settings.sleepEnd) {
                    onChange(settings.copy(sleepEnd = it))
                }
                OutlinedButton({ timezoneSearch = true }) {
                    Text("Time zone: ${settings.timezone}")
                }
                Text("Uses the frame's local time, including daylight saving. Equal start and end times disable scheduled rest.")
            }

            else -> {
                // Any clockMode other than "overlay" shows as off, and switching off always stores
                // "off".
                SettingSwitch("Clock and date on photos", settings.clockMode == "overlay") {
                    onChange(settings.copy(clockMode = if (it) "overlay" else "off"))
                }
                // A null format shows as 12 hour until a choice is saved.
                SettingChoices(
                    "Clock format",
                    settings.timeFormat ?: "12",
                    listOf("12" to "12 hour", "24" to "24 hour"),
                ) { onChange(settings.copy(timeFormat = it)) }
                Text("Clock time zone: ${settings.timezone}")
                TextButton({ timezoneSearch = true }) { Text("Choose time zone") }
                // Null counts as off here, unlike captions and new memories.
                SettingSwitch("Show weather", settings.weatherEnabled == true) {
                    onChange(settings.copy(weatherEnabled = it))
                }
                Text(settings.weatherCity?.let { "${it.name}, ${it.region}, ${it.country}" }
                    ?: "No weather city selected")
                OutlinedButton({ citySearch = true }) {
                    Text("Find, preview, and choose city")
                }
                SettingChoices(
                    "Temperature",
                    settings.temperatureUnit ?: "c",
                    listOf("c" to "Celsius (°C)", "f" to "Fahrenheit (°F)"),
                ) { onChange(settings.copy(temperatureUnit = it)) }
                if (weatherNotice != null) Text(weatherNotice)
                Text("Weather data: WeatherAPI.com", style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    if (timezoneSearch) {
        // Remembered inside the condition, so the search text is discarded whenever the dialog
        // closes and starts empty on the next open.
        var search by remember { mutableStateOf("") }
        // Underscores and spaces match each other and case is ignored, so "new york" finds
        // "America/New_York". An empty search lists the first 80 zones in alphabetical order.
        val zones = remember(search) { ZoneId.getAvailableZoneIds().sorted().filter { it.replace('_', ' ').contains(search.replace('_', ' '), true) }.take(80) }
        AlertDialog({ timezoneSearch = false }, {
            TextButton({ timezoneSearch = false }) { Text("Close") }
        }, title = { Text("Choose time zone") }, text = {
            Column {
                OutlinedTextField(search, { search = it }, label = { Text("Search") })
                Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
                    zones.forEach { zone -> TextButton({ onChange(settings.copy(timezone = zone)); timezoneSearch = false }) { Text(zone) } }
                }
            }
        })
    }

    if (citySearch) {
        var query by remember { mutableStateOf("") }
        var cities by remember { mutableStateOf(emptyList<WeatherLocation>()) }
        var searching by remember { mutableStateOf(false) }
        var searchError by remember { mutableStateOf<String?>(null) }
        var preview by remember { mutableStateOf<WeatherLocation?>(null) }
        // This scope leaves composition with the dialog, so closing the dialog cancels any search
        // still running.
        val coroutineScope = rememberCoroutineScope()
        AlertDialog({ citySearch = false }, { TextButton({ citySearch = false }) { Text("Done") } }, title = { Text("Find city") }, text = {
            Column {
                OutlinedTextField(query, { query = it }, label = { Text("Search by typing") })
                Button({
                    coroutineScope.launch {
                        searching = true
                        searchError = null
                        // On failure the previous results stay listed under the error message.
                        runCatching { searchCities(query) }
                            .onSuccess { cities = it }
                            .onFailure { searchError = "Search is unavailable. Check the connection, then try again." }
                        searching = false
                    }
                }, enabled = !searching && query.trim().length >= 2) {
                    Text(if (searching) "Searching…" else "Search cities")
                }
                // The delegated property cannot be smart-cast after the null check, so orEmpty
                // supplies the String.
                if (searchError != null) Text(searchError.orEmpty())
                Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                    cities.forEach { city ->
                        TextButton({ preview = city }) {
                            Text("${city.name}, ${city.region}, ${city.country}")
                        }
                    }
                }
            }
        })
        // Choosing a city only opens this confirmation. Nothing is saved until the user accepts
        // it.
        preview?.let { city ->
            AlertDialog({ preview = null }, {
                TextButton({
                        // Choosing a city also turns weather on, even if it was switched off.
                        onChange(settings.copy(weatherCity = city, weatherEnabled = true))
                        preview = null
                        citySearch = false
                    }) { Text("Use this city") }
            }, dismissButton = { TextButton({ preview = null }) { Text("Cancel") } }, title = { Text("Use this city?") }, text = {
                Text(
                    "Use ${city.name}, ${city.region}, ${city.country}?\n\nFrame time zone: ${settings.timezone}. Check the Sleep or Clock settings if this time zone does not match the frame's location.",
                )
            })
        }
    }
}
