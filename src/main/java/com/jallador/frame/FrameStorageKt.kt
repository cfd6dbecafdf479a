@file:JvmName("FrameStorageKt")

package com.jallador.frame

import android.system.ErrnoException
import android.system.OsConstants
import java.util.HashSet

/** True when this throwable or any of its causes reports a full volume or an exhausted quota. */
fun Throwable.isFrameStorageFull(): Boolean {
    val seen = HashSet<Throwable>()
    var current: Throwable? = this
    // add returns false on a repeat, so a cause chain that loops ends here.
    while (current != null && seen.add(current)) {
        if (current is FrameStorageFull) return true
        // ENOSPC means no space; EDQUOT means the quota is exhausted.
        if (current is ErrnoException && (current.errno == OsConstants.ENOSPC || current.errno == OsConstants.EDQUOT)) return true
        current = current.cause
    }
    return false
}
