/*
 * Wires Coil into views and into app setup. loadCoil keeps one Coil target per view in the
 * pit_image tag, skips reloads of unchanged data, cancels replaced loads and enqueues a request
 * whose target can retry on reconnect. The registry helpers add GIF, SVG and base64 support,
 * configure bundles them with cache limits, and CoilSetup builds the loader and installs it as
 * Coil's singleton.
 */
package de.evlator.widget.util

import android.content.Context
import android.os.Build
import android.widget.ImageView

import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import coil.fetch.Fetcher
import coil.key.Keyer
import coil.map.Mapper
import coil.request.ImageRequest

import de.evlator.httpx.coil.configureCallFactoryAndDiskCache
import de.evlator.httpx.coil.replaceNetworkObserver
import de.evlator.widget.ScaleFitImageView
import de.evlator.widgets.R

import java.net.URL

@JvmOverloads
fun ImageView.loadCoil(data: Any?, fallbackDrawableRes: Int = 0, unsetDrawable: Boolean = true, builder: ImageRequest.Builder.() -> Unit = {}) {
    // The tag holds the view's current image target, if there is one.
    var target = getTag(R.id.pit_image)
    // A String or ImageTarget tag belongs to the updateImageUrl path. It is reset with no url
    // before Coil takes over.
    if (target is String || target is ImageTarget) {
        updateImageUrl(null, 0, unsetDrawable)
        target = null
    }
    if (target is CoilImageViewTarget) {
        if (data == null && fallbackDrawableRes == 0) {
            target.dispose()
            setTag(R.id.pit_image, null)
            if (unsetDrawable) {
                setImageDrawable(null)
            }
            return
        }
        // If the data and fallback match the running target, there is nothing to do. The data
        // comparison uses its equals.
        if (target.data == data && target.fallbackDrawableRes == fallbackDrawableRes) {
            return
        }
        target.dispose()
        if (unsetDrawable) {
            setImageDrawable(null)
        }
    } else if (target != null || (data == null && fallbackDrawableRes == 0)) {
        return
    }
    target = CoilImageViewTarget(this, data, fallbackDrawableRes)
    // The tag is set before enqueueing so that the new target's drawable guard accepts the
    // results.
    setTag(R.id.pit_image, target)
    // URL data is passed as its string form. The caller's builder runs after the defaults, so it
    // can override the target, fallback or error.
    val imageRequest = ImageRequest.Builder(context)
        .data((data as? URL)?.toExternalForm() ?: data)
        .target(target)
        .also {
            // The fallback resource also serves as the error image, so it shows for null data and
            // for failed loads.
            if (fallbackDrawableRes != 0) {
                it.fallback(fallbackDrawableRes)
                it.error(fallbackDrawableRes)
            }
        }.apply(builder)
        .build()
    // Stored before enqueueing so that a reconnect can resend the same request.
    target.imageRequest = imageRequest
    target.disposable = Coil.imageLoader(context).enqueue(imageRequest)
}

/**
 * Mirrors the ImageView version, using CoilScaleFitImageTarget instead.
 */
@JvmOverloads
fun ScaleFitImageView.loadCoil(data: Any?, fallbackDrawableRes: Int = 0, unsetDrawable: Boolean = true, builder: ImageRequest.Builder.() -> Unit = {}) {
    var target = getTag(R.id.pit_image)
    if (target is String || target is ImageTarget) {
        updateImageUrl(null, 0, unsetDrawable)
        target = null
    }
    if (target is CoilScaleFitImageTarget) {
        if (data == null && fallbackDrawableRes == 0) {
            target.dispose()
            setTag(R.id.pit_image, null)
            if (unsetDrawable) {
                setImageDrawable(null)
            }
            return
        }
        if (target.data == data && target.fallbackDrawableRes == fallbackDrawableRes) {
            return
        }
        target.dispose()
        if (unsetDrawable) {
            setImageDrawable(null)
        }
    } else if (target != null || (data == null && fallbackDrawableRes == 0)) {
        return
    }
    target = CoilScaleFitImageTarget(this, data, fallbackDrawableRes)
    setTag(R.id.pit_image, target)
    val imageRequest = ImageRequest.Builder(context)
        .data((data as? URL)?.toExternalForm() ?: data)
        .target(target)
        .also {
            if (fallbackDrawableRes != 0) {
                it.fallback(fallbackDrawableRes)
                it.error(fallbackDrawableRes)
            }
        }.apply(builder)
        .build()
    target.imageRequest = imageRequest
    target.disposable = Coil.imageLoader(context).enqueue(imageRequest)
}

fun ComponentRegistry.Builder.addBase64DataSupport(): ComponentRegistry.Builder {
    val base64DataSupport = Base64DataSupport()
    // One instance serves as mapper, keyer and fetcher factory. The casts select the matching add
    // overload for each role.
    add(base64DataSupport as Mapper<String, Base64Data>, String::class.java)
    add(base64DataSupport as Keyer<Base64Data>, Base64Data::class.java)
    add(base64DataSupport as Fetcher.Factory<Base64Data>, Base64Data::class.java)
    return this
}

fun ComponentRegistry.Builder.addSvgSupport(): ComponentRegistry.Builder {
    // If the decoder class cannot be loaded or linked, SVG support is silently left out.
    try {
        add(SvgDecoder.Factory())
    } catch (_: LinkageError) {
    } catch (_: ClassNotFoundException) {
    }
    return this
}

fun ComponentRegistry.Builder.addGifSupport(): ComponentRegistry.Builder {
    try {
        // API 28 and up decode GIFs with ImageDecoder, while older versions use GifDecoder.
        // Linkage failures are swallowed as for SVG.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            add(ImageDecoderDecoder.Factory())
        } else {
            add(GifDecoder.Factory())
        }
    } catch (_: LinkageError) {
    } catch (_: ClassNotFoundException) {
    }
    return this
}

/**
 * The defaults are 5 MiB and 50 MiB, passed with the context to configureCallFactoryAndDiskCache.
 */
fun ImageLoader.Builder.configure(context: Context, minCacheSize: Long = 5 * 1024 * 1024L, maxCacheSize: Long = 50 * 1024 * 1024L): ImageLoader.Builder {
    val coilImageLoaderBuilder = configureCallFactoryAndDiskCache(context, minCacheSize, maxCacheSize)
    val componentRegistry = ComponentRegistry.Builder()
        .addGifSupport()
        .addSvgSupport()
        .addBase64DataSupport()
    return coilImageLoaderBuilder.components(componentRegistry.build())
}

/**
 * Coil's own network observer is turned off before the caller's builder runs. The built loader
 * then goes through replaceNetworkObserver.
 */
fun CoilSetup(context: Context, minCacheSize: Long = 5 * 1024 * 1024L, maxCacheSize: Long = 50 * 1024 * 1024L, builder: ImageLoader.Builder.() -> Unit = {}): ImageLoader {
    val imageLoader = ImageLoader.Builder(context)
        .configure(context, minCacheSize, maxCacheSize)
        .networkObserverEnabled(false)
        .apply(builder)
        .build()
        .let {
            replaceNetworkObserver(it, context)
        }
    // Installed as the global loader, which loadCoil and the targets fetch through
    // Coil.imageLoader.
    Coil.setImageLoader(imageLoader)
    return imageLoader
}
