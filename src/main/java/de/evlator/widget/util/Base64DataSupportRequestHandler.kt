/*
 * Gives Picasso the same base64 data URI support. A shared, anchored regex decides which URIs
 * qualify, and the handler decodes the text after the first comma into a buffer.
 */
package de.evlator.widget.util

import android.os.Build

import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler

import okio.Buffer
import okio.ByteString.Companion.decodeBase64

/**
 * heif is accepted only from API 26 (O) up. The ^ anchor together with matchesAt(…, 0) requires
 * the prefix at the very start of the string.
 */
@PublishedApi
internal val BASE64_DATA_REGEX = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    "^data:image/(bmp|gif|heif|jpeg|jpg|png|svg\\+xml|webp);base64,".toRegex()
} else {
    "^data:image/(bmp|gif|jpeg|jpg|png|svg\\+xml|webp);base64,".toRegex()
}

@PublishedApi
internal class Base64DataSupportRequestHandler : RequestHandler() {
    override fun canHandleRequest(data: Request): Boolean {
        return data.uri.scheme == "data" && BASE64_DATA_REGEX.matchesAt(data.uri.toString(), 0)
    }

    override fun load(request: Request, networkPolicy: Int): Result? {
        val dataString = request.uri.toString()
        val index = dataString.indexOf(',')
        // Invalid base64 makes decodeBase64 return null, so load returns null instead of a Result.
        return (dataString.substring(index + 1).decodeBase64()?.asByteBuffer())?.let {
            Result(Buffer().apply { write(it) }, Picasso.LoadedFrom.DISK)
        }
    }
}
