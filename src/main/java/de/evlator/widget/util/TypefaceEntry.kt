package de.evlator.widget.util

import android.content.res.AssetManager
import android.graphics.Typeface
import de.evlator.widget.util.TypefaceUtil.INVALID
import de.evlator.widget.util.TypefaceUtil.SOURCE_ASSETS
import de.evlator.widget.util.TypefaceUtil.SOURCE_MASK
import de.evlator.widget.util.TypefaceUtil.SOURCE_SYSTEM
import java.lang.ref.Reference
import java.lang.ref.SoftReference

class TypefaceEntry(
    private val filename: String,
    val family: Int,
    var flags: Int
) {
    /**
     * A soft reference lets the typeface be reclaimed under memory pressure. It is loaded again on
     * the next call.
     */
    private var ref: Reference<Typeface>? = null

    fun getTypeface(assetManager: AssetManager?): Typeface? {
        ref?.let { reference ->
            reference.get()?.let { return it }
            ref = null
        }
        // SOURCE_SYSTEM: file in the system fonts, otherwise in the assets
        if (flags and SOURCE_MASK == SOURCE_ASSETS) {
            // Without an AssetManager nothing is loaded and flags stay unchanged, so a later call
            // can still try.
            if (assetManager != null) {
                // The platform throws for a missing or unreadable file instead of returning null.
                (try { Typeface.createFromAsset(assetManager, "fonts/$filename") } catch (e: RuntimeException) { null })?.let {
                    ref = SoftReference(it)
                    return it
                }
                // When no typeface is returned, flags are set to INVALID.
                flags = INVALID
            }
        } else if (flags and SOURCE_MASK == SOURCE_SYSTEM) {
            (try { Typeface.createFromFile("/system/fonts/$filename") } catch (e: RuntimeException) { null })?.let {
                ref = SoftReference(it)
                return it
            }
            flags = INVALID
        }
        return null
    }

    /**
     * Only returns a typeface that is still cached. It never loads one.
     */
    fun getTypeface(): Typeface? {
        ref?.let { reference ->
            reference.get()?.let { return it }
            ref = null
        }
        return null
    }
}
