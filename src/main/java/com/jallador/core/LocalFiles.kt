package com.jallador.core

import java.io.File
import java.nio.file.Files

object LocalFiles {
    /** Throws an IOException when the file exists but cannot be deleted. */
    fun deleteIfExists(file: File) {
        Files.deleteIfExists(file.toPath())
    }

    fun isSymbolicLink(file: File): Boolean = Files.isSymbolicLink(file.toPath())
}
