/*
 * Drives the frame UI through FrameScreen's paired, openControls and until helpers to reach the
 * clock page by way of settings, then checks its date, city and weather. onClock matches text
 * anywhere under the frame-clock node. It searches the unmerged tree so that substrings inside
 * single Text nodes can be found.
 */
package com.jallador.frame

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jallador.core.WeatherLocation
import java.time.Instant
import java.time.ZoneId
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClockScreenTest : FrameScreen() {
    private fun onClock(text: String) = compose.onNode(hasText(text, substring = true) and hasAnyAncestor(hasTestTag("frame-clock")), useUnmergedTree = true)

    @Test
    fun theHomeRailOpensTheClockWithTheDateAndTheCitysWeather() {
        paired()
        val settings = model.state.value.manifest!!.settings
        // Saving a city starts a weather fetch, and until waits for the state to hold that city's
        // snapshot.
        model.action { model.saveSettings(settings.copy(weatherEnabled = true, weatherCity = WeatherLocation("oslo", "Oslo", "Oslo", "Norway")), null) }
        until { model.state.value.weather?.locationId == "oslo" }
        // The shown time ticks each second; weather is used from the time it was fetched.
        compose.mainClock.advanceTimeBy(1_000)
        openControls()
        compose.onNodeWithTag("frame-controls-settings").performClick()
        // Back from settings lands on home, where the Clock entry is offered.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Clock").performClick()
        // The expected date uses the same nowText helper with the device zone and full weekday and
        // month names.
        onClock(nowText(Instant.now(), "EEEE d MMMM", ZoneId.systemDefault())).assertExists()
        onClock("Oslo").assertExists()
        // Only the tail of the temperature line is matched; the number itself is not checked.
        onClock("°C · ${model.state.value.weather!!.condition}").assertExists()
        // A tap leaves the clock for the photos page with its controls shown.
        compose.onNodeWithTag("frame-clock").performClick()
        compose.onNodeWithTag("frame-controls-settings").assertExists()
    }
}
