/*
 * Builds the Compose settings screen for a photo frame, plus helpers that format the on-screen
 * clock and decide whether cached weather is shown. The editor shows one section at a time and
 * reports every edit as a whole new FrameSettings copy through onChange. It keeps only UI state:
 * the chosen section, the raw seconds text and the dialog flags. The settings themselves belong to
 * the caller, which must pass the updated value back in for the controls to move. Time zone and
 * city searches open as dialogs over the editor, and a chosen city goes through a confirmation
 * dialog before it is applied. WeatherPanel calls weatherIsUsable before it shows any temperature
 * or forecast day.
 */
package com.jallador.core

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Fresh defaults where only the time zone varies; fields not named here take the constructor's own
 * defaults. The sleep window 22:00–07:00 crosses midnight, and 300 seconds matches the largest
 * Playback preset.
 */
fun defaultFrameSettings(timezone: String = "UTC"): FrameSettings =
    FrameSettings(
        photoSeconds = 300,
        fit = "contain",
        background = "blur",
        muted = true,
        shuffle = true,
        timezone = timezone,
        sleepStart = "22:00",
        sleepEnd = "07:00",
        sleepEnabled = true,
        clockMode = "off",
        weatherEnabled = false,
    )

/**
 * toggleable hands change the negated value. The caller must feed that value back as value, or the
 * switch stays where it was.
 */
@Composable
private fun SettingSwitch(title: String, value: Boolean, change: (Boolean) -> Unit) {
    // The whole row toggles; the switch itself only displays the state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = value, role = Role.Switch, onValueChange = change)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the title all the leftover width, which pushes the switch to the row's
        // end.
        Text(title, modifier = Modifier.weight(1f))
        Switch(checked = value, onCheckedChange = null)
    }
}

/**
 * Single-choice radio list of (stored key, shown label) pairs. A value that matches no key leaves
 * every button unselected.
 */
@Composable
private fun SettingChoices(
    title: String,
    value: String,
    choices: List<Pair<String, String>>,
    change: (String) -> Unit,
) {
    Text(title, style = MaterialTheme.typography.titleSmall)
    choices.forEach { (key, label) ->
        Row(
            modifier = Modifier.fillMaxWidth().clickable { change(key) },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The row click and the radio click both call change(key), even when that key is
            // already selected.
            RadioButton(selected = value == key, onClick = { change(key) })
            Text(label)
        }
    }
}

// Time setting control: a labelled outlined button that opens a 24-hour time picker
// seeded from the "HH:mm" value (22:00 when unparsable).
@Composable private fun TimeSetting(title: String, value: String, change: (String) -> Unit) { val context: Context = LocalContext.current; OutlinedButton(remember(value, context, change) { { val parts = value.split(":"); TimePickerDialog(context, { _, h, m -> change(String.format(Locale.US, "%02d:%02d", h, m)) }, parts[0].toIntOrNull() ?: 22, parts.getOrNull(1)?.toIntOrNull() ?: 0, true).show() } }) { Text("$title: $value") } }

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
    // rememberSaveable keeps the open section across configuration changes. The string must equal
    // a chip label, and any unmatched value falls into the else branch, which shows the clock and
    // weather controls.
    var section by rememberSaveable { mutableStateOf("Playback") }
    // Keyed on photoSeconds, so the text resets only when the saved value changes. For example,
    // typing 4000 saves 3600 and the field then shows "3600", unless 3600 was already saved; in
    // that case "4000" stays with the error shown.
    var seconds by remember(settings.photoSeconds) {
        mutableStateOf(settings.photoSeconds.toString())
    }
    // Plain remember, so an open dialog is not restored after recreation.
    var timezoneSearch by remember { mutableStateOf(false) }
    var citySearch by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The chip labels are also the keys that the when below matches.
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
                    // Every preset lies inside 5..3600, so presets report valid directly and skip
                    // the text field's checks.
                    listOf(5L, 10L, 15L, 30L, 60L, 120L, 300L).forEach { preset ->
                        TextButton(onClick = {
                            seconds = preset.toString()
                            onValidChange(true)
                            onChange(settings.copy(photoSeconds = preset))
                        }) { Text("${preset}s") }
                    }
                }
                // Read from the current text, so the error state follows what is typed, not what
                // was saved.
                val number = seconds.toLongOrNull()
                OutlinedTextField(
                    seconds,
                    {
                        // Non-digits are dropped, so a paste of "1,200" becomes "1200". Empty text
                        // reports invalid and saves nothing. Out-of-range numbers are reported
                        // invalid but still saved clamped: "2" saves 5.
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
                // The shuffle Boolean is mapped to two keys for the radio list and back again.
                SettingChoices(
                    "Playback order",
                    if (settings.shuffle) "shuffle" else "ordered",
                    listOf("ordered" to "Album order", "shuffle" to "Shuffle"),
                ) { onChange(settings.copy(shuffle = it == "shuffle")) }
                // A null newMemoriesFirst counts as on; only an explicit false shows off.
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
                // A null showCaptions also counts as on.
                SettingSwitch("Show captions", settings.showCaptions != false) {
                    onChange(settings.copy(showCaptions = it))
                }

                // Null brightness shows as 0.8 (80%). The slider's lower bound is 0.05, so it
                // cannot reach zero. toInt truncates, so 0.555 reads 55%.
                val brightness = (settings.brightness ?: 0.8).toFloat()
                Text("App brightness: ${((settings.brightness ?: 0.8) * 100).toInt()}%")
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
                // Null volume means full volume; this slider uses the default 0..1 range.
                val volume = (settings.volume ?: 1.0).toFloat()
                Text("Video volume: ${((settings.volume ?: 1.0) * 100).toInt()}%")
                Slider(volume, { onChange(settings.copy(volume = it.toDouble())) })
                Text("The device's system volume also affects the speaker.")
            }

            "Sleep" -> {
                SettingSwitch("Sleep schedule", settings.sleepEnabled) {
                    onChange(settings.copy(sleepEnabled = it))
                }
                // TimeSetting always writes two-digit "HH:mm" strings.
                TimeSetting("Sleep starts", settings.sleepStart) {
                    onChange(settings.copy(sleepStart = it))
                }
                TimeSetting("Wake time", settings.sleepEnd) {
                    onChange(settings.copy(sleepEnd = it))
                }
                // This button and the one in the clock section open the same dialog, and both
                // write the single timezone field.
                OutlinedButton({ timezoneSearch = true }) {
                    Text("Time zone: ${settings.timezone}")
                }
                Text("Uses the frame's local time, including daylight saving. Equal start and end times disable scheduled rest.")
            }

            else -> {
                // Only "overlay" counts as on; switching off writes "off", whatever the earlier
                // mode was.
                SettingSwitch("Clock and date on photos", settings.clockMode == "overlay") {
                    onChange(settings.copy(clockMode = if (it) "overlay" else "off"))
                }
                // A null timeFormat shows as 12-hour, matching clockText, which uses 24-hour only
                // for "24".
                SettingChoices(
                    "Clock format",
                    settings.timeFormat ?: "12",
                    listOf("12" to "12 hour", "24" to "24 hour"),
                ) { onChange(settings.copy(timeFormat = it)) }
                Text("Clock time zone: ${settings.timezone}")
                TextButton({ timezoneSearch = true }) { Text("Choose time zone") }
                // Only an explicit true counts as enabled; null shows off.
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
                // Extra notice supplied by the caller, shown only when non-null.
                if (weatherNotice != null) Text(weatherNotice)
                Text("Weather data: WeatherAPI.com", style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // search lives inside this if block, so it starts empty each time the dialog opens.
    if (timezoneSearch) {
        var search by remember { mutableStateOf("") }
        // The match is case-insensitive and treats underscores as spaces on both sides, so "new
        // york" finds America/New_York. The sorted results are cut to the first 80, so an empty
        // search lists the first 80 alphabetically.
        val zones = remember(search) { ZoneId.getAvailableZoneIds().sorted().filter { it.replace('_', ' ').contains(search.replace('_', ' '), true) }.take(80) }
        AlertDialog({ timezoneSearch = false }, {
            TextButton({ timezoneSearch = false }) { Text("Close") }
        }, title = { Text("Choose time zone") }, text = {
            Column {
                OutlinedTextField(search, { search = it }, label = { Text("Search") })
                Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
                    // Picking a zone saves it and closes the dialog in one tap.
                    zones.forEach { zone -> TextButton({ onChange(settings.copy(timezone = zone)); timezoneSearch = false }) { Text(zone) } }
                }
            }
        })
    }

    // All search state sits inside this block, so closing the dialog discards the query, results,
    // error and preview.
    if (citySearch) {
        var query by remember { mutableStateOf("") }
        var cities by remember { mutableStateOf(emptyList<WeatherLocation>()) }
        var searching by remember { mutableStateOf(false) }
        var searchError by remember { mutableStateOf<String?>(null) }
        var preview by remember { mutableStateOf<WeatherLocation?>(null) }
        // The scope belongs to this dialog's composition and is cancelled when the dialog leaves
        // it.
        val coroutineScope = rememberCoroutineScope()
        AlertDialog({ citySearch = false }, { TextButton({ citySearch = false }) { Text("Done") } }, title = { Text("Find city") }, text = {
            Column {
                OutlinedTextField(query, { query = it }, label = { Text("Search by typing") })
                // Enabled only while idle and with at least two non-blank characters. A failed
                // search keeps the earlier results and only sets the error text.
                Button({
                    coroutineScope.launch {
                        searching = true
                        searchError = null
                        runCatching { searchCities(query) }
                            .onSuccess { cities = it }
                            .onFailure { searchError = "Search is unavailable. Check the connection, then try again." }
                        searching = false
                    }
                }, enabled = !searching && query.trim().length >= 2) {
                    Text(if (searching) "Searching…" else "Search cities")
                }
                // searchError is a delegated property, so it cannot be smart-cast; orEmpty
                // supplies the non-null String.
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
        // The confirmation stacks on the search dialog. Cancel clears only the preview, so the
        // search and its results stay.
        preview?.let { city ->
            AlertDialog({ preview = null }, {
                TextButton({
                        // Choosing a city also turns weather on and closes both dialogs. The time
                        // zone is left as it is; the message text only tells the user to check it.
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

/**
 * Returns (time, date) in the configured zone, or in UTC when the zone ID cannot be parsed. The
 * English locale fixes the AM/PM marker and day and month names; 13:05 with format "12" gives
 * "1:05 PM".
 */
fun clockText(settings: FrameSettings, instant: Instant): Pair<String, String> {
    val zone = runCatching { ZoneId.of(settings.timezone) }.getOrDefault(ZoneId.of("UTC"))
    val time = instant.atZone(zone)
    val timePattern = if (settings.timeFormat == "24") "HH:mm" else "h:mm a"
    val value = time.format(DateTimeFormatter.ofPattern(timePattern, Locale.ENGLISH))
    val date = time.format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.ENGLISH))
    return value to date
}

/**
 * Usable only if the snapshot exists, its timestamp parses, it is enabled, it is for the selected
 * city and it has a current temperature. Its age must also be 0 to 86,400 seconds: a future
 * timestamp is rejected, and so is one from 25 hours ago (90,000).
 */
fun weatherIsUsable(weather: WeatherSnapshot?, settings: FrameSettings, now: Instant): Boolean {
    if (weather == null) return false
    val updatedAt = weather.updatedAt ?: return false
    val updated = runCatching { Instant.parse(updatedAt) }.getOrNull() ?: return false
    if (!weather.enabled || weather.locationId != settings.weatherCity?.id || weather.tempC == null) return false
    val age = Duration.between(updated, now).seconds
    return age in 0..86_400
}

@Composable
fun WeatherPanel(
    weather: WeatherSnapshot?,
    settings: FrameSettings,
    now: Instant = Instant.now(),
) {
    var showDetails by remember { mutableStateOf(false) }
    // Parsed again here for display; an unparsable or missing timestamp gives null.
    val updatedInstant = weather?.updatedAt?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() }
    // Age of the snapshot in seconds; unknown timestamps count as infinitely old.
    val updatedAge = updatedInstant?.let { Duration.between(it, now).seconds } ?: Long.MAX_VALUE
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // The extra null check lets weather and tempC be used as non-null in this branch.
        if (weatherIsUsable(weather, settings, now) && weather?.tempC != null) {
            Text("${formatTemperature(settings, weather.tempC)} · ${weather.condition}")
            Text(settings.weatherCity?.name ?: "Weather")
            // Older than two hours.
            if (updatedAge > 7_200) Text("Not updated · cached weather")
            // The !! holds because weatherIsUsable returns true only after the same timestamp has
            // parsed. This line is always 24-hour, whatever the clock format.
            Text(
                "Updated ${updatedInstant!!.atZone(ZoneId.of(settings.timezone)).format(DateTimeFormatter.ofPattern("MMM d HH:mm", Locale.ENGLISH))}",
                style = MaterialTheme.typography.bodySmall,
            )
            // One line per forecast day: low, then high, each converted with the chosen unit.
            weather.days.forEach { day ->
                Text(
                    "${day.date}  ${formatTemperature(settings, day.lowC)} / ${formatTemperature(settings, day.highC)}  ${day.condition}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            // The snapshot's own reason wins whenever one is present, even for a snapshot that
            // failed the checks. Without one, the text depends on weatherEnabled.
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

/**
 * Input is Celsius, and any unit other than "f" stays Celsius. %.0f rounds half up: 21.5 gives
 * "22°C", and in Fahrenheit it becomes 70.7, shown as "71°F".
 */
private fun formatTemperature(settings: FrameSettings, value: Double): String {
    val converted = if (settings.temperatureUnit == "f") value * 9 / 5 + 32 else value
    val unit = if (settings.temperatureUnit == "f") "F" else "C"
    return String.format(Locale.US, "%.0f°%s", converted, unit)
}
