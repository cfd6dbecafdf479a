/*
 * Declares an empty activity with no code of its own.
 */
package com.jallador.frame

import androidx.activity.ComponentActivity

internal class FrameUpdateTestActivity : ComponentActivity()
