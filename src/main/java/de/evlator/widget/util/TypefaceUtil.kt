/*
 * Resolves font names, weights and italic styles to Typeface objects, using font files from the
 * app's fonts asset folder and /system/fonts, and turns font-style attributes and XML selectors
 * into IntStateList values. On first use, initialize reads every JSON file in the fonts asset
 * folder for metadata: family membership, aliases, weight and italic. It then builds three shared
 * tables keyed by hashes of lowercased names: fonts and their aliases mapped to entries, families
 * and their aliases mapped to entries keyed by flags, and a flat list of all entries. The
 * getTypeface overloads look up a name first in the font table and then in the family table, pick
 * the nearest weight in the same style, and fall back to the default key and finally to the
 * platform default typeface; entries that yield no typeface on the key path are removed from all
 * three tables. Weight, style and source are packed into one Int: weight in the low ten bits,
 * style in the next two bits and source in bit 12.
 */
package de.evlator.widget.util

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.util.SparseIntArray
import android.util.StateSet
import android.util.Xml
import de.evlator.jsonx.JsonReader
import de.evlator.widgets.R
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.Locale

object TypefaceUtil {

    const val APPEND = Int.MIN_VALUE
    const val APPEND_WEIGHT_BOLD = 300
    /**
     * Evaluates to -1, because -0x1 already has every bit set; getTypeface never treats an entry
     * whose flags equal it as an exact match.
     */
    const val INVALID = Integer.MIN_VALUE or -0x1

    /**
     * Bit 12 records where an entry's file came from. Assets are 0 in this bit, so the flags of an
     * asset entry hold only weight and style.
     */
    const val SOURCE_MASK = 0x1000
    const val SOURCE_ASSETS = 0 shl 12
    const val SOURCE_SYSTEM = 1 shl 12

    /**
     * Bits 10 and 11 hold the style. getTypeface reads a zero style as STYLE_NORMAL, and
     * flagsToStyle reports italic only when these bits equal STYLE_ITALIC.
     */
    const val STYLE_MASK = 0xC00
    const val STYLE_NORMAL = 1 shl 10
    const val STYLE_ITALIC = 1 shl 11

    /**
     * The low ten bits hold the weight and can reach 1023, which leaves room for WEIGHT_MAX.
     * Parsed weights are clamped to 0..1000, and getTypeface reads a zero weight as WEIGHT_NORMAL.
     */
    const val WEIGHT_MASK = 0x3FF
    const val WEIGHT_MAX = 1000
    /**
     * The weights use the hundreds scale: WEIGHT_THIN is 100, WEIGHT_NORMAL and WEIGHT_REGULAR are
     * 400, WEIGHT_BOLD is 700, and WEIGHT_BLACK and WEIGHT_ULTRA_BOLD are 900.
     */
    const val WEIGHT_BLACK = 9 * WEIGHT_MAX / 10
    const val WEIGHT_BOLD = 7 * WEIGHT_MAX / 10
    const val WEIGHT_BOLD_MIN = WEIGHT_BOLD
    const val WEIGHT_EXTRA_BOLD = 8 * WEIGHT_MAX / 10
    const val WEIGHT_EXTRA_LIGHT = 2 * WEIGHT_MAX / 10
    const val WEIGHT_LIGHT = 3 * WEIGHT_MAX / 10
    const val WEIGHT_MEDIUM = 5 * WEIGHT_MAX / 10
    const val WEIGHT_NORMAL = 4 * WEIGHT_MAX / 10
    const val WEIGHT_REGULAR = 4 * WEIGHT_MAX / 10
    const val WEIGHT_SEMI_BOLD = 6 * WEIGHT_MAX / 10
    const val WEIGHT_THIN = WEIGHT_MAX / 10
    const val WEIGHT_ULTRA_BOLD = 9 * WEIGHT_MAX / 10
    /**
     * Equals 0x400 or 400, which is 1424. It is used whenever no weight or style is given, and the
     * parser and the state lists treat it as the value meaning nothing was set.
     */
    const val DEFAULT_WEIGHT_STYLE = STYLE_NORMAL or WEIGHT_NORMAL

    /**
     * Maps a family name hash, and each family alias hash, to a map from an entry's flags to that
     * entry. Alias keys share the very same inner map object, so an entry added or removed through
     * one key is seen through all of them.
     */
    private lateinit var mFamilies: SparseArray<SparseArray<TypefaceEntry>>
    /**
     * Maps a font name hash (the file base name without extension, lowercased) and each alias hash
     * to an entry, so several keys may point at one entry.
     */
    private lateinit var mFonts: SparseArray<TypefaceEntry>
    /**
     * Holds every loaded entry in load order, system fonts before assets. searchEntry scans it,
     * and it still holds entries that a later file with the same name displaced in mFonts.
     */
    private lateinit var mFontsFlat: MutableList<TypefaceEntry>
    /**
     * The last-resort key in getTypeface. It is 0, which no font or family key takes unless some
     * name hashes to 0, so lookups under it normally end at the platform default.
     */
    private var sDefaultKey = 0

    /**
     * Cleared once the tables are built. The lateinit tables above can only be read after
     * initialize has run.
     */
    private var initialize = true

    /**
     * Looks the name up as a font or font alias first. If that entry yields no typeface, the call
     * falls back to the first family at the default style. A name that is no font is retried
     * through the key path, where it may match a family or family alias. A null or empty name asks
     * for the default key.
     */
    @JvmStatic
    fun getTypeface(context: Context, fontName: String?): Typeface {
        initialize(context)

        return if (fontName.isNullOrEmpty()) {
            getTypeface(context, sDefaultKey, DEFAULT_WEIGHT_STYLE)
        } else {
            // Lowercases with the same Locale.ENGLISH as the loader, so "Sans" and "sans" hash
            // alike.
            mFonts[fontName.lowercase(Locale.ENGLISH).hashCode()]?.let { entry ->
                entry.getTypeface(context.assets) ?: getTypeface(context, DEFAULT_WEIGHT_STYLE)
            } ?: getTypeface(context, fontName, DEFAULT_WEIGHT_STYLE)
        }
    }

    /**
     * Hashes the name the same way as the loader and hands over to the key lookup. This overload
     * does not call initialize itself; the private one does.
     */
    @JvmStatic
    fun getTypeface(context: Context, fontName: String?, weightStyle: Int): Typeface {
        val key = if (fontName.isNullOrEmpty())
            sDefaultKey
        else
            fontName.lowercase(Locale.ENGLISH).hashCode()

        return getTypeface(context, key, weightStyle)
    }

    /**
     * Takes the family with the smallest key, since SparseArray keeps its keys sorted, and that
     * family's entry with the smallest flags key. It then finds that entry's font key so the
     * weight search starts from it. With no families loaded, it returns the platform default in
     * the matching bold and italic style.
     */
    @JvmStatic
    fun getTypeface(context: Context, weightStyle: Int): Typeface {
        initialize(context)

        val firstFamily = (if (mFamilies.size() > 0) mFamilies.valueAt(0) else null)
            ?: return Typeface.defaultFromStyle(flagsToStyle(weightStyle))

        // indexOfValue compares by identity, so this finds the first font key (the smallest hash)
        // that points at the entry, and that key may be an alias.
        return getTypeface(context, mFonts.keyAt(mFonts.indexOfValue(firstFamily.valueAt(0))), weightStyle)
    }

    /**
     * Resolves in stages. It tries the font under key with the exact style and weight, then the
     * nearest entry in that font's family; if key is no font, it tries the nearest entry in the
     * family under key. The first entry that yields a typeface wins. Entries that yield none are
     * removed, and if nothing is found the search repeats under sDefaultKey.
     */
    private fun getTypeface(context: Context, key: Int, inFlags: Int): Typeface {
        initialize(context)

        val style = inFlags and STYLE_MASK
        val weight = inFlags and WEIGHT_MASK

        // Missing parts take the normal defaults. For example, inFlags = STYLE_ITALIC (0x800)
        // becomes 0x800 or 400, which is italic at normal weight. The source bit is dropped.
        val flags = (if (style != 0) style else STYLE_NORMAL) or (if (weight != 0) weight else WEIGHT_NORMAL)

        // A font key is tried first. The elvis branch below runs only when key is no font, and it
        // treats key as a family or family alias key.
        mFonts[key]?.let { entry ->
            if (entry.flags != INVALID && (entry.flags and (STYLE_MASK or WEIGHT_MASK)) == flags) {
                entry.getTypeface(context.assets)?.let { return it }

                // Removing the failed entry stops later calls from retrying it.
                removeEntry(entry)
            }

            // searchNearestEntry returns the entry itself when the entry has no family, or when
            // its family has no member in the requested style.
            searchNearestEntry(entry, flags).let { nearest ->
                nearest.getTypeface(context.assets)?.let { return it }

                removeEntry(nearest)
            }
        } ?: searchNearestEntry(mFamilies[key], flags)?.let { entry ->
            entry.getTypeface(context.assets)?.let { return it }
            removeEntry(entry)
        }

        // The default key ends the chain: if nothing is found under it, the platform default is
        // returned, so the recursion below runs at most once.
        return if (key == sDefaultKey)
            Typeface.defaultFromStyle(flagsToStyle(flags))
        else
            getTypeface(context, sDefaultKey, flags)
    }

    /**
     * Loads the tables once. The flag is tested again inside the lock, so a thread that waited for
     * the lock does not load the tables a second time.
     */
    private fun initialize(context: Context) {
        if (initialize)
            synchronized(TypefaceUtil::class.java) {
                if (initialize) {
                    loadAssetFontEntries(context.applicationContext)
                    initialize = false
                }
            }
    }

    /**
     * Builds fresh tables and assigns them to the fields only at the end. JSON files in the fonts
     * asset folder supply the metadata. Every .otf and .ttf file in /system/fonts and in the fonts
     * asset folder becomes an entry. If the asset folder lists no files, all tables stay empty,
     * system fonts included.
     */
    private fun loadAssetFontEntries(context: Context) {
        val fontsFlatList = ArrayList<TypefaceEntry>()
        val fontsMap = SparseArray<TypefaceEntry>(0)
        val familiesMap = SparseArray<SparseArray<TypefaceEntry>>(0)

        val assets = context.assets
        val assetFonts = try {
            assets?.list("fonts")
        } catch (ex: IOException) {
            null
        }

        // File.list returns null when the folder cannot be read, and the loop below then skips
        // system fonts.
        val systemFonts = File("/system/fonts").list()

        if (assetFonts.isNullOrEmpty()) {
            mFonts = fontsMap
            mFamilies = familiesMap
            mFontsFlat = fontsFlatList
            sDefaultKey = 0
            return
        }

        // Collect metadata across all JSON files, keyed by name hash: font aliases, family
        // aliases, the family of each font, and each font's weight and style.
        var allAliases: SparseArray<IntArray>? = null
        var allFamilyAliases: SparseArray<IntArray>? = null
        var allFontsFamilies: SparseIntArray? = null
        var allFontsStyles: SparseIntArray? = null

        // Scratch array holding the alias hashes of the current JSON object, kept sorted and
        // unique by add. It is reused for the next object unless it was handed over whole.
        var buffer: IntArray? = null

        try {
            // JSON files are read in the order the asset list returns them. For a font's family
            // and style, a later file overrides an earlier one, while aliases of the same font or
            // family are united.
            for (assetFont in assetFonts) {
                if (assetFont == null || !assetFont.endsWith(".json", true)) {
                    continue
                }

                // Hold the results for one file; they are merged into the all* maps after the file
                // is closed.
                var fontAliases: SparseArray<IntArray>? = null
                var familyAliases: SparseArray<IntArray>? = null
                var fontsFamilies: SparseIntArray? = null
                var fontsStyles: SparseIntArray? = null

                assets.open("fonts/$assetFont").use {
                    JsonReader(it).use { reader ->
                        if (reader.optBeginObject()) {
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "families" -> if (reader.optBeginArray()) {
                                        while (reader.hasNext()) {
                                            if (reader.optBeginObject()) {
                                                var family = 0
                                                // Counts the alias hashes written to buffer for this
                                                // family, starting again at 0 for each family.
                                                var familyOffset = 0

                                                while (reader.hasNext()) {
                                                    when (reader.nextName()) {
                                                        "name" -> reader.optString()?.lowercase(Locale.ENGLISH)?.hashCode()?.let { family = it }
                                                        "aliases" -> if (reader.optBeginArray()) {
                                                            while (reader.hasNext()) {
                                                                reader.optString()?.let { alias ->
                                                                    buffer = add(buffer, familyOffset, alias.lowercase(Locale.ENGLISH).hashCode())
                                                                    ++familyOffset
                                                                }
                                                            }

                                                            reader.endArray()
                                                        }
                                                        else ->
                                                            reader.skipValue()
                                                    }
                                                }

                                                reader.endObject()

                                                // A family without a name or without aliases stores
                                                // nothing here, but it can still gain entries
                                                // through fonts that name it.
                                                if (family != 0 && familyOffset > 0) {
                                                    if (familyAliases == null) {
                                                        familyAliases = SparseArray(1)
                                                    }

                                                    // A partly filled buffer is copied to its exact
                                                    // length and kept for reuse. A full buffer is stored
                                                    // as it is and dropped, so the next object cannot
                                                    // overwrite it.
                                                    if (familyOffset < buffer!!.size) {
                                                        familyAliases.put(family, buffer!!.copyOf(familyOffset))
                                                    } else {
                                                        familyAliases.put(family, buffer)
                                                        buffer = null
                                                    }
                                                }
                                            }
                                        }

                                        reader.endArray()
                                    }

                                    "fonts" -> if (reader.optBeginArray()) {
                                        while (reader.hasNext()) {
                                            if (reader.optBeginObject()) {
                                                var font = 0
                                                var family = 0
                                                var fontsOffset = 0
                                                // Starts at normal style and weight 400. "italic"
                                                // and "weight" each replace only their own bits.
                                                var weightAndStyle = DEFAULT_WEIGHT_STYLE

                                                while (reader.hasNext()) {
                                                    when (reader.nextName()) {
                                                        "name" -> reader.optString()?.lowercase(Locale.ENGLISH)?.hashCode()?.let { font = it }
                                                        "family" -> reader.optString()?.lowercase(Locale.ENGLISH)?.hashCode()?.let { family = it }
                                                        "aliases" -> if (reader.optBeginArray()) {
                                                            while (reader.hasNext()) {
                                                                reader.optString()?.let { alias ->
                                                                    buffer = add(buffer, fontsOffset, alias.lowercase(Locale.ENGLISH).hashCode())
                                                                    ++fontsOffset
                                                                }
                                                            }

                                                            reader.endArray()
                                                        }
                                                        "italic" -> weightAndStyle =
                                                            if (reader.optBoolean())
                                                                weightAndStyle and STYLE_MASK.inv() or STYLE_ITALIC
                                                            else
                                                                weightAndStyle and STYLE_MASK.inv() or STYLE_NORMAL
                                                        "weight" -> weightAndStyle =
                                                            weightAndStyle and WEIGHT_MASK.inv() or reader.optInt(WEIGHT_NORMAL).coerceIn(0, WEIGHT_MAX)
                                                        else ->
                                                            reader.skipValue()
                                                    }
                                                }

                                                reader.endObject()

                                                // Fonts without a name are dropped. For a named font
                                                // each table is either set or cleared, so when a
                                                // file lists the same font twice, the last object
                                                // wins in full.
                                                if (font != 0) {
                                                    if (fontsOffset == 0) {
                                                        fontAliases?.remove(font)
                                                    } else {
                                                        if (fontAliases == null) {
                                                            fontAliases = SparseArray(1)
                                                        }

                                                        if (fontsOffset < buffer!!.size) {
                                                            fontAliases.put(font, buffer!!.copyOf(fontsOffset))
                                                        } else {
                                                            fontAliases.put(font, buffer)
                                                            buffer = null
                                                        }
                                                    }

                                                    if (family == 0) {
                                                        fontsFamilies?.delete(font)
                                                    } else {
                                                        if (fontsFamilies == null) {
                                                            fontsFamilies = SparseIntArray(1)
                                                        }

                                                        fontsFamilies.put(font, family)
                                                    }

                                                    // The default style is not stored; a font absent
                                                    // from fontsStyles gets DEFAULT_WEIGHT_STYLE later.
                                                    if (weightAndStyle == DEFAULT_WEIGHT_STYLE) {
                                                        fontsStyles?.delete(font)
                                                    } else {
                                                        if (fontsStyles == null) {
                                                            fontsStyles = SparseIntArray(1)
                                                        }

                                                        fontsStyles.put(font, weightAndStyle)
                                                    }
                                                }
                                            }
                                        }

                                        reader.endArray()
                                    }

                                    else ->
                                        reader.skipValue()
                                }
                            }

                            reader.endObject()
                        }
                    }
                }

                // The first file's map is adopted. Later files add new keys, and for keys already
                // present their arrays are merged into one sorted union.
                if (fontAliases != null && fontAliases.size() > 0) {
                    if (allAliases == null) {
                        allAliases = fontAliases
                        fontAliases = null
                    } else {
                        for (index in fontAliases.size() - 1 downTo 0) {
                            val key = fontAliases.keyAt(index)
                            val existingIndex = allAliases.indexOfKey(key)

                            if (existingIndex < 0) {
                                allAliases.put(key, fontAliases.valueAt(index))
                            } else {
                                allAliases.setValueAt(existingIndex, merge(fontAliases.valueAt(index), allAliases.valueAt(existingIndex)))
                            }
                        }

                        fontAliases.clear()
                    }
                }

                if (familyAliases != null && familyAliases.size() > 0) {
                    if (allFamilyAliases == null) {
                        allFamilyAliases = familyAliases
                        familyAliases = null
                    } else {
                        for (index in familyAliases.size() - 1 downTo 0) {
                            val key = familyAliases.keyAt(index)
                            val existingIndex = allFamilyAliases.indexOfKey(key)

                            if (existingIndex < 0) {
                                allFamilyAliases.put(key, familyAliases.valueAt(index))
                            } else {
                                allFamilyAliases.setValueAt(existingIndex, merge(familyAliases.valueAt(index), allFamilyAliases.valueAt(existingIndex)))
                            }
                        }

                        familyAliases.clear()
                    }
                }

                // A later file replaces the family given to a font by an earlier file.
                if (fontsFamilies != null && fontsFamilies.size() > 0) {
                    if (allFontsFamilies == null) {
                        allFontsFamilies = fontsFamilies
                        fontsFamilies = null
                    } else {
                        for (index in fontsFamilies.size() - 1 downTo 0) {
                            allFontsFamilies.put(
                                fontsFamilies.keyAt(index),
                                fontsFamilies.valueAt(index)
                            )
                        }

                        fontsFamilies.clear()
                    }
                }

                if (fontsStyles != null && fontsStyles.size() > 0) {
                    if (allFontsStyles == null) {
                        allFontsStyles = fontsStyles
                        fontsStyles = null
                    } else {
                        for (index in fontsStyles.size() - 1 downTo 0) {
                            allFontsStyles.put(
                                fontsStyles.keyAt(index),
                                fontsStyles.valueAt(index)
                            )
                        }

                        fontsStyles.clear()
                    }
                }
            }
        } catch (ex: Throwable) {
            // A failure in any JSON file drops the metadata of every file. Each font then loads as
            // a lone entry with the default style, without a family or aliases.
            Log.e("TypefaceUtil", ex.message ?: "", ex)
            allAliases = null
            allFamilyAliases = null
            allFontsFamilies = null
            allFontsStyles = null
        }

        // Each declared family gets one empty inner map, stored under the family key and under
        // every family alias key, so all of those keys share it.
        allFamilyAliases?.let {
            for (index in it.size() - 1 downTo 0) {
                val key = it.keyAt(index)
                val familyEntries: SparseArray<TypefaceEntry> = SparseArray<TypefaceEntry>(0).also { a -> familiesMap.put(key, a) }

                it.valueAt(index)?.forEach {
                    familiesMap.put(it, familyEntries)
                }
            }
        }

        // System files are handled first, then assets. For a base name found in both places, the
        // name and alias keys in fontsMap end on the asset entry. Both entries still join the
        // family, under flags that differ in the source bit.
        for (source in arrayOf(SOURCE_SYSTEM, SOURCE_ASSETS)) {
            (if (source == SOURCE_SYSTEM) systemFonts else assetFonts)?.let { fonts ->
                fonts.forEach { fileName ->
                    if (fileName != null && (fileName.endsWith(".otf", true) || fileName.endsWith(".ttf", true))) {
                        // The key is the lowercased file name minus its four-character extension.
                        // For example, "Sans-Bold.ttf" becomes the hash of "sans-bold", which is
                        // the name the JSON "name" must give.
                        val font = fileName.lowercase(Locale.ENGLISH).subSequence(0, fileName.length - 4).hashCode()

                        // Family and weight/style come from the metadata under that key,
                        // defaulting to 0 and DEFAULT_WEIGHT_STYLE when absent, and the source bit
                        // is ORed in.
                        val entry = TypefaceEntry(fileName, allFontsFamilies?.get(font) ?: 0, (allFontsStyles?.get(font, DEFAULT_WEIGHT_STYLE)
                            ?: DEFAULT_WEIGHT_STYLE) or source)

                        // A font whose family was never declared under "families" gets a new map
                        // stored only under the family key, with no aliases.
                        if (entry.family != 0) {
                            var entries = familiesMap[entry.family]

                            if (entries == null) {
                                entries = SparseArray(1)
                                familiesMap.put(entry.family, entries)
                            }

                            // Entries are keyed by their full flags, so if two files of one family
                            // share the same source, weight and style, only the later one stays
                            // here.
                            entries.put(entry.flags, entry)
                        }

                        fontsMap.put(font, entry)
                        fontsFlatList.add(entry)

                        // Font aliases point at the same entry. If a later file declares the same
                        // alias, it takes the alias over.
                        allAliases?.get(font)?.let { aliases ->
                            aliases.forEach { fontsMap.put(it, entry) }
                        }
                    }
                }
            }
        }

        // Families declared in JSON but with no font file found are dropped, alias keys included,
        // since each of those keys holds the same empty map.
        for (index in familiesMap.size() - 1 downTo 0) {
            if (familiesMap.valueAt(index).size() == 0) {
                familiesMap.removeAt(index)
            }
        }

        mFonts = fontsMap
        mFamilies = familiesMap
        mFontsFlat = fontsFlatList
        sDefaultKey = 0
    }

    @JvmStatic
    fun updateStyleSpans(context: Context, text: CharSequence, append: Boolean): CharSequence {
        if (text !is Spanned) {
            return text
        } else
            with(text.length) {
                // Starting before 0 also finds a span that begins at 0. The limit comes back only
                // when no StyleSpan exists, and the text is then returned untouched.
                if (text.nextSpanTransition(-1, this, StyleSpan::class.java) >= this) {
                    return text
                } else
                    return SpannableString.valueOf(text).also { spannable ->
                        spannable.getSpans(0, spannable.length, StyleSpan::class.java).forEach {
                            spannable.setSpan(TypefaceStyleSpan(context, it.style, true, append),
                                spannable.getSpanStart(it), spannable.getSpanEnd(it), spannable.getSpanFlags(it))

                            spannable.removeSpan(it)
                        }
                    }
            }
    }

    /**
     * Scans linearly for the entry whose no-argument getTypeface returns this very object,
     * compared by identity. The first match in load order wins, and the result is null when
     * nothing matches.
     */
    internal fun searchEntry(needle: Typeface): TypefaceEntry? {
        var result: TypefaceEntry? = null

        for (entry in mFontsFlat) {
            if (entry.getTypeface() === needle) {
                result = entry
                break
            }
        }

        return result
    }

    /**
     * Looks in the needle's family only when the needle has a family and its flags differ from the
     * request. It falls back to the needle itself when the family has no entry in the requested
     * style. The comparison uses the entry's full flags, source bit included.
     */
    internal fun searchNearestEntry(needle: TypefaceEntry, flags: Int): TypefaceEntry {
        var result = needle

        if (needle.family != 0 && needle.flags != flags) {
            searchNearestEntry(mFamilies[needle.family], flags)?.let {
                result = it
            }
        }

        return result
    }

    /**
     * Returns the entry stored under the exact style and weight if there is one. Otherwise it
     * returns the entry of the same style with the nearest weight, or null when no entry has that
     * style or the family is null. Example: asking for 500 with 300 and 600 in the family gives
     * 600, since a distance of 100 beats 200.
     */
    private fun searchNearestEntry(familyEntries: SparseArray<TypefaceEntry>?, flags: Int): TypefaceEntry? {
        if (familyEntries == null) {
            return null
        } else
            familyEntries[flags and (STYLE_MASK or WEIGHT_MASK)]?.let { return it }

        var result: TypefaceEntry? = null
        var resultWeightDiff = 0

        with(familyEntries.size()) {
            val reqWeight = flags and WEIGHT_MASK
            val reqStyle = flags and STYLE_MASK

            for (index in 0 until this) {
                val entry = familyEntries.valueAt(index)

                // The style must match exactly, so a request for italic never falls back to a
                // normal face here.
                if (reqStyle != (entry.flags and STYLE_MASK)) {
                    continue
                } else if (result == null) {
                    resultWeightDiff = Math.abs((entry.flags and WEIGHT_MASK) - reqWeight)
                    result = entry
                } else {
                    val diff = Math.abs((entry.flags and WEIGHT_MASK) - reqWeight)

                    // equal distance prefers the heavier weight
                    if (diff < resultWeightDiff || (diff == resultWeightDiff && (entry.flags and WEIGHT_MASK) > (result!!.flags and WEIGHT_MASK))) {
                        result = entry
                        resultWeightDiff = diff
                    }
                }
            }
        }

        return result
    }

    /**
     * Removes every key in mFonts that maps to the entry, name and aliases alike, then removes the
     * entry from the flat list and from its family map. index stays put after a removal because
     * removeAt shifts the later items down.
     */
    internal fun removeEntry(entry: TypefaceEntry) {
        var index = 0
        var size = mFonts.size()

        while (index < size) {
            if (mFonts.valueAt(index) == entry) {
                mFonts.removeAt(index)
                --size
            } else
                ++index
        }

        mFontsFlat.remove(entry)

        if (entry.family != 0) {
            mFamilies[entry.family]?.let { map ->
                map.indexOfValue(entry).let { index ->
                    if (index >= 0) {
                        map.removeAt(index)

                        if (map.size() == 0) {
                            mFamilies.remove(entry.family)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads pitFontStyle, pitFontStylePressed and pitFontStyleSelected. If pitFontStyle points at
     * an XML resource, that selector is returned at once and the other two are ignored. A plain
     * pitFontStyle on its own gives a single-value list; otherwise each attribute given becomes a
     * state entry, and with none given the default style is returned.
     */
    @JvmStatic
    fun loadStateListFromAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int): IntStateList {
        // count is the number of distinct attributes found and sizes the styles array; the has*
        // flags keep a repeated attribute from being counted twice.
        var count = 0
        var styleIndex = 0
        var normalStyle = DEFAULT_WEIGHT_STYLE
        var hasNormal = false
        var pressedStyle = DEFAULT_WEIGHT_STYLE
        var hasPressed = false
        var selectedStyle = DEFAULT_WEIGHT_STYLE
        var hasSelected = false

        context.obtainStyledAttributes(attrs, R.styleable.PitFontStyleStateList, defStyleAttr, 0).let { t ->
            try {
                for (index in 0 until t.indexCount) {
                    val attr = t.getIndex(index)

                    if (attr == R.styleable.PitFontStyleStateList_pitFontStyle) {
                        // The return leaves the whole function, and the finally block still
                        // recycles the TypedArray.
                        peekStateListFromAttribute(context, t, attr)?.let { return it }

                        normalStyle = t.getInt(attr, DEFAULT_WEIGHT_STYLE)

                        if (!hasNormal) {
                            hasNormal = true
                            ++count
                        }

                    } else if (attr == R.styleable.PitFontStyleStateList_pitFontStylePressed) {
                        pressedStyle = t.getInt(attr, DEFAULT_WEIGHT_STYLE)

                        if (!hasPressed) {
                            hasPressed = true
                            ++count
                        }

                    } else if (attr == R.styleable.PitFontStyleStateList_pitFontStyleSelected) {
                        selectedStyle = t.getInt(attr, DEFAULT_WEIGHT_STYLE)

                        if (!hasSelected) {
                            hasSelected = true
                            ++count
                        }

                    }
                }

            } finally {
                t.recycle()
            }
        }

        return if (count > 0) {
            if (count == 1 && hasNormal)
                IntStateList.valueOf(normalStyle)
            else {
                // Entries are added as selected, then pressed, then normal, so the empty state set
                // comes last. Example: pressed and normal given yield states [PRESSED, EMPTY] with
                // styles [pressedStyle, normalStyle]; pressed alone yields [PRESSED] with
                // DEFAULT_WEIGHT_STYLE as the default.
                val states = ArrayList<IntArray>()
                val styles = IntArray(count)

                if (hasSelected) {
                    states.add(IntStateList.SELECTED_STATE_SET)
                    styles[styleIndex] = selectedStyle
                    ++styleIndex
                }

                if (hasPressed) {
                    states.add(IntStateList.PRESSED_STATE_SET)
                    styles[styleIndex] = pressedStyle
                    ++styleIndex
                }

                if (hasNormal) {
                    states.add(IntStateList.EMPTY)
                    styles[styleIndex] = normalStyle
                    ++styleIndex
                }

                IntStateList.valueOf(states.toTypedArray(), styles, DEFAULT_WEIGHT_STYLE)
            }
        } else
            IntStateList.valueOf(DEFAULT_WEIGHT_STYLE)
    }

    /**
     * Returns a list inflated from an XML resource when the attribute references one; parse or
     * read errors give a single default style instead. A plain value, or a reference to another
     * resource type, gives null, so the caller reads the attribute as an int.
     */
    private fun peekStateListFromAttribute(context: Context, typedArray: TypedArray, index: Int): IntStateList? {
        return typedArray.peekValue(index)?.takeIf { it.resourceId != 0 }?.let { value ->
            if ("xml" == context.resources.getResourceTypeName(value.resourceId)) {
                try {
                    inflate(context, context.resources.getXml(value.resourceId))
                } catch (ex: XmlPullParserException) {
                    ex.printStackTrace()
                    IntStateList.valueOf(DEFAULT_WEIGHT_STYLE)
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    IntStateList.valueOf(DEFAULT_WEIGHT_STYLE)
                }
            } else
                null
        }
    }

    @JvmStatic
    @JvmOverloads
    fun loadStateListFromAttribute(context: Context, typedArray: TypedArray, index: Int, defaultStyle: Int = DEFAULT_WEIGHT_STYLE): IntStateList {
        // An XML selector takes precedence. Otherwise the attribute is read as a single int, with
        // defaultStyle when it is absent.
        return peekStateListFromAttribute(context, typedArray, index) ?: IntStateList.valueOf(typedArray.getInt(index, defaultStyle))
    }

    /**
     * Maps flags to Typeface style constants: the italic bits give ITALIC and a weight of 700 or
     * more gives BOLD. Example: STYLE_ITALIC or 700 gives BOLD_ITALIC, while weight 600 in normal
     * style gives NORMAL.
     */
    @JvmStatic
    fun flagsToStyle(flags: Int): Int = (if (((flags and STYLE_MASK) == STYLE_ITALIC)) Typeface.ITALIC else 0) or
            (if ((flags and WEIGHT_MASK) >= WEIGHT_BOLD) Typeface.BOLD else 0)

    /**
     * Inserts value into the sorted, duplicate-free first size slots of inSet and returns the
     * array that holds the result. The array grows by four slots when full and is returned
     * unchanged when the value is already present; a null inSet starts as four zeros. Example: [2,
     * 7] with size 2 and value 5 shifts 7 right, giving [2, 5, 7].
     */
    private fun add(inSet: IntArray?, size: Int, value: Int): IntArray {
        val set = inSet ?: IntArray(4)
        // With size 0 there is nothing to search, and -1 inverts to the insert offset 0.
        val index = if (size == 0) -1 else Arrays.binarySearch(set, 0, size, value)

        if (index < 0) {
            val offset = index.inv()

            @Suppress("NAME_SHADOWING")
            val set = if (size != set.size) set else set.copyOf(size + 4)

            if (offset < size) {
                System.arraycopy(set, offset, set, offset + 1, size - offset)
            }

            set[offset] = value

            return set
        }

        return set
    }

    /**
     * Returns the sorted union of two sorted, duplicate-free arrays without changing either. An
     * empty input returns the other array itself, and if the smaller array adds nothing, the
     * larger one is returned itself.
     */
    private fun merge(inTarget0: IntArray, inSource0: IntArray): IntArray {
        if (inTarget0.isEmpty()) {
            return inSource0
        } else if (inSource0.isEmpty()) {
            return inTarget0
        }

        var inTarget: IntArray
        val inSource: IntArray

        // The longer array becomes the target, and the shorter array's values are spliced into it.
        if (inTarget0.size < inSource0.size) {
            inTarget = inSource0
            inSource = inTarget0
        } else {
            inTarget = inTarget0
            inSource = inSource0
        }

        var sourceOffset = 0
        var targetOffset = 0

        // both arrays are sorted; walk them side by side
        while (sourceOffset < inSource.size) {
            val value = inSource[sourceOffset]

            while (true) {
                if (targetOffset < inTarget.size) {
                    val current = inTarget[targetOffset]

                    if (current < value) {
                        ++targetOffset
                        continue
                    }

                    if (current == value) {
                        // skip duplicate
                        ++sourceOffset
                        break
                    }
                }

                if (targetOffset == inTarget.size) {
                    // append rest of inSource
                    val result = IntArray(inTarget.size + inSource.size - sourceOffset)

                    System.arraycopy(inTarget, 0, result, 0, inTarget.size)
                    System.arraycopy(inSource, sourceOffset, result, inTarget.size, inSource.size - sourceOffset)

                    return result
                }

                // Copies the run of source values lying below the current target value in one
                // splice. Example: target [1, 4, 9], source [2, 3, 10]: at 4, the run [2, 3] goes
                // in, giving [1, 2, 3, 4, 9]; 10 then exceeds every target value and is appended,
                // giving [1, 2, 3, 4, 9, 10].
                var end = sourceOffset + 1
                val limit = inTarget[targetOffset]

                while (end < inSource.size && inSource[end] < limit) {
                    ++end
                }

                val result = IntArray(inTarget.size + end - sourceOffset)

                System.arraycopy(inTarget, 0, result, 0, targetOffset)
                System.arraycopy(inSource, sourceOffset, result, targetOffset, end - sourceOffset)
                System.arraycopy(inTarget, targetOffset, result, targetOffset + end - sourceOffset, inTarget.size - targetOffset)

                // targetOffset is left pointing at the first spliced value in the new array; the
                // next source value is larger, so the walk simply moves past it.
                sourceOffset = end
                inTarget = result
                break
            }
        }

        return inTarget
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun inflate(context: Context, parser: XmlPullParser): IntStateList {
        // The attribute set follows the parser, so it always shows the attributes of the current
        // tag.
        val attrs = Xml.asAttributeSet(parser)
        var state = parser.next()

        while (state != XmlPullParser.START_TAG && state != XmlPullParser.END_DOCUMENT) {
            state = parser.next()
        }

        if (state != XmlPullParser.START_TAG) {
            throw XmlPullParserException("No start tag found")
        } else if ("pit-font-style-selector" != parser.name) {
            throw XmlPullParserException("pit-font-style-selector tag expected")
        }

        val states = ArrayList<IntArray>()
        val styles = ArrayList<Int>()
        // This is the depth of the direct children; an END_TAG above it is the root closing.
        val depth = parser.depth + 1

        while (state != XmlPullParser.END_DOCUMENT) {
            // Exit at the end of the document or at the end of the container tag.
            if (depth > parser.depth && state == XmlPullParser.END_TAG) {
                break
            } else if (parser.next().also { state = it } == XmlPullParser.START_TAG && depth >= parser.depth && "item" == parser.name) {
                context.obtainStyledAttributes(attrs, R.styleable.PitFontStyle, 0, 0).let { t ->
                    styles += t.getInt(R.styleable.PitFontStyle_pitFontStyle, DEFAULT_WEIGHT_STYLE)
                    t.recycle()
                }

                states += extractStateSet(attrs)
            }
        }

        return IntStateList.valueOf(states.toTypedArray(), styles.toIntArray(), DEFAULT_WEIGHT_STYLE)
    }

    /**
     * Turns an item's attributes into a state set. Each attribute with a resource id, except
     * pitFontStyle, counts as a state: its id when true and its negated id when false. Example:
     * state_pressed="true" and state_selected="false" give [pressedId, -selectedId], and
     * trimStateSet cuts the array down to the states found.
     */
    internal fun extractStateSet(attrs: AttributeSet): IntArray {
        val count = attrs.attributeCount
        val states = IntArray(count)
        var offset = 0

        for (index in 0 until count) {
            val attr = attrs.getAttributeNameResource(index)

            if (attr != 0 && attr != R.attr.pitFontStyle) {
                states[offset++] = if (attrs.getAttributeBooleanValue(index, false)) attr else -attr
            }
        }

        return StateSet.trimStateSet(states, offset)
    }
}
