package de.evlator.httpx.picasso

import android.content.Context
import com.squareup.picasso.Picasso

/**
 * By default the disk cache ranges from 5 MiB to 50 MiB.
 */
@JvmOverloads
fun Picasso.Builder.configureCallFactoryAndDiskCache(
    context: Context,
    minCacheSize: Long = 5 * 1024 * 1024L,
    maxCacheSize: Long = 50 * 1024 * 1024L
): Picasso.Builder = downloader(Downloader(context, minCacheSize, maxCacheSize))
