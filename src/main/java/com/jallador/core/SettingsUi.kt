package com.jallador.core

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Only the timezone can be passed in; every other field is fixed here.
 */
fun defaultFrameSettings(timezone: String = "UTC"): FrameSettings =
    FrameSettings(
        slideDurationSeconds = 30,
        defaultFitMode = "contain",
        backgroundFillMode = "blur",
        shuffle = true,
        repeat = false,
        timezoneId = timezone,
        nightBlankStart = "22:00",
        nightBlankEnd = "07:00",
        dimAtNight = true,
        dimOpacity = 1.0,
        memoryAutoAdvanceOwnerProgress = 0.80,
        memorySpotlightWeekdayHour = "auto",
        eventReminderTickerEnabled = true,
        rssBottomTickerEnabled = true,
        weatherMode = "off",
        nightBrightness = "12",
        wallClockOverlayEnabled = false,
        wallClockOverlayPosition = "c",
    )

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
        // The weight lets the title take the leftover width, which keeps the switch at the row's
        // end.
        Text(title, modifier = Modifier.weight(1f))
        Switch(checked = value, onCheckedChange = null)
    }
}

@Composable
private fun SettingChoices(
    title: String,
    value: String,
    choices: List<Pair<String, String>>,
    change: (String) -> Unit,
) {
    Text(title, style = MaterialTheme.typography.titleSmall)
    // Rows appear in list order. If value matches no key, no button is selected; if keys repeat,
    // every matching row shows as selected.
    choices.forEach { (key, label) ->
        Row(
            modifier = Modifier.fillMaxWidth().clickable { change(key) },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The button and its row both report the same key, and choosing the already-selected
            // key calls change again, so change must accept an unchanged value.
            RadioButton(selected = value == key, onClick = { change(key) })
            Text(label)
        }
    }
}
