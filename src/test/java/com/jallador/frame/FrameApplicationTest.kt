/*
 * Checks the application's two Coil image loaders and how it trims them. The loader from
 * newImageLoader has no disk cache. libraryImages returns one shared loader with a 32 MiB disk
 * cache. A bitmap stored under the same key in both memory caches survives a moderate trim and is
 * gone from both after a critical one.
 */
package com.jallador.frame

import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import coil.memory.MemoryCache
import com.jallador.core.closeDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameApplicationTest {
    @After
    fun close() = closeDatabase()

    @Test
    fun twoImageLoadersAndTheirMemoryIsTrimmedWhenMemoryRunsLow() {
        val app = ApplicationProvider.getApplicationContext<FrameApplication>()
        val images = app.newImageLoader()
        val library = app.libraryImages()
        assertNull(images.diskCache)
        // 32 × 1024 × 1024 = 33,554,432 bytes.
        assertEquals(32L * 1024 * 1024, library.diskCache!!.maxSize)
        // A second call must hand back the same instance, not build a new loader.
        assertSame(library, app.libraryImages())
        val key = MemoryCache.Key("photo")
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        listOf(images, library).forEach { it.memoryCache!![key] = MemoryCache.Value(bitmap) }
        // At this level both entries must still be there.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        listOf(images, library).forEach { assertNotNull(it.memoryCache!![key]) }
        // Coil alone would only halve its caches at this level; the app empties them.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        listOf(images, library).forEach { assertNull(it.memoryCache!![key]) }
    }
}
