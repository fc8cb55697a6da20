/*
 * Parses a sport entry from JSON and carries it across Android parcels, and also defines two fixed
 * entries built in code. fromJson accepts an object only when it has at least one usable
 * watchmiIds value and a non-zero sportId. The parcel constructor reads values in the order
 * writeToParcel writes them: id, three strings, an id count with the ids, then resourceId.
 * Equality and hashing use sportId alone, because it is the only primary-constructor property.
 */
package de.evlator.wse.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import de.lorvanix.wsesportapp.R
// aliased so the JSONObject member optString does not shadow the extension
import de.evlator.jsonx.optString as optStringOrNull
import de.evlator.jsonx.optStringArray
import de.evlator.wse.utils.buildImageUrl
import org.json.JSONObject

data class SportType(
    internal val sportId: Int
) : Parcelable {

    companion object {
        const val ALL_SPORT_ID = -1
        const val NO_SPORT_ID = 0

        /**
         * Uses id 0, which fromJson never returns, so this entry cannot equal a parsed one; the
         * companion may use the private setters because it sits inside the class.
         */
        internal val NO_SPORT_TYPE = SportType(NO_SPORT_ID).apply {
            name = "Alle"
        }

        internal val ALL_SPORT_TYPE = SportType(ALL_SPORT_ID).apply {
            name = "Deine Sportarten auswählen"
            resourceId = R.drawable.ic_settings_02
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<SportType> {
            override fun createFromParcel(parcel: Parcel) = SportType(parcel)
            override fun newArray(size: Int) = arrayOfNulls<SportType?>(size)
        }

        fun fromJson(jsonObject: JSONObject?): SportType? {
            if (jsonObject == null) {
                return null
            }

            val watchMiIds = mutableListOf<String>()
            jsonObject.optStringArray("watchmiIds")?.forEach { watchMiId ->
                if (watchMiId !in watchMiIds && !watchMiId.isBlank() && watchMiId != "0" && watchMiId != "null") {
                    watchMiIds.add(watchMiId)
                }
            }

            if (watchMiIds.size == 0) {
                return null
            }

            // A missing or non-numeric sportId falls back to 0, which rejects the object.
            val sportId = jsonObject.optInt("sportId", 0)
            if (sportId == 0) {
                return null
            }

            return SportType(sportId).also { sportType ->
                sportType.watchMiIds.addAll(watchMiIds)
                sportType.name = jsonObject.optStringOrNull("title")
                sportType.nameShort = jsonObject.optStringOrNull("shortName")
                sportType.providedImageUrl = jsonObject.optStringOrNull("image_url")
            }
        }
    }

    internal val watchMiIds = arrayListOf<String>()

    internal var name: String? = null
        private set

    internal var nameShort: String? = null
        private set

    private var providedImageUrl: String? = null
    internal val imageUrl
        get() = providedImageUrl?.buildImageUrl()

    @DrawableRes
    internal var resourceId: Int = 0
        private set

    constructor(parcel: Parcel) : this(parcel.readInt()) {
        name = parcel.readString()
        nameShort = parcel.readString()
        providedImageUrl = parcel.readString()

        var count = parcel.readInt()
        if (count > 0) {
            // The count > 0 check before the do-while keeps a zero count from reading a string.
            do {
                watchMiIds.add(parcel.readString()!!)
                count--
            }
            while (count > 0)
        }

        // Read last because writeToParcel writes it after the id list.
        resourceId = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(sportId)
        parcel.writeString(name)
        parcel.writeString(nameShort)
        parcel.writeString(providedImageUrl)

        parcel.writeInt(watchMiIds.size)
        watchMiIds.forEach { watchMiId ->
            parcel.writeString(watchMiId)
        }

        parcel.writeInt(resourceId)
    }

    override fun describeContents() = 0
}
