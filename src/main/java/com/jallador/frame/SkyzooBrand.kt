/*
 * The frame's own brand pieces beside core's SkyzooTheme and skyzooPlayback: the accent colours of
 * the home and clock pages, the rail badge text and the weather widget built on core's
 * WeatherPanel.
 */
package com.jallador.frame

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.jallador.core.FrameSettings
import com.jallador.core.WeatherPanel
import java.time.Instant

internal val skyzooEarth = Color(0xFF2B241E)
internal val skyzooTurquoiseLight = Color(0xFF8FE3D8)
internal val skyzooTurquoiseGlow = Color(0xFF4FF0D9)

/**
 * The short form is the initial that fits the rail's round badge.
 */
@Composable
internal fun SkyzooText(short: Boolean, color: Color, fontWeight: FontWeight) {
    Text(if (short) "S" else "Skyzoo", color = color, fontWeight = fontWeight)
}

/**
 * The weather of the frame state for its settings; the compact form uses small text.
 */
@Composable
internal fun SkyzooWeatherWidget(settings: FrameSettings, state: FrameState, now: Instant, compact: Boolean = false) {
    ProvideTextStyle(if (compact) MaterialTheme.typography.bodySmall else LocalTextStyle.current) {
        WeatherPanel(state.weather, settings, now)
    }
}
