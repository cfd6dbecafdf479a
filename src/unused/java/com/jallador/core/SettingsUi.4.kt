/*
 * Top-level helpers that read or assign the value of a Compose MutableState passed in, plus
 * handlers that turn one edit into a copy of FrameSettings with a single field replaced and hand
 * it to the caller's onChange. The caller owns every state holder and the current settings, and
 * nothing is kept here between calls. Only the two seconds handlers also write the field text and
 * report validity through onValidChange, and only the typed one can withhold onChange.
 */
package com.jallador.core

import androidx.compose.runtime.MutableState

// State accessors and change callbacks written for another FrameSettings schema; nothing calls them.
internal fun sectionValue(section: MutableState<String>): String = section.value
internal fun setSectionValue(section: MutableState<String>, value: String) { section.value = value }
internal fun secondsValue(seconds: MutableState<String>): String = seconds.value
internal fun setSecondsValue(seconds: MutableState<String>, value: String) { seconds.value = value }
internal fun timezoneOpenValue(timezoneOpen: MutableState<Boolean>): Boolean = timezoneOpen.value
internal fun setTimezoneOpen(timezoneOpen: MutableState<Boolean>, value: Boolean) { timezoneOpen.value = value }
internal fun cityOpenValue(cityOpen: MutableState<Boolean>): Boolean = cityOpen.value
internal fun setCityOpen(cityOpen: MutableState<Boolean>, value: Boolean) { cityOpen.value = value }
/**
 * Stores the chosen label as the section value as is; no check ties it to a known list of
 * sections.
 */
internal fun onSectionLabelSelected(label: String, section: MutableState<String>) { setSectionValue(section, label) }
/**
 * The field text becomes the number's decimal form, so picking 90 shows "90". Then onChange gets
 * the copy and onValidChange(true) follows, in that order.
 */
internal fun onSecondsPicked(
    seconds: Long,
    settings: FrameSettings,
    onChange: (FrameSettings) -> Unit,
    onValidChange: (Boolean) -> Unit,
    secondsDelegate: MutableState<String>,
) {
    // Picked values are reported valid with no range check, unlike typed ones.
    setSecondsValue(secondsDelegate, seconds.toString())
    onChange(settings.copy(slideIntervalSeconds = seconds))
    onValidChange(true)
}
/**
 * onValidChange runs on every call but onChange only when the text is accepted, so while the field
 * holds "4" the caller's settings keep the last accepted interval.
 */
internal fun onSecondsTyped(
    value: String,
    settings: FrameSettings,
    onChange: (FrameSettings) -> Unit,
    onValidChange: (Boolean) -> Unit,
    secondsDelegate: MutableState<String>,
) {
    // The raw text is stored before validation, so the field keeps showing whatever was typed,
    // even while it is invalid.
    setSecondsValue(secondsDelegate, value)
    // toLongOrNull takes no spaces or decimals, so " 30" and "30.0" give null. A leading plus or
    // zeros do pass: "+30" and "030" both parse to 30 and are accepted, while the field still
    // shows the text as typed.
    val parsed = value.toLongOrNull()
    // Only whole numbers from 5 to 3600 inclusive are accepted, so "4", "3601", "" or "ten" report
    // invalid and leave the settings untouched. A valid result always has a non-null parsed value.
    val valid = parsed != null && parsed in 5..3600
    // Validity is reported before onChange, so a caller handling both sees the flag for the new
    // text before the new settings.
    onValidChange(valid)
    if (valid) {
        onChange(settings.copy(slideIntervalSeconds = parsed!!))
    }
}
/**
 * Only the exact string "shuffle" enables shuffle. Any other value turns it off.
 */
internal fun onOrderChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, value: String) = onChange(settings.copy(shuffle = value == "shuffle"))
/**
 * The Boolean lands in startAtBoot. The equally generic onToggleChanged, onAutoChanged and
 * onDimmingChanged set autoBrightness, autoFit and coordinatedDimming, so only the body shows
 * which field each one changes.
 */
internal fun onFlagChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, value: Boolean) = onChange(settings.copy(startAtBoot = value))
internal fun onTimezoneChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, value: String) = onChange(settings.copy(timezone = value))
internal fun onSecondaryTextChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, value: String) = onChange(settings.copy(secondaryText = value))
internal fun onToggleChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, enabled: Boolean) = onChange(settings.copy(autoBrightness = enabled))
/**
 * The Float widens to Double without rounding, so a slider value of 1.1f is stored as
 * 1.100000023841858; onOpacityChanged widens the same way.
 */
internal fun onScaleChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, scale: Float) = onChange(settings.copy(clockScale = scale.toDouble()))
internal fun onFontChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, font: String) = onChange(settings.copy(clockFont = font))
internal fun onAutoChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, value: Boolean) = onChange(settings.copy(autoFit = value))
internal fun onOpacityChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, opacity: Float) = onChange(settings.copy(clockOpacity = opacity.toDouble()))
internal fun onDimmingChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, value: Boolean) = onChange(settings.copy(coordinatedDimming = value))
/**
 * Layout strings, like the fit, marker, timezone and font strings in their handlers, are copied in
 * as given, with no check against a set of allowed values.
 */
internal fun onLayoutChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, value: String) = onChange(settings.copy(clockLayout = value))
internal fun onFitChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, value: String) = onChange(settings.copy(photoFit = value))
/**
 * The boolean maps onto the two string values "overlay" and "off".
 */
internal fun onOverlayChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, value: Boolean) = onChange(settings.copy(weatherOverlay = if (value) "overlay" else "off"))
internal fun onMarkerChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, value: String) = onChange(settings.copy(weatherMarker = value))
internal fun onRefreshChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, value: Boolean) = onChange(settings.copy(refreshWeatherOnSlideshow = value))
internal fun onTokenChanged(settings: FrameSettings, onChange: (FrameSettings) -> Unit, value: String) = onChange(settings.copy(immichToken = value))

/**
 * query and queryValue read the same .value, and setQuery and setQueryValue assign it, so either
 * pair works on the same holder.
 */
internal fun query(query: MutableState<String>): String = query.value
internal fun setQuery(query: MutableState<String>, value: String) { query.value = value }

internal fun chosenValue(chosen: MutableState<WeatherLocation>): WeatherLocation = chosen.value
internal fun setChosen(chosen: MutableState<WeatherLocation>, value: WeatherLocation) { chosen.value = value }

internal fun queryValue(query: MutableState<String>): String = query.value
internal fun setQueryValue(query: MutableState<String>, value: String) { query.value = value }

internal fun resultsValue(results: MutableState<List<WeatherLocation>>): List<WeatherLocation> = results.value
internal fun setResults(results: MutableState<List<WeatherLocation>>, value: List<WeatherLocation>) { results.value = value }

internal fun busyValue(busy: MutableState<Boolean>): Boolean = busy.value
internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

internal fun errorValue(error: MutableState<String>): String = error.value
internal fun setError(error: MutableState<String>, value: String) { error.value = value }
