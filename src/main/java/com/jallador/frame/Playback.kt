/*
 * Pairs a manifest item with a file; as a data class it gets value equality and copy.
 */
package com.jallador.frame

import com.jallador.core.ManifestItem
import java.io.File

data class Playback(val item: ManifestItem, val file: File)
