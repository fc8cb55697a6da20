package de.evlator.widget.util

import android.content.Context
import android.widget.ImageView

import com.squareup.picasso.Picasso

import de.evlator.httpx.picasso.configureCallFactoryAndDiskCache
import de.evlator.widgets.R

/**
 * Loads url into view through the Picasso singleton. The url is kept in the view tag pit_image, so
 * the same url is not requested twice; null or empty cancels the load and clears the image.
 */
fun updateImageUrl(view: ImageView, url: String?) {
    if (url.isNullOrEmpty()) {
        Picasso.get().cancelRequest(view)
        view.setTag(R.id.pit_image, null)
        view.setImageDrawable(null)
    } else if (url != view.getTag(R.id.pit_image)) {
        view.setTag(R.id.pit_image, url)
        Picasso.get().load(url).into(view)
    }
}

/**
 * The Picasso counterpart of CoilSetup: loads over the httpx client with its disk cache, decodes
 * base64 data URIs, and becomes the singleton that Picasso.get() returns.
 */
fun PicassoSetup(context: Context): Picasso {
    val picasso = Picasso.Builder(context)
        .configureCallFactoryAndDiskCache(context)
        .addRequestHandler(Base64DataSupportRequestHandler())
        .build()
    Picasso.setSingletonInstance(picasso)
    return picasso
}
