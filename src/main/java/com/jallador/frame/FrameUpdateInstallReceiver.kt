/*
 * Records the outcome of an update install in the shared frameInstallationError value, or opens
 * the system confirmation screen when the user must approve the install.
 */
package com.jallador.frame

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

// Convert package installer status into an installation error message.
class FrameUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it falls into the failure branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_FAILURE)) {
            // Open the Android system confirmation.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                try {
                    // A missing confirmation intent makes requireNotNull throw, and the catch
                    // turns that into the error message. FLAG_ACTIVITY_NEW_TASK is needed because
                    // a receiver's context is not an activity.
                    context.startActivity(requireNotNull(confirmation).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) { frameInstallationError.value="Couldn't open the Android installer. Try installing the update again." }
            }
            // Success clears any message left by an earlier attempt.
            PackageInstaller.STATUS_SUCCESS -> frameInstallationError.value=null
            else -> frameInstallationError.value="Update wasn't installed. Choose Install update to try again."
        }
    }
}
