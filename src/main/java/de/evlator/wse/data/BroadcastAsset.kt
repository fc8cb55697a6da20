/*
 * Holds one broadcast entry. It is built from a JSON object by fromJson or rebuilt from a Parcel,
 * and the UI then asks it for German time labels, deep links, stream providers and sport-type
 * matches. writeToParcel and the Parcel constructor must write and read the same fields in the
 * same order. Start and end strings are parsed against DataVault.POSSIBLE_TIME_FORMATS in UTC.
 * Each formatted label is cached once it is non-empty, so later calls return the same text even
 * after the day changes. Several lookups fall back from the asset's own data to the source or
 * sport type that Settings returns.
 */
package de.evlator.wse.data

import android.os.Parcel
import android.os.Parcelable
import de.evlator.jsonx.JsonUtils
import de.evlator.player_library.util.JSONUtils
import de.evlator.wse.utils.Helper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * The no-argument constructor is private, so instances come only from fromJson or the Parcel
 * constructor. Both of these assign the lateinit id.
 */
class BroadcastAsset private constructor(): Parcelable {
	private var assetType: String? = null
	/**
	 * Stays -1 only if nothing sets it. fromJson overwrites it with optInt, which yields 0 when
	 * durationSeconds is missing.
	 */
	private var duration: Int = -1
	private val actors = mutableListOf<String>()
	private var live: Boolean = false
	/**
	 * These caches are filled lazily by the label getters and never cleared. They are not
	 * parceled, so a rebuilt copy computes its labels again.
	 */
	private var cachedStartTimeFmt: String? = null
	private var cachedEndTimeFmt: String? = null
	private var cachedStartTimeFmtDetail: String? = null
	/**
	 * Genre ids in JSON order. fromJson skips duplicates, and the sport-type lookups below compare
	 * against these lists.
	 */
	internal val genreBroad = arrayListOf<String>()
	internal val genreMedium = arrayListOf<String>()
	internal var uiGenre: String? = null
	internal val streamProvider: MutableList<StreamProvider> = arrayListOf()

	internal lateinit var id: String
	internal var sourceId: String? = null
	internal var startTime: String? = null
	internal var endTime: String? = null
	internal var title: String? = null
	internal var subTitle: String? = null
	internal var mediaContentUrl: String? = null
	internal var imageUrl: String? = null
	internal var description: String? = null
	internal var competition: String? = null

	/**
	 * Every read here must match the write order in writeToParcel. Moving one read shifts all the
	 * fields after it. id uses !!, so a parcel holding a null id throws.
	 */
	constructor(parcel: Parcel) : this() {
		assetType = parcel.readString()
		id = parcel.readString()!!
		sourceId = parcel.readString()
		startTime = parcel.readString()
		endTime = parcel.readString()
		title = parcel.readString()
		subTitle = parcel.readString()
		mediaContentUrl = parcel.readString()
		imageUrl = parcel.readString()
		duration = parcel.readInt()
		live = parcel.readInt() == 1

		run {
			// A count is written first, then that many strings. A count of zero or less adds
			// nothing.
			var cnt = parcel.readInt()
			if (cnt > 0) {
				while (cnt > 0) {
					actors.add(parcel.readString()!!)
					cnt--
				}
			}
		}

		description = parcel.readString()
		competition = parcel.readString()
		uiGenre = parcel.readString()

		run {
			var cnt = parcel.readInt()
			if (cnt > 0) {
				while (cnt > 0) {
					genreBroad.add(parcel.readString()!!)
					cnt--
				}
			}
		}

		run {
			var cnt = parcel.readInt()
			if (cnt > 0) {
				while (cnt > 0) {
					genreMedium.add(parcel.readString()!!)
					cnt--
				}
			}
		}
		
		run {
			val cnt = parcel.readInt()
			if (cnt > 0) {
				// StreamProvider's own class loader is passed so that readParcelable can resolve
				// the class named in the parcel.
				val cl = StreamProvider::class.java.classLoader
				for (i in 0 until cnt)
					streamProvider.add(parcel.readParcelable<StreamProvider>(cl)!!)
			}
		}
	}

	internal val startTimeFmt: String? get() {
		// A label is built only while the cache is null or empty and startTime is set. If
		// startDate fails to parse, the cache stays null and the next call tries again.
		if (cachedStartTimeFmt.isNullOrEmpty() && !startTime.isNullOrEmpty()) {
			startDate?.let { startDate ->
				val startCal = Helper.getCalendarInstance().apply { time = startDate }
				// Both calendars come from the same helper, so the day difference compares them in
				// one setting.
				val nowCal = Helper.getCalendarInstance().apply { timeInMillis = System.currentTimeMillis() }

				when {
					// The order of the branches matters: the > 5 test must come before the >= 2
					// test. For example, a difference of 3 gives the weekday name plus the time,
					// and 7 gives day.month. with a trailing dot. Values below zero reach else,
					// which omits the dot after the month. Calendar months are zero-based, so
					// March gives 2 - 0 + 1 = 3, printed as 03.
					Helper.getDaysDiff(nowCal, startCal) > 5 ->
						cachedStartTimeFmt = String.format(Locale.GERMAN, "%02d.%02d. " + 0x2022.toChar() + " %02d:%02d Uhr", startCal[Calendar.DAY_OF_MONTH], startCal[Calendar.MONTH] - Calendar.JANUARY + 1, startCal[Calendar.HOUR_OF_DAY], startCal[Calendar.MINUTE])

					Helper.getDaysDiff(nowCal, startCal) >= 2 ->
						cachedStartTimeFmt = SimpleDateFormat("EEEE", Locale.GERMAN).format(startCal.time) +
								String.format(Locale.GERMAN, " " + 0x2022.toChar() + " %02d:%02d Uhr", startCal[Calendar.HOUR_OF_DAY], startCal[Calendar.MINUTE])

					Helper.getDaysDiff(nowCal, startCal) == 1 ->
						cachedStartTimeFmt = String.format(Locale.GERMAN, "Morgen " + 0x2022.toChar() + " %02d:%02d Uhr", startCal[Calendar.HOUR_OF_DAY], startCal[Calendar.MINUTE])

					Helper.getDaysDiff(nowCal, startCal) == 0 ->
						cachedStartTimeFmt = String.format(Locale.GERMAN, "Heute " + 0x2022.toChar() + " %02d:%02d Uhr", startCal[Calendar.HOUR_OF_DAY], startCal[Calendar.MINUTE])

					else ->
						cachedStartTimeFmt = String.format(Locale.GERMAN, "%02d.%02d " + 0x2022.toChar() + " %02d:%02d Uhr", startCal[Calendar.DAY_OF_MONTH], startCal[Calendar.MONTH] - Calendar.JANUARY + 1, startCal[Calendar.HOUR_OF_DAY], startCal[Calendar.MINUTE])
				}
			}
		}

		return cachedStartTimeFmt
	}

	/**
	 * Same caching and branch order as startTimeFmt; only the 2 to 5 day case adds the date
	 * after the weekday.
	 */
	internal val startTimeFmtDetail: String? get() {
		if (cachedStartTimeFmtDetail.isNullOrEmpty() && !startTime.isNullOrEmpty()) {
			startDate?.let { startDate ->
				val startCal = Helper.getCalendarInstance().apply { time = startDate }
				val nowCal = Helper.getCalendarInstance().apply { timeInMillis = System.currentTimeMillis() }

				when {
					Helper.getDaysDiff(nowCal, startCal) > 5 ->
						cachedStartTimeFmtDetail = String.format(Locale.GERMAN, "%02d.%02d. " + 0x2022.toChar() + " %02d:%02d Uhr", startCal[Calendar.DAY_OF_MONTH], startCal[Calendar.MONTH] - Calendar.JANUARY + 1, startCal[Calendar.HOUR_OF_DAY], startCal[Calendar.MINUTE])

					// This branch differs from startTimeFmt. With a difference of 3, a start on 12
					// March at 20:15 yields the weekday, then " 12.03.", then the separator and
					// "20:15 Uhr".
					Helper.getDaysDiff(nowCal, startCal) >= 2 ->
						cachedStartTimeFmtDetail = SimpleDateFormat("EEEE", Locale.GERMAN).format(startCal.time) +
								String.format(Locale.GERMAN, " %02d.%02d. " + 0x2022.toChar() + " %02d:%02d Uhr", startCal[Calendar.DAY_OF_MONTH], startCal[Calendar.MONTH] - Calendar.JANUARY + 1, startCal[Calendar.HOUR_OF_DAY], startCal[Calendar.MINUTE])

					Helper.getDaysDiff(nowCal, startCal) == 1 ->
						cachedStartTimeFmtDetail = String.format(Locale.GERMAN, "Morgen " + 0x2022.toChar() + " %02d:%02d Uhr", startCal[Calendar.HOUR_OF_DAY], startCal[Calendar.MINUTE])

					Helper.getDaysDiff(nowCal, startCal) == 0 ->
						cachedStartTimeFmtDetail = String.format(Locale.GERMAN, "Heute " + 0x2022.toChar() + " %02d:%02d Uhr", startCal[Calendar.HOUR_OF_DAY], startCal[Calendar.MINUTE])

					else ->
						cachedStartTimeFmtDetail = String.format(Locale.GERMAN, "%02d.%02d " + 0x2022.toChar() + " %02d:%02d Uhr", startCal[Calendar.DAY_OF_MONTH], startCal[Calendar.MONTH] - Calendar.JANUARY + 1, startCal[Calendar.HOUR_OF_DAY], startCal[Calendar.MINUTE])
				}
			}
		}

		return cachedStartTimeFmtDetail
	}

	internal val endTimeFmt: String? get() {
		// Only hour and minute are used. An end that lands on 21:45 in the helper calendar gives
		// "21:45 Uhr". The result is cached like the start labels.
		if (cachedEndTimeFmt.isNullOrEmpty() && !endTime.isNullOrEmpty()) {
			endDate?.let {
				val endCal = Helper.getCalendarInstance().apply { time = it }

				cachedEndTimeFmt = String.format(Locale.GERMAN, "%02d:%02d Uhr",
						endCal[Calendar.HOUR_OF_DAY], endCal[Calendar.MINUTE])
			}
		}

		return cachedEndTimeFmt
	}

	internal val endDate: Date? get() {
		// Each format is tried in order with a new SimpleDateFormat set to UTC. The first one that
		// parses wins. A failure is swallowed and the next format is tried, and null is returned
		// when none match or endTime is empty.
		var res: Date? = null
		if (!endTime.isNullOrEmpty()) {
			try {
				for (format in DataVault.POSSIBLE_TIME_FORMATS) {
					try {
						res = SimpleDateFormat(format, Locale.GERMAN).apply {
							timeZone = TimeZone.getTimeZone("UTC")
						}.parse(endTime)
						break
					}
					catch (ignored: Throwable) {
					}
				}
			}
			catch (t: Throwable) {
				// Reached only by errors outside a single parse, such as ones from iterating the
				// format list. The result is then whatever res held.
				t.printStackTrace()
			}
		}

		return res
	}

	/**
	 * Same parsing rules as endDate, applied to startTime.
	 */
	internal val startDate: Date? get() {
		var res: Date? = null
		if (!startTime.isNullOrEmpty()) {
			try {
				for (format in DataVault.POSSIBLE_TIME_FORMATS) {
					try {
						res = SimpleDateFormat(format, Locale.GERMAN).apply {
							timeZone = TimeZone.getTimeZone("UTC")
						}.parse(startTime)
						break
					}
					catch (ignored: Throwable) {
					}
				}
			}
			catch (t: Throwable) {
				t.printStackTrace()
			}
		}

		return res
	}
	
	/**
	 * True when either genre list shares at least one id with the sport type's watchMiIds. False
	 * when Settings has no sport type for sportId.
	 */
	internal fun hasSportTypeBySportId(sportId: Int): Boolean {
		Settings.getSportTypeBySportId(sportId)?.let {
			if (!Collections.disjoint(genreBroad, it.watchMiIds))
				return true
			if (!Collections.disjoint(genreMedium, it.watchMiIds))
				return true
		}

		return false
	}
	
	/**
	 * The parameter shadows the property, so this. is needed. Because the parameter is non-null,
	 * an asset with a null sourceId never matches.
	 */
	internal fun isFromSource(sourceId: String): Boolean = sourceId == this.sourceId

	internal fun hasDeepLinkSortOf(): Boolean {
		// Uses the same precedence as getDeepLinkSortOf: the asset's own mediaContentUrl, then the
		// source's deepLink. The two must stay in step so that a true result here means a non-null
		// link there.
		if (!mediaContentUrl.isNullOrBlank())
			return true

		Settings.getSourceById(sourceId)?.let {
			if (!it.deepLink.isNullOrBlank())
				return true
		}
		
		return false
	}

	internal fun getDeepLinkSortOf(): String? {
		if (!mediaContentUrl.isNullOrBlank())
			return mediaContentUrl

		Settings.getSourceById(sourceId)?.let {
			if (!it.deepLink.isNullOrBlank())
				return it.deepLink
		}

		return null
	}
	
	/**
	 * A non-blank competition wins. Otherwise the name of the first sport type found in the genres
	 * is used, or null.
	 */
	internal val competitionStringSortOf: String? get() {
		if (!competition.isNullOrBlank())
			return competition

		return getFirstAssignedSportType()?.name
	}

	internal fun getFirstAssignedSportType(): SportType? {
		// genreBroad is searched fully before genreMedium, and the first id that Settings maps to
		// a sport type is returned.
		genreBroad.forEach {
			Settings.getSportTypeByWatchMiId(it)?.let { st ->
				return st
			}
		}

		genreMedium.forEach {
			Settings.getSportTypeByWatchMiId(it)?.let { st ->
				return st
			}
		}

		return null
	}

	/**
	 * Broad ids are compared only with broad ids and medium only with medium. A broad id that
	 * appears in the other asset's medium list does not count.
	 */
	internal fun hasMatchingSportTypeWatchMiId(bAsset: BroadcastAsset): Boolean {
		if (!Collections.disjoint(genreBroad, bAsset.genreBroad))
			return true
		if (!Collections.disjoint(genreMedium, bAsset.genreMedium))
			return true
		
		return false
	}

	internal fun hasStreamProviderSortOf(): Boolean {
		// The asset's own providers are used first, then the source's list. The result is false if
		// Settings knows no source for sourceId.
		var res = streamProvider.size > 0
		if (!res) {
			Settings.getSourceById(sourceId)?.let {
				res = it.streamProviders.size > 0
			}
		}

		return res
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * The order of fields here is the contract with the Parcel constructor. Add new fields at the
	 * same position in both.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(assetType)
		dest.writeString(id)
		dest.writeString(sourceId)
		dest.writeString(startTime)
		dest.writeString(endTime)
		dest.writeString(title)
		dest.writeString(subTitle)
		dest.writeString(mediaContentUrl)
		dest.writeString(imageUrl)
		dest.writeInt(duration)
		dest.writeInt(if (live) 1 else 0)

		dest.writeInt(actors.size)
		actors.forEach(dest::writeString)
		
		dest.writeString(description)
		dest.writeString(competition)
		dest.writeString(uiGenre)

		dest.writeInt(genreBroad.size)
		genreBroad.forEach(dest::writeString)

		dest.writeInt(genreMedium.size)
		genreMedium.forEach(dest::writeString)
		
		dest.writeInt(streamProvider.size)
		// writeParcelable stores the class name with the data, which readParcelable uses together
		// with the class loader passed on the read side.
		streamProvider.forEach { dest.writeParcelable(it, flags) }
	}

	companion object {
		@JvmField 
		val CREATOR: Parcelable.Creator<BroadcastAsset> = object : Parcelable.Creator<BroadcastAsset> {
			override fun createFromParcel(parcel: Parcel): BroadcastAsset {
				return BroadcastAsset(parcel)
			}

			override fun newArray(size: Int): Array<BroadcastAsset?> {
				return arrayOfNulls(size)
			}
		}
		
		private const val TAG = "BroadcastAsset"

		/**
		 * Returns null for null input, for a missing assetId, or when anything throws during
		 * parsing (the stack trace is printed). A partly filled asset is never returned.
		 */
		fun fromJson(jsonObject: JSONObject?): BroadcastAsset? {
			jsonObject ?: return null
		
			try {
				val id = JsonUtils.optString(jsonObject, "assetId") ?: return null
				val res = BroadcastAsset().apply {
					this.id = id

					assetType = JsonUtils.optString(jsonObject, "assetType")

					sourceId = JsonUtils.optString(jsonObject, "sourceId")
					startTime = JsonUtils.optString(jsonObject, "availabilityStartTime")
					endTime = JsonUtils.optString(jsonObject, "availabilityEndTime")
					duration = jsonObject.optInt("durationSeconds")
					// Title and subtitle take only the German entry under "deu" of their nested
					// objects, or null if the object is absent.
					title = jsonObject.optJSONObject("titles")?.let { JsonUtils.optString(it, "deu") }
					subTitle = jsonObject.optJSONObject("subtitles")?.let { JsonUtils.optString(it, "deu") }
					live = JsonUtils.optBoolean(jsonObject, "live")
				}
				
				// At most two actors are collected: the canonical name of the first entry in array
				// "113" and then of the first in "114".
				jsonObject.optJSONObject("persons")?.let {
					it.optJSONArray("113")?.let {
						if (it.length() > 0) {
							it.optJSONObject(0)?.let {
								JsonUtils.optString(it, "canonical")?.let {
									res.actors.add(it)
								}
							}
						}
					}

					it.optJSONArray("114")?.let {
						if (it.length() > 0) {
							it.optJSONObject(0)?.let {
								JsonUtils.optString(it, "canonical")?.let {
									res.actors.add(it)
								}
							}
						}
					}
				}
				
				jsonObject.optJSONObject("synopses")?.let {
					it.optJSONObject("long")?.let {
						res.description = JsonUtils.optString(it, "deu")
					}

					it.optJSONObject("competition")?.let {
						res.competition = JSONUtils.optString(it, "deu")
					}
				}
				
				// org.json's optString returns a string for every index, so entries are stored as
				// strings and duplicates are skipped.
				jsonObject.optJSONArray("genreBroad")?.let { ja ->
					for (idx in 0 until ja.length()) {
						ja.optString(idx)?.let { genreId ->
							if (!res.genreBroad.contains(genreId))
								res.genreBroad.add(genreId)
						}
					}
				}
				
				jsonObject.optJSONArray("genreMedium")?.let { ja ->
					for (idx in 0..(ja.length() - 1)) {
						ja.optString(idx)?.let { genreId ->
							if (!res.genreMedium.contains(genreId))
								res.genreMedium.add(genreId)
						}
					}
				}

				// optString returns "" for a missing deu, so uiGenre can be set to empty. The loop
				// continues until an entry gives a non-empty value. The "broad" array is consulted
				// only when "1" yields nothing.
				jsonObject.optJSONObject("uiGenres")?.let { jo ->
					jo.optJSONArray("1")?.let { ja ->
						for (idx in 0 until ja.length()) {
							ja.optJSONObject(idx)?.let {
								it.optString("deu")?.let {
									res.uiGenre = it
								}
							}

							if (!res.uiGenre.isNullOrEmpty()) {
								break
							}
						}
					}

					if (res.uiGenre.isNullOrEmpty()) {
						jo.optJSONArray("broad")?.let { ja ->
							for (idx in 0 until ja.length()) {
								ja.optJSONObject(idx)?.let {
									it.optString("deu")?.let {
										res.uiGenre = it
									}
								}

								if (!res.uiGenre.isNullOrEmpty()) {
									break
								}
							}
						}
					}
				}

				// Among images, the widest wins. Ties keep the earlier one, and an image with
				// width 0 or no width never beats the starting 0. Only the first thumbnail URL,
				// the first web content URL, and web links with both caption and url (as
				// StreamProviders, in order) are kept.
				jsonObject.optJSONArray("media")?.let { ja ->
					var maxImgWidth = 0
					var imgUrl: String? = null

					for (idx in 0 until ja.length()) {
						ja.optJSONObject(idx)?.let { jMedia ->
							JsonUtils.optString(jMedia, "type")?.let { media_type ->
								when (media_type) {
									"thumbnail" -> imgUrl = imgUrl ?: JsonUtils.optString(jMedia, "url")

									"image" -> {
										val imgWidth = jMedia.optInt("width")

										if (imgWidth > maxImgWidth) {
											res.imageUrl = JsonUtils.optString(jMedia, "url")
											maxImgWidth = imgWidth
										}
									}

									"content" -> {
										if ("web" == JsonUtils.optString(jMedia, "platform")) {
											res.mediaContentUrl = res.mediaContentUrl ?: JsonUtils.optString(jMedia, "url")
										}
									}

									"link" -> {
										if ("web" == JsonUtils.optString(jMedia, "platform")) {
											val caption = JSONUtils.optString(jMedia, "caption")
											val url = JsonUtils.optString(jMedia, "url")

											if (!caption.isNullOrBlank() && !url.isNullOrBlank()) {
												val sp = StreamProvider(caption, url)
												res.streamProvider.add(sp)
											}
										}
									}
								}
							}
						}
					}

					// fall back to the first thumbnail when no image was found
					if (res.imageUrl == null)
						res.imageUrl = imgUrl
				}

				return res
			}
			catch (t: Throwable) {
				t.printStackTrace()
			}
			
			return null
		}
	}
}
