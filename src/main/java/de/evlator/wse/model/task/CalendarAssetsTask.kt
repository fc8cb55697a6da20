/*
 * Fetches broadcast assets for a date window from the data base URI held in DataVault. buildUrl
 * appends the window and calendar parameters, inserts the auth name and a password chosen by
 * whether the base URI contains ".lab", then appends the checksum. onProcess reads a top-level
 * array, turns each element's "asset" object into a BroadcastAsset and adds the results to
 * aOutAssets. The callbacks hand the task itself back, so a caller can read date, dayCount and the
 * assets.
 */
package de.evlator.wse.model.task

import android.content.Context
import android.net.Uri
import de.lorvanix.wsesportapp.R
import de.evlator.httpx.HttpClientJsonReaderTask
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.optJSONObject
import de.evlator.wse.app.Application
import de.evlator.wse.data.BroadcastAsset
import de.evlator.wse.data.DataVault
import de.evlator.wse.model.listener.IRequestCallback
import de.evlator.wse.utils.appendCalendarDataParams
import de.evlator.wse.utils.appendChecksum
import de.evlator.wse.utils.appendTimeWindow
import de.evlator.wse.utils.insertAuth
import java.net.URL

/**
 * The default dayCount of 0 requests a one-day window starting at date; each further day adds one.
 */
class CalendarAssetsTask(
		private val callback: IRequestCallback<CalendarAssetsTask>?,
		internal val date: Int,
		internal val dayCount: Int = 0
) : HttpClientJsonReaderTask() {

	companion object {
		private const val TAG = "CalendarAssetsTask"
	}

	override val url: URL get() {
		val myContext: Context = Application.instance!!.applicationContext
		return buildUrl(myContext)
	}

	private fun buildUrl(ctx: Context): URL {
		// use other pass for .lab domain
		val authPass = if (DataVault.sDataBaseUri?.contains(".lab") == true) {
			ctx.getString(R.string.broadcastDataAuthPass_dev)
		} else {
			ctx.getString(R.string.broadcastDataAuthPass)
		}

		// The query is built first and turned into a string, auth is inserted into that string,
		// and only then is the checksum appended.
		val strUri = Uri.parse(DataVault.sDataBaseUri + ctx.getString(R.string.uri_data_calendar_data))
				.buildUpon()
				.appendTimeWindow(date, dayCount)
				.appendCalendarDataParams()
				.toString()

		return URL(strUri.insertAuth(ctx.getString(R.string.broadcastDataAuthName), authPass)).appendChecksum()
	}

	////////////////////////////////////////////////////////////////////////
	/// callbacks
	////////////////////////////////////////////////////////////////////////

	val aOutAssets = ArrayList<BroadcastAsset>()

	override fun onProcess(reader: JsonReader) {
		if (!reader.optBeginArray()) return // '['

		val lst = mutableListOf<BroadcastAsset>()
		while (reader.hasNext()) {
			val json = reader.optJSONObject()
			// Elements that are not objects, or whose "asset" yields null from fromJson, are
			// skipped.
			json?.let { BroadcastAsset.fromJson(it.optJSONObject("asset")) }?.also { lst.add(it) }
		}

		// store values in members
		aOutAssets.addAll(lst)

		reader.endArray()
	}

	override fun onFinish() = callback?.onFinish(this) ?: Unit
	override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) = callback?.onFailure(this, errorCode, suggestionCode, exception) ?: Unit
}
