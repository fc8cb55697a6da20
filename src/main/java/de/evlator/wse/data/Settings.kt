/*
 * Keeps the catalogs of sources and sport types supplied from outside, together with per-id
 * enabled flags persisted as JSON objects in private shared preferences, and uses those flags to
 * filter broadcast lists. Updating a catalog rebuilds its flag map from the stored JSON, treating
 * ids with no stored value as enabled and dropping stored ids that are no longer in the catalog.
 * Saving replaces a flag map and rewrites its JSON. Load and save run inside synchronized(this)
 * and fire the matching sDataVaultObservable callback only after leaving the lock, and only when
 * the map actually changed; the filters read whatever the last load or save left.
 */
package de.evlator.wse.data

import android.content.Context
import de.evlator.wse.app.Application
import org.json.JSONObject

object Settings {

    private const val TAG = "Settings"

    private const val PREF_SETTINGS = "de.lorvanix.wsesportapp_preferences_settings"
    private const val PROP_SOURCES = "de.lorvanix.wsesportapp_sources"
    private const val PROP_SPORT_TYPES = "de.lorvanix.wsesportapp_sport_types"

    /**
     * Catalog keyed by sourceId; a later list entry with the same id replaces an earlier one.
     */
    private val sSources = mutableMapOf<String, Source>()
    internal val sSportTypes = mutableMapOf<Int, SportType>()

    /**
     * Enabled flags keyed by sport id; after a load it holds exactly the ids present in
     * sSportTypes.
     */
    internal val settingsSportTypes = mutableMapOf<Int, Boolean>()
    internal val settingsSources = mutableMapOf<String, Boolean>()

    /**
     * Rebuilds the source catalog from the list; a null or empty list clears both catalog and
     * flags without any callback, otherwise loadSources reconciles the flags with storage.
     */
    internal fun updateSources(sources: List<Source>?) {
        sSources.clear()
        sources?.forEach { source ->
            sSources[source.sourceId] = source
        }
        if (sSources.isEmpty()) {
            settingsSources.clear()
        } else {
            loadSources()
        }
    }

    /**
     * Same as updateSources, but for sport types keyed by sportId.
     */
    internal fun updateSportTypes(sportTypes: List<SportType>?) {
        sSportTypes.clear()
        sportTypes?.forEach { sportType ->
            sSportTypes[sportType.sportId] = sportType
        }
        if (sSportTypes.isEmpty()) {
            settingsSportTypes.clear()
        } else {
            loadSportTypes()
        }
    }

    private fun loadSources() {
        // The old flags are copied first so the rebuilt map can be compared afterwards; map
        // equality compares entries, so reloading identical flags fires no callback.
        val changed = synchronized(this) {
            val oldSettings = HashMap(settingsSources)
            settingsSources.clear()
            if (sSources.isNotEmpty()) {
                val settings = Application.instance?.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE)
                    ?: return@synchronized false
                // Only stored ids that are in the catalog survive: stored {"a":false,"z":false}
                // with catalog {a, b} yields {a=false, b=true}.
                val savedJson = HashMap<String, Boolean>()
                // Unparseable stored JSON is logged and removed from preferences; entries read
                // before the failure are still applied, and the rest default to enabled.
                try {
                    settings.getString(PROP_SOURCES, null)?.let { s ->
                        val json = JSONObject(s)
                        for (key in json.keys()) {
                            savedJson[key] = json.getBoolean(key)
                        }
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    settings.edit().remove(PROP_SOURCES).apply()
                }
                // sources without a stored setting are enabled
                sSources.keys.forEach { id ->
                    settingsSources[id] = savedJson[id] ?: true
                }
            }
            settingsSources != oldSettings
        }
        // The callback runs outside the lock, so observer code never runs while holding it.
        if (changed) {
            DataVault.sDataVaultObservable.onSourcesChanged()
        }
    }

    /**
     * Replaces all source flags with the given entries, so ids missing from the argument lose
     * their flag, then persists the result.
     */
    internal fun saveSettingsSources(sources: Map<String, Boolean>) {
        val changed = synchronized(this) {
            val settings = Application.instance?.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE)?.edit()
            val oldSettings = HashMap(settingsSources)
            settingsSources.clear()
            settingsSources.putAll(sources)
            // Unchanged flags skip both the write and the notification.
            if (settingsSources == oldSettings) {
                return@synchronized false
            }
            // An empty map removes the stored key and reports no change.
            if (settingsSources.isEmpty()) {
                settings?.remove(PROP_SOURCES)?.apply()
                return@synchronized false
            }
            try {
                val json = JSONObject()
                settingsSources.forEach { (id, active) ->
                    json.put(id, active)
                }
                // SharedPreferences.apply commits in memory at once and writes to disk
                // asynchronously.
                settings?.putString(PROP_SOURCES, json.toString())?.apply()
            } catch (t: Throwable) {
                t.printStackTrace()
                settings?.remove(PROP_SOURCES)?.apply()
            }
            // Reached even when serialization failed and the stored key was removed, so observers
            // are still notified.
            true
        }
        if (changed) {
            DataVault.sDataVaultObservable.onSourcesChanged()
        }
    }

    /**
     * A null id returns null without a lookup.
     */
    internal fun getSourceById(id: String?): Source? = id?.let { sSources[it] }

    /**
     * Mirrors loadSources, except that JSON keys are parsed with toInt; a non-numeric key throws
     * and is handled like any other corrupt stored value.
     */
    private fun loadSportTypes() {
        val changed = synchronized(this) {
            val oldSettings = HashMap(settingsSportTypes)
            settingsSportTypes.clear()
            if (sSportTypes.isNotEmpty()) {
                val settings = Application.instance?.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE)
                    ?: return@synchronized false
                val savedJson = HashMap<Int, Boolean>()
                try {
                    settings.getString(PROP_SPORT_TYPES, null)?.let { s ->
                        val json = JSONObject(s)
                        for (key in json.keys()) {
                            savedJson[key.toInt()] = json.getBoolean(key)
                        }
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    settings.edit().remove(PROP_SPORT_TYPES).apply()
                }
                // sport types without a stored setting are enabled
                sSportTypes.keys.forEach { id ->
                    settingsSportTypes[id] = savedJson[id] ?: true
                }
            }
            settingsSportTypes != oldSettings
        }
        if (changed) {
            DataVault.sDataVaultObservable.onSportTypesChanged()
        }
    }

    internal fun saveSettingsSportTypes(types: Map<Int, Boolean>) {
        val changed = synchronized(this) {
            val settings = Application.instance?.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE)?.edit()
            val oldSettings = HashMap(settingsSportTypes)
            settingsSportTypes.clear()
            settingsSportTypes.putAll(types)
            if (settingsSportTypes == oldSettings) {
                return@synchronized false
            }
            if (settingsSportTypes.isEmpty()) {
                settings?.remove(PROP_SPORT_TYPES)?.apply()
                return@synchronized false
            }
            try {
                val json = JSONObject()
                settingsSportTypes.forEach { (id, active) ->
                    json.put(id.toString(), active)
                }
                settings?.putString(PROP_SPORT_TYPES, json.toString())?.apply()
            } catch (t: Throwable) {
                t.printStackTrace()
                settings?.remove(PROP_SPORT_TYPES)?.apply()
            }
            true
        }
        if (changed) {
            DataVault.sDataVaultObservable.onSportTypesChanged()
        }
    }

    internal fun getSportTypeBySportId(id: Int): SportType? = sSportTypes[id]

    /**
     * Linear scan that returns the first match in map iteration order, which for mutableMapOf is
     * the order of the list given to updateSportTypes.
     */
    internal fun getSportTypeByWatchMiId(id: String?): SportType? {
        if (id != null) {
            sSportTypes.values.forEach { sportType ->
                if (sportType.watchMiIds.contains(id)) {
                    return sportType
                }
            }
        }
        return null
    }

    /**
     * Counts true values: {1=true, 2=false} gives true, while an empty map or two true values give
     * false.
     */
    internal fun isOnlyOneElementTrue(map: Map<*, Boolean>): Boolean {
        var activeCount = 0
        map.entries.forEach { (_, active) ->
            if (active) {
                activeCount++
            }
        }
        return activeCount == 1
    }

    /**
     * An empty map counts as fully enabled.
     */
    private fun allElementsEnabled(elements: Map<*, Boolean>): Boolean {
        elements.entries.forEach { (_, active) ->
            if (!active) {
                return false
            }
        }
        return true
    }

    /**
     * An asset passes if any enabled sport id is one it has.
     */
    private fun hasAllowedSportTypes(asset: BroadcastAsset): Boolean {
        settingsSportTypes.entries.forEach { (id, active) ->
            if (active && asset.hasSportTypeBySportId(id)) {
                return true
            }
        }
        return false
    }

    /**
     * Source ids are compared with asset.sourceId ignoring case.
     */
    private fun hasAllowedSources(asset: BroadcastAsset): Boolean {
        settingsSources.entries.forEach { (id, active) ->
            if (active && id.equals(asset.sourceId, true)) {
                return true
            }
        }
        return false
    }

    /**
     * When nothing is disabled, the input list instance is returned as is; otherwise an asset must
     * match an enabled source and an enabled sport type, e.g. flags {a=true, b=false} keep assets
     * from a and drop those from b.
     */
    internal fun filterBroadcasts(list: List<BroadcastAsset>): List<BroadcastAsset> {
        return if (allElementsEnabled(settingsSources) && allElementsEnabled(settingsSportTypes)) {
            list
        } else {
            val toShow = mutableListOf<BroadcastAsset>()
            list.forEach { asset ->
                if (hasAllowedSources(asset) && hasAllowedSportTypes(asset)) {
                    toShow.add(asset)
                }
            }
            toShow
        }
    }

    /**
     * For a concrete sport id, source flags still apply but the sport-type flags are bypassed;
     * NO_SPORT_ID and ALL_SPORT_ID fall back to the full settings filter.
     */
    internal fun filterBroadcastsBySportTypeId(list: List<BroadcastAsset>, sportTypeId: Int): List<BroadcastAsset> {
        return if (SportType.NO_SPORT_ID == sportTypeId || SportType.ALL_SPORT_ID == sportTypeId) {
            filterBroadcasts(list)
        } else {
            val toShow = mutableListOf<BroadcastAsset>()
            list.forEach { asset ->
                if (hasAllowedSources(asset) && asset.hasSportTypeBySportId(sportTypeId)) {
                    toShow.add(asset)
                }
            }
            toShow
        }
    }

    /**
     * Ignores all stored flags; the two sentinel ids return the input list itself.
     */
    internal fun filterBroadcastBySportTypeOnly(list: List<BroadcastAsset>, sportTypeId: Int): List<BroadcastAsset> {
        return if (SportType.NO_SPORT_ID == sportTypeId || SportType.ALL_SPORT_ID == sportTypeId) {
            list
        } else {
            val toShow = mutableListOf<BroadcastAsset>()
            list.forEach { asset ->
                if (asset.hasSportTypeBySportId(sportTypeId)) {
                    toShow.add(asset)
                }
            }
            toShow
        }
    }

    /**
     * Ignores all stored flags; matching is delegated to asset.isFromSource, and NO_SOURCE_ID
     * returns the input list itself.
     */
    internal fun filterBroadcastBySourceOnly(list: List<BroadcastAsset>, sourceId: String): List<BroadcastAsset> {
        return if (Source.NO_SOURCE_ID == sourceId) {
            list
        } else {
            val toShow = mutableListOf<BroadcastAsset>()
            list.forEach { asset ->
                if (asset.isFromSource(sourceId)) {
                    toShow.add(asset)
                }
            }
            toShow
        }
    }
}
