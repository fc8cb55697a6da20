/*
 * Turns a styled attribute into a per-state dimension list. If the attribute points at an xml
 * resource, that file is parsed as a pit-size-selector whose item children each give a pitSize and
 * a state set; otherwise the attribute is read as one plain dimension. The public loaders choose
 * between an integer offset, an integer size or a float reading. loadInt and loadFloat pick the
 * xml or plain path, and inflateInt and inflateFloat walk the parser. A parse or read failure is
 * printed and the plain reading is used instead.
 */
package de.evlator.widget.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.util.Xml
import de.evlator.widgets.R
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal object DimensionUtil {
    /**
     * Offsets truncate the pixel value, so 1.6px becomes 1.
     */
    fun loadDimensionPixelOffset(context: Context, typedArray: TypedArray, attr: Int, defaultValue: Int): IntStateList {
        return loadInt(context, typedArray, attr, defaultValue, true)
    }

    /**
     * Sizes round instead and keep any non-zero dimension at one pixel or more, so 1.6px becomes 2
     * and 0.3px becomes 1.
     */
    fun loadDimensionPixelSize(context: Context, typedArray: TypedArray, attr: Int, defaultValue: Int): IntStateList {
        return loadInt(context, typedArray, attr, defaultValue, false)
    }

    fun loadDimension(context: Context, typedArray: TypedArray, attr: Int, defaultValue: Float): FloatStateList {
        return loadFloat(context, typedArray, attr, defaultValue)
    }

    private fun loadInt(context: Context, typedArray: TypedArray, attr: Int, defaultValue: Int, useOffset: Boolean): IntStateList {
        val peekValue = typedArray.peekValue(attr)
        // The safe call gives null only when the attribute is absent, resourceId 0 means an inline
        // value, and only resources of type xml are parsed as selectors.
        if (peekValue?.resourceId != null && peekValue.resourceId != 0 && "xml" == context.resources.getResourceTypeName(peekValue.resourceId)) {
            try {
                @SuppressLint("ResourceType") val parser = context.resources.getXml(peekValue.resourceId)
                return inflateInt(context, parser, defaultValue, useOffset)
            } catch (e: XmlPullParserException) {
                // Falls through to the plain reading below rather than failing the caller.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // Also reached when the attribute is absent, which yields defaultValue wrapped in a cached
        // single-value list.
        return if (useOffset) {
            IntStateList.valueOf(typedArray.getDimensionPixelOffset(attr, defaultValue))
        } else {
            IntStateList.valueOf(typedArray.getDimensionPixelSize(attr, defaultValue))
        }
    }

    private fun loadFloat(context: Context, typedArray: TypedArray, attr: Int, defaultValue: Float): FloatStateList {
        val peekValue = typedArray.peekValue(attr)
        if (peekValue?.resourceId != null && peekValue.resourceId != 0 && "xml" == context.resources.getResourceTypeName(peekValue.resourceId)) {
            try {
                @SuppressLint("ResourceType") val parser = context.resources.getXml(peekValue.resourceId)
                return inflateFloat(context, parser, defaultValue)
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return FloatStateList.valueOf(typedArray.getDimension(attr, defaultValue))
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun inflateInt(context: Context, parser: XmlPullParser, defaultValue: Int, useOffset: Boolean): IntStateList {
        // The attribute set reads from whichever element the parser currently sits on, so each
        // item must be read before the next call to next().
        val attributeSet = Xml.asAttributeSet(parser)
        var type: Int
        // Skips the prolog, comments and whitespace up to the root element.
        while (true) {
            type = parser.next()
            if (type == XmlPullParser.START_TAG || type == XmlPullParser.END_DOCUMENT) {
                break
            }
        }
        if (type != XmlPullParser.START_TAG) {
            throw XmlPullParserException("No start tag found")
        }
        if ("pit-size-selector" != parser.name) {
            throw XmlPullParserException("pit-size-selector tag expected")
        }
        val listStates = ArrayList<IntArray>()
        val listValues = ArrayList<Int>()
        // Direct children of the root sit one level deeper: with the root at depth 1, items are at
        // depth 2.
        val depth = parser.depth + 1
        while (true) {
            val next = parser.next()
            if (next == XmlPullParser.END_DOCUMENT) {
                break
            }
            val curDepth = parser.depth
            // An end tag above item depth is the root's closing tag, which ends the list.
            if (curDepth < depth && next == XmlPullParser.END_TAG) {
                break
            }
            // Tags nested inside an item are deeper than depth and are skipped.
            if (next == XmlPullParser.START_TAG && curDepth <= depth && "item" == parser.name) {
                // A value and a state set are added for each item, so both lists keep the same
                // length and document order, which valueOf needs to pair them.
                val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.PitSize, 0, 0)
                if (useOffset) {
                    listValues.add(typedArray.getDimensionPixelOffset(R.styleable.PitSize_pitSize, defaultValue))
                } else {
                    listValues.add(typedArray.getDimensionPixelSize(R.styleable.PitSize_pitSize, defaultValue))
                }
                typedArray.recycle()

                listStates.add(TypefaceUtil.extractStateSet(attributeSet))
            }
        }
        // With no items, or with only empty state sets, valueOf returns a cached single-value list
        // instead of a new one.
        return IntStateList.valueOf(listStates.toTypedArray(), listValues.toIntArray(), defaultValue)
    }


    @Throws(XmlPullParserException::class, IOException::class)
    private fun inflateFloat(context: Context, parser: XmlPullParser, defaultValue: Float): FloatStateList {
        val attributeSet = Xml.asAttributeSet(parser)
        var type: Int
        while (true) {
            type = parser.next()
            if (type == XmlPullParser.START_TAG || type == XmlPullParser.END_DOCUMENT) {
                break
            }
        }
        if (type != XmlPullParser.START_TAG) {
            throw XmlPullParserException("No start tag found")
        }
        if ("pit-size-selector" != parser.name) {
            throw XmlPullParserException("pit-size-selector tag expected")
        }
        val listStates = ArrayList<IntArray>()
        val listValues = ArrayList<Float>()
        val depth = parser.depth + 1
        while (true) {
            val next = parser.next()
            if (next == XmlPullParser.END_DOCUMENT) {
                break
            }
            val curDepth = parser.depth
            if (curDepth < depth && next == XmlPullParser.END_TAG) {
                break
            }
            if (next == XmlPullParser.START_TAG && curDepth <= depth && "item" == parser.name) {
                val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.PitSize, 0, 0)
                // Unlike inflateInt, an item without pitSize gives 0f here, not defaultValue.
                listValues.add(typedArray.getDimension(R.styleable.PitSize_pitSize, 0f))
                typedArray.recycle()

                listStates.add(TypefaceUtil.extractStateSet(attributeSet))
            }
        }
        // The constructor replaces defaultValue with the value of the last item whose state set is
        // empty, or else with the first item's value, so defaultValue is kept only when there are
        // no items.
        return FloatStateList(listStates.toTypedArray(), listValues.toFloatArray(), defaultValue)
    }
}
