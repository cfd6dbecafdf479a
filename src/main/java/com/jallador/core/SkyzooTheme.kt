/*
 * Sets up the app's Material 3 theme and logo. SkyzooTheme takes the stock dark or light colour
 * scheme from darkTheme. It builds a typography in which each of the fifteen Material text styles
 * keeps its default size and weight but uses the manrope family. SkyzooLogo draws the primary logo
 * drawable, and skyzooPlayback is a fixed colour for the backdrop behind media.
 */
package com.jallador.core

import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** Dark surface behind photos and videos. */
val skyzooPlayback = Color(0xFF0B0F14)

/**
 * Only Normal, SemiBold and Bold have font files, so a style asking for another weight is matched
 * by Compose to one of these three.
 */
private val manrope = FontFamily(
    Font(R.font.manrope_regular, FontWeight.Normal),
    Font(R.font.manrope_semibold, FontWeight.SemiBold),
    Font(R.font.manrope_bold, FontWeight.Bold),
)

@Composable
fun SkyzooTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // base supplies Material's default styles, and each copy below swaps only the font family,
    // leaving sizes, line heights and weights as Material defines them.
    val base = Typography()
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
        typography = Typography(
            displayLarge = base.displayLarge.copy(fontFamily = manrope),
            displayMedium = base.displayMedium.copy(fontFamily = manrope),
            displaySmall = base.displaySmall.copy(fontFamily = manrope),
            headlineLarge = base.headlineLarge.copy(fontFamily = manrope),
            headlineMedium = base.headlineMedium.copy(fontFamily = manrope),
            headlineSmall = base.headlineSmall.copy(fontFamily = manrope),
            titleLarge = base.titleLarge.copy(fontFamily = manrope),
            titleMedium = base.titleMedium.copy(fontFamily = manrope),
            titleSmall = base.titleSmall.copy(fontFamily = manrope),
            bodyLarge = base.bodyLarge.copy(fontFamily = manrope),
            bodyMedium = base.bodyMedium.copy(fontFamily = manrope),
            bodySmall = base.bodySmall.copy(fontFamily = manrope),
            labelLarge = base.labelLarge.copy(fontFamily = manrope),
            labelMedium = base.labelMedium.copy(fontFamily = manrope),
            labelSmall = base.labelSmall.copy(fontFamily = manrope),
        ),
        content = content,
    )
}

@Composable
fun SkyzooLogo(modifier: Modifier = Modifier) {
    // The contentDescription lets accessibility services read the image as the brand name.
    Image(painterResource(R.drawable.skyzoo_logo_primary), contentDescription = "Skyzoo", modifier = modifier)
}
