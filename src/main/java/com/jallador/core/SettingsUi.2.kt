package com.jallador.core

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

// Time setting control: a labelled outlined button that opens a 24-hour time picker
// seeded from the "HH:mm" value (22:00 when unparsable).
@Composable private fun TimeSetting(title: String, value: String, change: (String) -> Unit) { val context: Context = LocalContext.current; OutlinedButton(remember(value, context, change) { { val parts = value.split(":"); TimePickerDialog(context, { _, h, m -> change(String.format(Locale.US, "%02d:%02d", h, m)) }, parts[0].toIntOrNull() ?: 22, parts.getOrNull(1)?.toIntOrNull() ?: 0, true).show() } }) { Text("$title: $value") } }
