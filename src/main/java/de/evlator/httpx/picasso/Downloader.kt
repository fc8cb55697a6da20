/*
 * Plugs an OkHttp disk cache into Picasso. The builder extension installs a Downloader whose cache
 * lives under the app cache directory. Each load runs on a copy of the shared client with that
 * cache attached.
 */
package de.evlator.httpx.picasso

import android.content.Context
import android.os.StatFs
import com.squareup.picasso.Picasso
import de.evlator.httpx.HttpClient
import java.io.File
import java.io.IOException
import okhttp3.Cache
import okhttp3.Request
import okhttp3.Response

@JvmOverloads
fun Picasso.Builder.configureCallFactoryAndDiskCache(
    context: Context,
    minCacheSize: Long = 5 * 1024 * 1024L,
    maxCacheSize: Long = 50 * 1024 * 1024L
): Picasso.Builder = downloader(Downloader(context, minCacheSize, maxCacheSize))

/**
 * Loads Picasso's requests through the current [HttpClient.okHttpClient] (its interceptor and event logging) with a
 * disk cache in `cacheDir/image_cache` of 2 % of the volume, clamped to [minCacheSize]..[maxCacheSize].
 */
class Downloader(context: Context, minCacheSize: Long, maxCacheSize: Long) : com.squareup.picasso.Downloader {

    private val mCache: Cache = File(context.applicationContext.cacheDir, "image_cache").let { cacheDir ->
        if (!cacheDir.exists()) cacheDir.mkdirs()
        var cacheSize = minCacheSize
        try {
            val cacheStats = StatFs(cacheDir.absolutePath)
            // Dividing by 50 takes 2 % of the volume: 16 GiB gives about 328 MiB, clamped to 50
            // MiB, while 200 MiB gives 4 MiB, raised to 5 MiB. If StatFs rejects the path, the
            // minimum stays.
            cacheSize = cacheStats.blockCountLong * cacheStats.blockSizeLong / 50
        } catch (e: IllegalArgumentException) {
            // ignore
        }
        Cache(cacheDir, cacheSize.coerceIn(minCacheSize, maxCacheSize))
    }

    @Throws(IOException::class)
    override fun load(request: Request): Response =
        HttpClient.okHttpClient.newBuilder().cache(mCache).build().newCall(request).execute()

    override fun shutdown() {
        try {
            mCache.close()
        } catch (ignored: IOException) {
        }
    }
}
