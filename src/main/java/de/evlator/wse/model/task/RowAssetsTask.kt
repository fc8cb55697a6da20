/*
 * Fetches broadcast assets from a full URL supplied by the caller rather than from the DataVault
 * base. The ".lab" test that picks the password runs on that path, and no time window or extra
 * parameters are added before auth insertion and checksum. Parsing matches the calendar task: each
 * array element's "asset" object becomes a BroadcastAsset and goes into aOutAssets.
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
import de.evlator.wse.model.listener.IRequestCallback
import de.evlator.wse.utils.appendChecksum
import de.evlator.wse.utils.insertAuth
import java.net.URL

/**
 * rowId plays no part in building the request; it rides on the task so the receiver of onFinish or
 * onFailure can tell rows apart.
 */
class RowAssetsTask(
		private val callback: IRequestCallback<RowAssetsTask>?,
		internal val rowId: Long,
		private val path: String
) : HttpClientJsonReaderTask() {

	companion object {
		private const val TAG = "RowAssetsTask"
	}

	override val url: URL get() {
		val myContext: Context = Application.instance!!.applicationContext
		return buildUrl(myContext)
	}

	private fun buildUrl(ctx: Context): URL {
		// use other pass for .lab domain
		val authPass = if (path.contains(".lab")) {
			ctx.getString(R.string.broadcastDataAuthPass_dev)
		} else {
			ctx.getString(R.string.broadcastDataAuthPass)
		}

		// Parsing and rebuilding adds no query parameters; path must already be absolute, since
		// nothing is prefixed to it.
		val strUri = Uri.parse(path)
				.buildUpon()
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
			// Entries without a usable "asset" object are dropped when fromJson returns null.
			json?.let { BroadcastAsset.fromJson(it.optJSONObject("asset")) }?.also { lst.add(it) }
		}

		// store values in members
		aOutAssets.addAll(lst)

		reader.endArray()
	}

	/**
	 * Both callbacks pass the task, giving access to rowId and aOutAssets.
	 */
	override fun onFinish() = callback?.onFinish(this) ?: Unit
	override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) = callback?.onFailure(this, errorCode, suggestionCode, exception) ?: Unit
}
