/*
 * Lets Coil load base64 data URIs. Matching strings are mapped to Base64Data, keyed by the
 * string's hash code, and fetched from their decoded bytes.
 */
package de.evlator.widget.util

import coil.ImageLoader
import coil.fetch.Fetcher
import coil.key.Keyer
import coil.map.Mapper
import coil.request.Options

import okio.ByteString.Companion.decodeBase64

@PublishedApi
internal class Base64DataSupport : Mapper<String, Base64Data>, Keyer<Base64Data>, Fetcher.Factory<Base64Data> {
    override fun map(data: String, options: Options): Base64Data? {
        // dataStart is the index just after the first comma, which is where the base64 payload
        // begins.
        return if (BASE64_DATA_REGEX.matchesAt(data, 0)) Base64Data(data, data.indexOf(',') + 1) else null
    }

    override fun create(data: Base64Data, options: Options, imageLoader: ImageLoader): Fetcher? {
        val byteBuffer = data.data.substring(data.dataStart).decodeBase64()?.asByteBuffer()
        if (byteBuffer != null) {
            // This cuts off "data:" (5 chars) and ";base64," (8 chars). For
            // "data:image/png;base64,AAAA", dataStart is 22, so substring(5, 14) gives
            // "image/png".
            val mimeType = data.data.substring(5, data.dataStart - 8)
            return Base64DataFetcher(byteBuffer, mimeType, options)
        }
        return null
    }

    override fun key(data: Base64Data, options: Options): String {
        return "base64data-${data.data.hashCode()}"
    }
}
