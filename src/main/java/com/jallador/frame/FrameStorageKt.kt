@file:JvmName("FrameStorageKt")

package com.jallador.frame

import android.system.ErrnoException
import android.system.OsConstants
import java.util.HashSet

/** True when this throwable or any of its causes reports a full volume or an exhausted quota. */
fun Throwable.isFrameStorageFull(): Boolean {
    val seen = HashSet<Throwable>()
    var it: Throwable? = this
    // add returns false on a repeat, so a cause chain that loops ends here.
    while (it != null && seen.add(it)) {
        if (it is FrameStorageFull) return true
        // ENOSPC means no space; EDQUOT means the quota is exhausted.
        if (it is ErrnoException && (it.errno == OsConstants.ENOSPC || it.errno == OsConstants.EDQUOT)) return true
        it = it.cause
    }
    return false
}
