/*
 * Declares device-specific hooks for Wi-Fi setup, startup setup and installing an update APK.
 */
package com.jallador.frame

import android.content.Context
import java.io.File

interface HardwareAdapter {
    fun configureWifi(context: Context)
    fun configureStartup(context: Context)
    fun installVerifiedUpdate(context: Context, apk: File)
}
