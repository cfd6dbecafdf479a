/*
 * Implements the hardware adapter by opening system settings screens. Verified update installation
 * always throws UnsupportedOperationException.
 */
package com.jallador.frame

import android.content.Context
import android.content.Intent
import android.provider.Settings
import java.io.File

class GenericHardware : HardwareAdapter {
    /**
     * FLAG_ACTIVITY_NEW_TASK lets these launches work when the context is not an Activity.
     */
    override fun configureWifi(context: Context) { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    override fun configureStartup(context: Context) { context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    override fun installVerifiedUpdate(context: Context, apk: File) = throw UnsupportedOperationException("Use your device's installer or supplier update service.")
}
