/*
 * Builds the app's two Coil image loaders and frees their memory when the system asks. Coil
 * requests the default loader through ImageLoaderFactory. It keeps decoded images only in a memory
 * cache sized from the device's memory class, with no disk cache and no hardware bitmaps. The
 * library loader is built on first use and keeps a small memory cache plus a 32 MB disk cache in
 * its own directory. Both loaders use the HTTP client from Api. The memory callbacks clear only
 * loaders that already exist.
 */
package com.jallador.frame

import android.app.ActivityManager
import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.jallador.core.Api
import java.io.File

class FrameApplication : Application(), ImageLoaderFactory {
    private var images: ImageLoader? = null
    private var library: ImageLoader? = null

    /**
     * Synchronized so concurrent first callers build one loader; later calls return the stored
     * instance.
     */
    @Synchronized
    fun libraryImages(): ImageLoader {
        library?.let { return it }
        return ImageLoader.Builder(this)
            .okHttpClient(Api(this).http)
            .memoryCache { MemoryCache.Builder(this).maxSizeBytes(4 * 1024 * 1024).build() }
            .diskCache {
                DiskCache.Builder()
                    .directory(File(cacheDir, "library-thumbnails")).maxSizeBytes(32L * 1024 * 1024).build()
            }
            .build()
            .also { library = it }
    }

    /**
     * Builds the library loader if it does not exist yet, then empties both its caches.
     */
    fun clearLibraryImages() {
        libraryImages().run { memoryCache?.clear(); diskCache?.clear() }
    }

    override fun newImageLoader(): ImageLoader {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Each step is in megabytes. With memoryClass 256 on a normal device, min(16, 32) gives
        // 16. With 48 on a low-RAM device, min(8, 6) gives 6. With 24, min(16, 3) gives 3, which
        // is raised to 4.
        val bytes = minOf(if (manager.isLowRamDevice) 8 else 16, manager.memoryClass / 8)
            .coerceAtLeast(4) * 1024 * 1024
        return ImageLoader.Builder(this)
            .allowHardware(false)
            .crossfade(false)
            .diskCache(null)
            .okHttpClient { Api(this).http }
            .memoryCache { MemoryCache.Builder(this).maxSizeBytes(bytes).build() }
            .build()
            .also { images = it }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        images?.memoryCache?.clear()
        library?.memoryCache?.clear()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels from TRIM_MEMORY_RUNNING_LOW upward clear the memory caches; lower levels keep
        // them.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            images?.memoryCache?.clear()
            library?.memoryCache?.clear()
        }
    }
}
