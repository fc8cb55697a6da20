package de.evlator.widget.util

import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler

import okio.Buffer
import okio.ByteString.Companion.decodeBase64

@PublishedApi
internal class Base64DataSupportRequestHandler : RequestHandler() {
    override fun canHandleRequest(data: Request): Boolean {
        // Both the "data" scheme and the base64 image prefix must match.
        return data.uri.scheme == "data" && BASE64_DATA_REGEX.matchesAt(data.uri.toString(), 0)
    }

    override fun load(request: Request, networkPolicy: Int): Result? {
        val dataString = request.uri.toString()
        val index = dataString.indexOf(',')
        // The payload starts after the first comma. Base64 that does not decode gives a null
        // result.
        return (dataString.substring(index + 1).decodeBase64()?.asByteBuffer())?.let {
            Result(Buffer().apply { write(it) }, Picasso.LoadedFrom.DISK)
        }
    }
}
