/*
 * Holds one named stream URL, built from JSON by fromJson and carried across Android parcels;
 * Source collects its providers from these.
 */
package de.evlator.wse.data

import android.os.Parcel
import android.os.Parcelable
// aliased so the JSONObject member optString does not shadow the extension
import de.evlator.jsonx.optString as optStringOrNull
import org.json.JSONObject

data class StreamProvider(
    internal val name: String,
    internal val url: String
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StreamProvider> {
            override fun createFromParcel(source: Parcel) = StreamProvider(source)
            override fun newArray(size: Int) = arrayOfNulls<StreamProvider?>(size)
        }

        fun fromJson(jsonObject: JSONObject?): StreamProvider? {
            // Both values must be present and not blank, otherwise fromJson returns null; a null
            // object also yields null.
            val name = jsonObject?.optStringOrNull("name")?.takeIf(String::isNotBlank)
            val url = jsonObject?.optStringOrNull("url")?.takeIf(String::isNotBlank)

            return if (name != null && url != null) {
                StreamProvider(name, url)
            } else {
                null
            }
        }
    }

    /**
     * Reads name and then url, matching writeToParcel; a null string in the parcel makes the !!
     * throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(url)
    }

    override fun describeContents() = 0
}
