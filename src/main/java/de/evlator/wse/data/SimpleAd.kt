/*
 * Holds an ad's id, raw image address, click link and optional name, built from a JSON object or
 * restored from a Parcel. fromJson rejects objects without a usable id or with neither image nor
 * link. writeToParcel and the parcel constructor handle the four fields in one fixed order, which
 * also carries the name that is set after construction.
 */
package de.evlator.wse.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import de.evlator.wse.utils.buildImageUrl
import org.json.JSONObject

class SimpleAd(internal val id: Long, private val providedImageUrl: String?, internal val clickUrl: String?)
    : Parcelable {

    /**
     * Recomputed on every read by passing the raw value through buildImageUrl; a null raw value
     * stays null.
     */
    internal val imageUrl: String?
        get() = providedImageUrl?.buildImageUrl()
    private var name: String? = null

    /**
     * Reads must follow the write order in writeToParcel: id, raw image, click link, then name.
     */
    constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readString(), parcel.readString()) {
        name = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(providedImageUrl)
        parcel.writeString(clickUrl)
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object {

        private const val TAG = "SimpleAd"

        const val NO_ID = 0L

        fun fromJson(jsonObject: JSONObject?): SimpleAd? {
            return if (null == jsonObject) {
                null
            } else {
                try {
                    // A missing id becomes NO_ID, which rejects the object below.
                    val id = jsonObject.optLong("id", SimpleAd.NO_ID)
                    val imageUrl = jsonObject.optString("image_url", null)
                    val link = jsonObject.optString("link", null)
                    // && binds tighter than ||, so the object is rejected when id is NO_ID or when
                    // both image and link are empty; id 5 with only a link is kept.
                    if (SimpleAd.NO_ID == id || TextUtils.isEmpty(imageUrl) && TextUtils.isEmpty(link)) {
                        null
                    } else {
                        SimpleAd(id, imageUrl, link).apply {
                            this.name = jsonObject.optString("name", null)
                        }
                    }
                } catch (t: Throwable) {
                    // Any exception while reading yields null instead of propagating to the
                    // caller.
                    t.printStackTrace()
                    null
                }
            }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<SimpleAd> {
            override fun createFromParcel(source: Parcel) = SimpleAd(source)
            override fun newArray(size: Int) = arrayOfNulls<SimpleAd>(size)
        }
    }
}
