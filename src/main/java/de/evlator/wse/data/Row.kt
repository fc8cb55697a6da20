/*
 * Parses row entries from JSON into Parcelable objects that hold an id, a position, a title and a
 * raw API path. fromJson drops entries without a nonzero id or a nonnegative position. dataUrl
 * builds the full URL from the stored path each time it is read. The Parcel constructor and
 * writeToParcel share one field order.
 */
package de.evlator.wse.data

import android.os.Parcel
import android.os.Parcelable
import de.evlator.wse.utils.buildDataUrl
import org.json.JSONObject

class Row private constructor() : Parcelable {

    companion object {

        private const val TAG = "Row"

        const val NO_ID = 0L

        @JvmField
        val CREATOR = object : Parcelable.Creator<Row> {
            override fun createFromParcel(parcel: Parcel) = Row(parcel)

            override fun newArray(size: Int) = arrayOfNulls<Row>(size)
        }

        /**
         * Returns null for null input, for a rejected entry, or when parsing throws. Example:
         * {"id":3} has no position, so optInt gives -1 and the result is null, while
         * {"id":3,"position":0} is kept with position 0.
         */
        fun fromJson(obj: JSONObject?): Row? {
            obj ?: return null
            return try {
                var id = obj.optLong("id", NO_ID)
                var position = obj.optInt("position", -1)
                if (position < 0 || NO_ID == id) {
                    return null
                }
                Row().apply {
                    this.id = id
                    this.position = position
                    // The null fallback keeps a missing name or apiCall as null instead of an
                    // empty string.
                    this.title = obj.optString("name", null)
                    providedPath = obj.optString("apiCall", null)
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
                null
            }
        }

    }

    internal var id: Long = NO_ID
        private set

    /**
     * A value of -1 means unset, and rows built by fromJson always have a position of 0 or more.
     */
    internal var position = -1
        private set

    internal var title: String? = null
        private set

    private var providedPath: String? = null

    /**
     * This is recomputed on every access, and it is null whenever the path is null.
     */
    internal val dataUrl get() = providedPath?.buildDataUrl()

    @Suppress("unused")
    internal constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        position = parcel.readInt()
        title = parcel.readString()
        providedPath = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeLong(id)
            writeInt(position)
            writeString(title)
            writeString(providedPath)
        }
    }

    override fun describeContents() = 0

}
