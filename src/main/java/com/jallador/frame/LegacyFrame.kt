package com.jallador.frame

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/** An old or low-memory frame: one reused player view and two downloads at a time. */
fun legacyFrame(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
