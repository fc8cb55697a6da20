/*
 * Parses a source record from JSON and carries it across Android parcels. fromJson returns null
 * unless the id is usable; otherwise it copies five optional strings and collects stream providers
 * through StreamProvider.fromJson. The parcel constructor must read values in exactly the order
 * writeToParcel writes them: id, five strings, a count, then that many providers. Only sourceId
 * sits in the primary constructor, so the data-class equals and hashCode compare ids alone.
 */
package de.evlator.wse.data

import android.os.Parcel
import android.os.Parcelable
// aliased so the JSONObject member optString does not shadow the extension
import de.evlator.jsonx.optString as optStringOrNull
import de.evlator.wse.utils.buildImageUrl
import org.json.JSONObject

data class Source(
    internal val sourceId: String
) : Parcelable {

    companion object {
        const val NO_SOURCE_ID = "0"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Source> {
            override fun createFromParcel(parcel: Parcel) = Source(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Source?>(size)
        }

        fun fromJson(jsonObject: JSONObject?): Source? {
            if (jsonObject == null) {
                return null
            }

            val sourceId = jsonObject.optStringOrNull("sourceId")
            // Ids that are blank, equal to NO_SOURCE_ID or the literal text "null" count as
            // absent, so {"sourceId":"0"} gives null rather than a Source.
            if (sourceId == null || sourceId.isBlank() || sourceId == NO_SOURCE_ID || sourceId == "null") {
                return null
            }

            return Source(sourceId).also { source ->
                source.name = jsonObject.optStringOrNull("name")
                source.shortName = jsonObject.optStringOrNull("shortName")
                source.providedImageUrl = jsonObject.optStringOrNull("image_url")
                source.deepLink = jsonObject.optStringOrNull("deepLink")
                source.appStoreLink = jsonObject.optStringOrNull("appStore")

                jsonObject.optJSONArray("streamProvider")?.let { streamProviders ->

                    val count = streamProviders.length()
                    for (i in 0 until count) {
                        // Each element is guarded on its own, so an entry that throws is skipped
                        // while the rest still load; entries that are not objects or that
                        // StreamProvider.fromJson rejects are dropped without notice.
                        try {
                            streamProviders.optJSONObject(i)?.let { json ->
                                StreamProvider.fromJson(json)?.let {
                                    source.streamProviders.add(it)
                                }
                            }
                        }
                        catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    internal var name: String? = null
        private set

    internal var shortName: String? = null
        private set

    private var providedImageUrl: String? = null

    /**
     * Derived on every access from providedImageUrl, and null when no image_url was given.
     */
    internal val imageUrl get() = providedImageUrl?.buildImageUrl()

    internal var deepLink: String? = null
        private set

    internal var appStoreLink: String? = null
        private set

    internal val streamProviders = mutableListOf<StreamProvider>()

    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        name = parcel.readString()
        shortName = parcel.readString()
        providedImageUrl = parcel.readString()
        deepLink = parcel.readString()
        appStoreLink = parcel.readString()

        // The count is written just before the providers, and a count of zero reads nothing more.
        var count = parcel.readInt()
        if (count > 0) {
            val classLoader = StreamProvider::class.java.classLoader
            while (count > 0) {
                // StreamProvider's class loader lets the parcel locate that class while
                // unparceling; a null entry makes the !! throw.
                val streamProvider = parcel.readParcelable<StreamProvider>(classLoader)!!
                streamProviders.add(streamProvider)

                count--
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sourceId)
        parcel.writeString(name)
        parcel.writeString(shortName)
        parcel.writeString(providedImageUrl)
        parcel.writeString(deepLink)
        parcel.writeString(appStoreLink)

        // The size is written first so that the parcel constructor knows how many providers
        // follow.
        parcel.writeInt(streamProviders.size)
        streamProviders.forEach { streamProvider ->
            parcel.writeParcelable(streamProvider, flags)
        }
    }

    override fun describeContents() = 0
}
