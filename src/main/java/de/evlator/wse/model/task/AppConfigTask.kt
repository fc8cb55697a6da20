/*
 * Downloads the app configuration as JSON and parses it into the task's out fields. The url getter
 * builds the address from string resources, choosing the test or live config path from
 * PreferencesVault and appending a checksum last. onProcess streams the top-level object and hands
 * each known key to a helper that fills its out fields, logging and skipping unknown keys.
 * onFinish and onFailure pass the task itself to the callback, which is how a caller reaches the
 * parsed values.
 */
package de.evlator.wse.model.task

import android.content.Context
import android.net.Uri
import de.lorvanix.wsesportapp.R
import de.evlator.httpx.HttpClientJsonReaderTask
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.optJSONObject
import de.evlator.wse.app.Application
import de.evlator.wse.data.Promotion
import de.evlator.wse.data.Row
import de.evlator.wse.data.SimpleAd
import de.evlator.wse.data.Source
import de.evlator.wse.data.SportType
import de.evlator.wse.model.listener.IRequestCallback
import de.evlator.wse.utils.Log
import de.evlator.wse.utils.PreferencesVault
import de.evlator.wse.utils.appendChecksum
import java.net.URL

/**
 * A null callback is allowed; onFinish and onFailure then just return Unit without notifying
 * anyone.
 */
class AppConfigTask(private val callback: IRequestCallback<AppConfigTask>?) : HttpClientJsonReaderTask() {

	companion object {
		private const val TAG = "AppConfigTask"
	}

	/**
	 * The address is rebuilt on every access, so a change of the test-system preference takes
	 * effect on the next read; Application.instance must already be set or the !! throws.
	 */
	override val url: URL get() {
		val myContext: Context = Application.instance!!.applicationContext
		return buildUrl(myContext)
	}

	private fun buildUrl(ctx: Context): URL {
		val isTest = PreferencesVault.isTestSystem(ctx)
		var uriConfig = ctx.getString(if (isTest) R.string.uri_data_app_config_test else R.string.uri_data_app_config)
		// The relative config path is appended to the base string before parsing, and
		// appendChecksum runs on the fully assembled URL.
		return URL(Uri.parse(ctx.getString(R.string.data_url_base) + uriConfig).buildUpon().toString()).appendChecksum()
	}

	////////////////////////////////////////////////////////////////////////
	/// output
	////////////////////////////////////////////////////////////////////////
	var outDataUrl: String? = null
		private set
	var outSources: List<Source>? = null
		private set
	var outSportTypes: List<SportType>? = null
		private set
	var outUrlImprint: String? = null
		private set
	var outUrlPrivacy: String? = null
		private set
	var outUrlContact: String? = null
		private set
	val outPromotions = mutableListOf<Promotion>()
	val outRows = mutableListOf<Row>()
	val outAdsListing = mutableListOf<SimpleAd>()
	val outAdsSlider = mutableListOf<SimpleAd>()
	/**
	 * Stays at -1 when the "expires" key is absent or the body is not an object.
	 */
	var outExpires: Long = -1
		private set

	////////////////////////////////////////////////////////////////////////
	/// callbacks
	////////////////////////////////////////////////////////////////////////

	override fun onProcess(reader: JsonReader) {
		// If the body does not open with an object, nothing is read and every output keeps its
		// initial value.
		if (!reader.optBeginObject()) return // '{'

		var baseUrl: String? = null
		var expires: Long = -1
		// baseUrl and expires sit in locals and reach the out fields only after endObject returns,
		// while the helpers write links, sources, sports and homescreen into their out fields as
		// soon as each is read.
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"baseUrl" -> baseUrl = reader.optString(null)
				"expires" -> expires = reader.optLong(-1L)
				"links" -> readLinks(reader)

				"sources" -> readSources(reader)
				"sports" -> readSportTypes(reader)

				"homescreen" -> readHomeScreen(reader)

				else -> {
					Log.e(TAG, "Unknown element $name found")
					// skipValue consumes the whole value, nested content included, so the next
					// nextName lands on the following key.
					reader.skipValue()
				}
			}
		}
		reader.endObject()

		// store values in members
		outExpires = expires
		outDataUrl = baseUrl
	}

	/**
	 * Each of the four arrays collects only entries for which fromJson returns non-null; dropped
	 * entries are not logged.
	 */
	private fun readHomeScreen(reader: JsonReader) {
		if (!reader.optBeginObject()) return // '{'

		val lstPromos = mutableListOf<Promotion>()
		val lstRows = mutableListOf<Row>()
		val lstAdsListing = mutableListOf<SimpleAd>()
		val lstAdsSlider = mutableListOf<SimpleAd>()

		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"promo" -> {
					if (reader.optBeginArray()) {
						while (reader.hasNext()) {
							Promotion.fromJson(reader.optJSONObject())?.also { lstPromos.add(it) }
						}
						reader.endArray()
					}
				}
				"slider" -> {
					if (reader.optBeginArray()) {
						while (reader.hasNext()) {
							Row.fromJson(reader.optJSONObject())?.also { lstRows.add(it) }
						}
						reader.endArray()
					}
				}
				"adsListing" -> {
					if (reader.optBeginArray()) {
						while (reader.hasNext()) {
							SimpleAd.fromJson(reader.optJSONObject())?.also { lstAdsListing.add(it) }
						}
						reader.endArray()
					}
				}
				"adsSlider" -> {
					if (reader.optBeginArray()) {
						while (reader.hasNext()) {
							SimpleAd.fromJson(reader.optJSONObject())?.also { lstAdsSlider.add(it) }
						}
						reader.endArray()
					}
				}
				else -> {
					Log.e(TAG, "Unknown element $name in homeScreen found")
					reader.skipValue()
				}
			}
		}
		reader.endObject()

		// store values in members
		outPromotions.addAll(lstPromos)
		outRows.addAll(lstRows)
		outAdsListing.addAll(lstAdsListing)
		outAdsSlider.addAll(lstAdsSlider)
	}

	private fun readSources(reader: JsonReader) {
		if (!reader.optBeginArray()) return // '['

		val lst = mutableListOf<Source>()
		while (reader.hasNext()) {
			// Non-object elements are filtered out before Source.fromJson, and entries it rejects
			// as null are dropped too.
			reader.optJSONObject()?.let { Source.fromJson(it) }?.also { lst.add(it) }
		}
		reader.endArray()

		// Replaced wholesale: a missing "sources" key leaves null, an empty array gives an empty
		// list, and a repeated key keeps the last one.
		outSources = lst
	}

	private fun readSportTypes(reader: JsonReader) {
		if (!reader.optBeginArray()) return // '['

		val lst = mutableListOf<SportType>()
		while (reader.hasNext()) {
			reader.optJSONObject()?.let { SportType.fromJson(it) }?.also { lst.add(it) }
		}
		reader.endArray()

		outSportTypes = lst
	}

	/**
	 * All three link fields are assigned together at the end, so a link missing from this object
	 * ends up null.
	 */
	private fun readLinks(reader: JsonReader) {
		if (!reader.optBeginObject()) return // '{'

		var imprint: String? = null
		var privacy: String? = null
		var contact: String? = null

		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"imprint" -> imprint = reader.optString(null)
				"privacy" -> privacy = reader.optString(null)
				"contact" -> contact = reader.optString(null)
				else -> {
					Log.e(TAG, "Unknown element $name in links found")
					reader.skipValue()
				}
			}
		}

		reader.endObject()

		outUrlImprint = imprint
		outUrlPrivacy = privacy
		outUrlContact = contact
	}



	/**
	 * The elvis to Unit keeps the expression typed as Unit when callback is null.
	 */
	override fun onFinish() = callback?.onFinish(this) ?: Unit
	override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) = callback?.onFailure(this, errorCode, suggestionCode, exception) ?: Unit
}
