/*
 * Backs FrameStorage with the local file system: usable disk space and plain file output streams.
 */
package com.jallador.frame

import java.io.File
import java.io.FileOutputStream

class FileFrameStorage : FrameStorage {
    override fun freeBytes(directory: File): Long = directory.usableSpace

    /**
     * False truncates an existing file; true writes after its current end.
     */
    override fun open(file: File, append: Boolean): FileOutputStream = FileOutputStream(file, append)
}
