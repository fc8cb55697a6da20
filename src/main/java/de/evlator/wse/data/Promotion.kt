/*
 * Builds promotion items from JSON objects and passes them between Android components as
 * Parcelables, holding an id, a type, a title, a link and raw media paths. fromJson rejects
 * objects without a nonzero id and puts the "url" value into the image or video slot according to
 * the type. The raw paths are stored as given, and full URLs are made from them only when
 * imageUrl, videoUrl or posterUrl is read. writeToParcel and the Parcel constructor must keep the
 * same field order. cloneDebug makes a copy through a parcel, and equals compares every stored
 * field.
 */
package de.evlator.wse.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import de.evlator.jsonx.JsonUtils
import de.evlator.wse.utils.buildImageUrl
import org.json.JSONObject

class Promotion private constructor() : Parcelable {

    companion object {

        private const val TAG = "Promotion"

        const val NO_ID = 0L
        const val TYPE_UNKNOWN = "unknown"
        const val TYPE_IMAGE = "image"
        const val TYPE_VIDEO = "video"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Promotion> {
            override fun createFromParcel(parcel: Parcel) = Promotion(parcel)

            override fun newArray(size: Int) = arrayOfNulls<Promotion>(size)
        }

        /**
         * Returns null for a null object, for a missing or zero id, or when any step throws;
         * exceptions are printed and never rethrown to the caller.
         */
        fun fromJson(obj: JSONObject?): Promotion? {
            obj ?: return null
            return try {
                val promotionId = obj.optLong("id", NO_ID)
                if (NO_ID == promotionId) {
                    return null
                }
                Promotion().apply {
                    id = promotionId
                    type = obj.optString("type", TYPE_UNKNOWN)
                    title = JsonUtils.optString(obj, "name")
                    link = JsonUtils.optString(obj, "link")
                    // the "url" field holds the image or the video, depending on the type
                    when (type) {
                        // Any other type, including the default "unknown", leaves all three media
                        // paths null.
                        TYPE_IMAGE -> providedImageUrl = JsonUtils.optString(obj, "url")
                        // Example: {"id":5,"type":"video","url":"v","poster_url":"p"} yields
                        // providedVideoUrl "v" and providedPosterUrl "p", while providedImageUrl
                        // stays null.
                        TYPE_VIDEO -> {
                            providedVideoUrl = JsonUtils.optString(obj, "url")
                            providedPosterUrl = JsonUtils.optString(obj, "poster_url")
                        }
                    }
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
                null
            }
        }

    }

    /**
     * The setters are private, so only fromJson and the Parcel constructor assign these fields.
     */
    internal var id: Long = NO_ID
        private set

    internal var type: String = TYPE_UNKNOWN
        private set

    internal var title: String? = null
        private set

    internal var link: String? = null
        private set

    private var providedImageUrl: String? = null

    /**
     * This is computed from the raw path on every access and nothing is cached, so a null path
     * gives a null URL.
     */
    internal val imageUrl get() = providedImageUrl?.buildImageUrl()

    private var providedVideoUrl: String? = null

    internal val videoUrl get() = providedVideoUrl?.buildImageUrl()

    private var providedPosterUrl: String? = null

    internal val posterUrl get() = providedPosterUrl?.buildImageUrl()

    @Suppress("unused")
    internal constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        type = parcel.readString() ?: TYPE_UNKNOWN
        title = parcel.readString()
        link = parcel.readString()
        providedImageUrl = parcel.readString()
        providedVideoUrl = parcel.readString()
        providedPosterUrl = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeLong(id)
            writeString(type)
            writeString(title)
            writeString(link)
            writeString(providedImageUrl)
            writeString(providedVideoUrl)
            writeString(providedPosterUrl)
        }
    }

    override fun describeContents() = 0

    /**
     * Writes into a fresh Parcel and rewinds it to position 0 so the constructor reads from the
     * start. It then recycles the parcel and returns a separate instance.
     */
    fun cloneDebug(): Promotion {
        val parcel = Parcel.obtain()
        writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val p = Promotion(parcel)
        parcel.recycle()
        return p
    }

    /**
     * TextUtils.equals treats two nulls as equal. This is an overload taking Promotion, so it is
     * chosen only when the argument's static type is Promotion.
     */
    fun equals(other: Promotion) =
            this === other ||
                    (id == other.id &&
                            TextUtils.equals(type, other.type) &&
                            TextUtils.equals(title, other.title) &&
                            TextUtils.equals(providedImageUrl, other.providedImageUrl) &&
                            TextUtils.equals(link, other.link) &&
                            TextUtils.equals(providedVideoUrl, other.providedVideoUrl) &&
                            TextUtils.equals(providedPosterUrl, other.providedPosterUrl))

}
