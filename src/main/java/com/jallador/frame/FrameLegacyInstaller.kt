/*
 * Installs an APK over this app through a PackageInstaller session. It copies the file into the
 * session, flushes it and commits. The outcome is broadcast to FrameUpdateInstallReceiver.
 * frameInstallationError is a process-wide flow that starts as null.
 */
package com.jallador.frame

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

val frameInstallationError = MutableStateFlow<String?>(null)

suspend fun installLegacyFrame(context: Context, file: File) {
    withContext(Dispatchers.IO) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(file.length())
        }
        // The session is created before the try, so any later failure abandons it and then
        // rethrows to the caller.
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { output ->
                    file.inputStream().use { it.copyTo(output, 128 * 1024) }
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(output)
                }
                // Using sessionId as the request code gives each session its own PendingIntent.
                val pending = PendingIntent.getBroadcast(
                    context, sessionId, Intent(context, FrameUpdateInstallReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                )
                session.commit(pending.intentSender)
            }
        } catch (e: Exception) {
            installer.abandonSession(sessionId)
            throw e
        }
    }
}
