package com.jallador.frame

import java.io.File
import java.io.FileOutputStream

/**
 * The storage operations the frame performs, behind one seam.
 *
 * - [freeBytes] — how much of the volume holding [directory] is left.
 * - [open] — an output stream to [file].
 */
interface FrameStorage {
    /** Bytes free on the volume holding [directory]. */
    fun freeBytes(directory: File): Long

    /** An output stream for [file], appending when [append]. */
    fun open(file: File, append: Boolean = false): FileOutputStream
}
