/*
 * Converts between org.json trees, plain Kotlin lists and maps, JSON text, and Android Bundle and
 * Intent extras, and adds lenient boolean and string accessors. Reading flows through JsonReader:
 * optAny picks a reader by the peeked token, and the object, array, list and map readers call
 * optAny again for each element, so nested values are built depth-first from one token stream.
 * Writing runs the other way: toJSONString hands the value to a fresh JsonStringer, and the
 * JsonWriter.value overloads call valueAny, which picks an overload by runtime type and recurses
 * into containers. Bundle and Intent helpers keep JSON as a string extra and treat a blank string
 * as absent.
 */
package de.evlator.jsonx

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import java.io.IOException
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONObject.NULL

object JsonUtils {
    /**
     * Compares two JSON values structurally; `null` and [JSONObject.NULL] are treated as equal.
     */
    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean {
        // Uses equals(), so identical instances, equal strings and equal boxed numbers of the same
        // type match here. For example, equals(1, 1L) fails this test because Integer.equals(Long)
        // is false, and the call then falls through to false.
        if (a == b) {
            return true
        }
        // A missing value (null) and an explicit JSON null (NULL) count as the same value, so a
        // field holding NULL matches an absent one at any nesting depth.
        if ((a == JSONObject.NULL && b == null) || (a == null && b == JSONObject.NULL)) {
            return true
        }
        // Only two objects or two arrays are compared member by member. Mixed container types, and
        // containers of different lengths, reach the final false.
        if (a != null && b != null) {
            if (a is JSONObject && b is JSONObject) {
                // Equal length plus every key of a present in b with a matching value means b
                // cannot hold more entries than a.
                if (a.length() == b.length()) {
                    // Recurses through equals, so nested containers, and NULL against null, get
                    // the same rules at every level.
                    for (key in a.keys()) {
                        if (!b.has(key) || !equals(a.opt(key), b.opt(key))) {
                            return false
                        }
                    }
                    return true
                }
            } else if (a is JSONArray && b is JSONArray) {
                // Elements are compared by position, so [1,2] and [2,1] are not equal.
                if (a.length() == b.length()) {
                    for (i in 0 until a.length()) {
                        if (!equals(a.opt(i), b.opt(i))) {
                            return false
                        }
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * JSONArray.opt returns null for an index past the end, and the lenient conversion then yields
     * defaultValue.
     */
    @JvmStatic
    @JvmOverloads
    fun optBoolean(array: JSONArray, index: Int, defaultValue: Boolean = false): Boolean =
            optBoolean(array.opt(index), defaultValue)

    /**
     * A missing name gives opt null, so the result is defaultValue. Strings such as "yes", "0" or
     * "-3" are converted by the value overload.
     */
    @JvmStatic
    @JvmOverloads
    fun optBoolean(obj: JSONObject, name: String, defaultValue: Boolean = false): Boolean =
            optBoolean(obj.opt(name), defaultValue)

    @JvmStatic
    @Throws(JSONException::class)
    fun getBoolean(array: JSONArray, index: Int): Boolean {
        // Only indices at or past the end are rejected here. Such an index gets
        // IndexOutOfBoundsException rather than JSONException.
        if (array.length() <= index) {
            throw IndexOutOfBoundsException()
        }
        return getBoolean(array.opt(index))
    }

    /**
     * JSONObject.get throws JSONException for a missing name. A name mapped to NULL reaches the
     * private getBoolean and yields false.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun getBoolean(obj: JSONObject, name: String): Boolean = getBoolean(obj.get(name))

    /**
     * Lenient boolean conversion; returns [default] if the value is not convertible.
     */
    fun optBoolean(value: Any?, default: Boolean): Boolean {
        // The parameter is copied into a mutable local so that each branch can overwrite it. The
        // single return at the end gives the converted value, or the untouched default when
        // nothing matched.
        @Suppress("NAME_SHADOWING")
        var default = default
        // Any other type (null, NULL, JSONObject, JSONArray) keeps the default. Strings convert as
        // follows: "YES" gives true, "no" gives false, "42", "00" and "-7" give true, "0" gives
        // false, "5" gives true, while "", "x", "-" and "1.5" keep the default.
        when (value) {
            is Boolean -> default = value
            is Number -> when (value) {
                is Long    -> default = value != 0L
                is Int     -> default = value != 0
                is Float   -> default = value != 0.0f
                is Double  -> default = value != 0.0
                else       -> { }       // Byte, Short
            }
            is String  -> {
                val length = value.length
                // An empty string is not convertible, so the default stands.
                if (length > 0) {
                    if (length > 1) {
                        if (value.equals("true", true) || value.equals("yes", true)) {
                            default = true;
                        } else if (value.equals("false", true) || value.equals("no", true)) {
                            default = false
                        } else if (!TextUtils.isDigitsOnly(value)) {
                            if (value[0] != '-' || !TextUtils.isDigitsOnly(value.substring(1))) {
                                return default // not convertible
                            }
                            default = true
                        } else {
                            // Every digit string longer than one character is true, including
                            // "00". Only the single character "0" is false.
                            default = true
                        }
                    } else if (value == "0") {
                        default = false
                    } else if (TextUtils.isDigitsOnly(value)) {
                        default = true
                    }
                }
            }
        }
        return default
    }

    /**
     * Strict counterpart of optBoolean(value, default) with the same string table, but
     * unconvertible input throws instead of yielding a default. null and NULL still give false.
     * Byte and Short fall out of the inner when without a return, so they reach the final throw,
     * as containers do.
     */
    @Throws(JSONException::class)
    private fun getBoolean(value: Any?): Boolean {
        if (value == null || value == JSONObject.NULL) {
            return false;
        }

        when (value) {
            is Boolean -> return value
            is Number  -> when (value) {
                is Long    -> return value != 0L
                is Int     -> return value != 0
                is Float   -> return value != 0.0f
                is Double  -> return value != 0.0
            }
            is String  -> {
                val length = value.length
                                // A string longer than one character follows the same word, digit
                                // and minus-sign rules as the lenient version. Single characters
                                // other than a digit, and the empty string, throw.
                                return if (length > 1) {
                    if (value.equals("true", true) || value.equals("yes", true)) true
                    else if (value.equals("false", true) || value.equals("no", true)) false
                    else if (TextUtils.isDigitsOnly(value)) true
                    else if (value[0] != '-' || !TextUtils.isDigitsOnly(value.substring(1))) {
                        // For example, "maybe", "1.5" and "-x" end here.
                        throw JSONException("value is not convertible")
                    }
                    else true
                } else if (length > 0 && value == "0") false
                    else if (length > 0 && TextUtils.isDigitsOnly(value)) true
                    else throw JSONException("value is not convertible")
            }
        }
        // Reached by every value type not handled above.
        throw JSONException("value is not convertible")
    }

    /**
     * Strict string read by index. null, NULL and any value whose toString is empty throw
     * JSONException. Every other value is stringified, so 5 becomes "5" and a nested array becomes
     * its JSON text. The result is interned, so equal results share one pooled instance.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun getString(array: JSONArray, index: Int): String {
        if (array.length() <= index) {
            throw IndexOutOfBoundsException()
        }
        val value = array.opt(index)
        return when (value) {
            null                 -> throw JSONException("null value for index $index")
            JSONObject.NULL      -> throw JSONException("null value for index $index")
            else -> value.toString().ifEmpty { throw JSONException("empty value for index $index") }.intern()
        }
    }

    /**
     * has() is checked first, so an absent name gives "No value for" while a NULL value gives the
     * separate null message.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun getString(obj: JSONObject, name: String): String {
        if (!obj.has(name)) {
            throw JSONException("No value for $name")
        }
        val value = obj.opt(name)
        return when (value) {
            null                 -> throw JSONException("null value for $name")
            JSONObject.NULL      -> throw JSONException("null value for $name")
            else -> value.toString().ifEmpty { throw JSONException("empty value for $name") }.intern()
        }
    }

    /**
     * The two- and three-argument forms pass fallback as missing too, so an index past the end and
     * a null or empty value look the same to the caller.
     */
    @JvmStatic
    @JvmOverloads
    fun optString(array: JSONArray, index: Int, fallback: String? = null): String? = optString(array, index, fallback, fallback)

    /**
     * Returns [missing] if [index] is out of range, [fallback] for null or empty values.
     */
    @JvmStatic
    fun optString(array: JSONArray, index: Int, fallback: String? = null, missing: String? = fallback): String? {
        // For the array ["a", NULL, ""] with fallback "f" and missing "m": index 0 gives "a",
        // index 1 gives "f", index 2 gives "f" and index 5 gives "m".
        if (array.length() <= index) {
            return missing
        }
        // ifEmpty is inline, so the return inside its lambda leaves the whole function with
        // fallback instead of producing a value for the when.
        return when (val value = array.opt(index)) {
            null                 -> fallback
            JSONObject.NULL      -> fallback
            else -> value.toString().ifEmpty { return fallback }.intern()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun optString(obj: JSONObject, name: String, fallback: String? = null): String? = optString(obj, name, fallback, fallback)

    /**
     * Returns [missing] if [name] is absent, [fallback] for null or empty values.
     */
    @JvmStatic
    fun optString(obj: JSONObject, name: String, fallback: String? = null, missing: String? = fallback): String? {
        // For the object {"a":"x","b":null} with fallback "f" and missing "m": "a" gives "x", "b"
        // gives "f" and "c" gives "m".
        if (!obj.has(name)) {
            return missing
        }
        return when (val value = obj.opt(name)) {
            null                 -> fallback
            JSONObject.NULL      -> fallback
            else -> value.toString().ifEmpty { return fallback }.intern()
        }
    }

    @Throws(JsonException::class, IOException::class)
    fun optJSONObject(string: String): JSONObject? = string.optJSONObject()

    @Throws(JsonException::class, IOException::class)
    fun getJSONObject(string: String): JSONObject = string.toJSONObject()

    @Throws(IOException::class)
    fun optJSONArray(string: String): JSONArray? = string.optJSONArray()

    @Throws(JsonException::class, IOException::class)
    fun getJSONArray(string: String): JSONArray = string.toJSONArray()

    /**
     * JSONObject.optJSONArray gives null when the name is missing or holds no array, which makes
     * the whole result null.
     */
    @JvmStatic
    fun optStringArray(obj: JSONObject, name: String): Array<String>? = obj.optJSONArray(name)?.let { asStringArray(it) }

    @JvmStatic
    fun asStringArray(array: JSONArray): Array<String>? {
        // Elements that are null, NULL or empty are dropped through optString, and other values
        // are stringified. For example, [1, null, "x", ""] gives ["1", "x"]. An empty array, or
        // one with nothing left after filtering, gives null.
        if (array.length() > 0) {
            ArrayList<String>().let {
                for (i in 0 until array.length()) {
                    optString(array, i, null)?.let { item ->
                        it.add(item);
                    }
                }
                if (!it.isEmpty()) {
                    return it.toTypedArray()
                }
            }
        }
        return null
    }

    /**
     * Deep copies rebuild every nested container. Shallow copies create only a new top-level
     * container and share nested ones with the source.
     */
    @JvmStatic @Throws(JSONException::class) fun deepCopy(obj: JSONObject): JSONObject = obj.deepCopy()

    @JvmStatic @Throws(JSONException::class) fun deepCopy(array: JSONArray): JSONArray = array.deepCopy()

    @JvmStatic @Throws(JSONException::class) fun shallowCopy(obj: JSONObject): JSONObject = obj.copy()

    @JvmStatic fun shallowCopy(array: JSONArray): JSONArray = array.copy()


    /**
     * Each deprecated overload forwards to toJSONString, with typeSafe defaulting to true and
     * lenient to false, as in the replacements.
     */
    @Deprecated("renamed to JsonUtils.toJSONString", ReplaceWith("JsonUtils.toJSONString(value)")) @JvmStatic @Throws(JsonException::class, IOException::class)
    fun toString(value: JSONArray): String = value.toJSONString(typeSafe = true, lenient = false)


    @Deprecated("renamed to JsonUtils.toJSONString", ReplaceWith("JsonUtils.toJSONString(value, typeSafe = typeSafe)")) @JvmStatic @Throws(JsonException::class, IOException::class)
    fun toString(value: JSONArray, typeSafe: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = false)

    @Deprecated("renamed to toJSONString", ReplaceWith("toJSONString(value, typeSafe = typeSafe, lenient = lenient)")) @JvmStatic @Throws(JsonException::class, IOException::class)
    fun toString(value: JSONArray, typeSafe: Boolean, lenient: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @Deprecated("renamed to JsonUtils.toJSONString", ReplaceWith("JsonUtils.toJSONString(value)")) @JvmStatic @Throws(JsonException::class, IOException::class)
    fun toString(value: JSONObject): String = value.toJSONString(typeSafe = true, lenient = false)

    @Deprecated("renamed to JsonUtils.toJSONString", ReplaceWith("JsonUtils.toJSONString(value, typeSafe = typeSafe)")) @JvmStatic @Throws(JsonException::class, IOException::class)
    fun toString(value: JSONObject, typeSafe: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = false)

    @Deprecated("renamed to toJSONString", ReplaceWith("toJSONString(value, typeSafe = typeSafe, lenient = lenient)")) @JvmStatic @Throws(JsonException::class, IOException::class)
    fun toString(value: JSONObject, typeSafe: Boolean, lenient: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @Deprecated("renamed to JsonUtils.toJSONString", ReplaceWith("JsonUtils.toJSONString(value)")) @JvmStatic @Throws(JsonException::class, IOException::class)
    fun toString(value: Map<String,*>): String = value.toJSONString(typeSafe = true, lenient = false)

    @Deprecated("renamed to JsonUtils.toJSONString", ReplaceWith("JsonUtils.toJSONString(value, typeSafe = typeSafe)")) @JvmStatic @Throws(JsonException::class, IOException::class)
    fun toString(value: Map<String,*>, typeSafe: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = false)

    @Deprecated("renamed to toJSONString", ReplaceWith("toJSONString(value, typeSafe = typeSafe, lenient = lenient)")) @JvmStatic @Throws(JsonException::class, IOException::class)
    fun toString(value: Map<String,*>, typeSafe: Boolean, lenient: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @Deprecated("renamed to JsonUtils.toJSONString", ReplaceWith("JsonUtils.toJSONString(value)")) @JvmStatic @Throws(JsonException::class, IOException::class)
    fun toString(value: Collection<*>): String = value.toJSONString(typeSafe = true, lenient = false)

    @Deprecated("renamed to JsonUtils.toJSONString", ReplaceWith("JsonUtils.toJSONString(value, typeSafe = typeSafe)")) @JvmStatic @Throws(JsonException::class, IOException::class)
    fun toString(value: Collection<*>, typeSafe: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = false)

    @Deprecated("renamed to toJSONString", ReplaceWith("toJSONString(value, typeSafe = typeSafe, lenient = lenient)")) @JvmStatic @Throws(JsonException::class, IOException::class)
    fun toString(value: Collection<*>, typeSafe: Boolean, lenient: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @JvmStatic
    @JvmOverloads
    @Throws(JsonException::class, IOException::class)
    fun toJSONString(value: JSONObject, typeSafe: Boolean = true, lenient: Boolean = false): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @JvmStatic
    @JvmOverloads
    @Throws(JsonException::class, IOException::class)
    fun toJSONString(value: JSONArray, typeSafe: Boolean = true, lenient: Boolean = false): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @JvmStatic
    @JvmOverloads
    @Throws(JsonException::class, IOException::class)
    fun toJSONString(value: Map<String,*>, typeSafe: Boolean = true, lenient: Boolean = false): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @JvmStatic
    @JvmOverloads
    @Throws(JsonException::class, IOException::class)
    fun toJSONString(value: Collection<*>, typeSafe: Boolean = true, lenient: Boolean = false): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)
}

/**
 * Serializes by handing the object to a new JsonStringer's value call and returning the collected
 * text.
 */
fun JSONObject.toJSONString(typeSafe: Boolean = true, lenient: Boolean = false): String {
    return JsonStringer().value(this, typeSafe, lenient).toString()
}

fun JSONArray.toJSONString(typeSafe: Boolean = true, lenient: Boolean = false): String {
    return JsonStringer().value(this, typeSafe, lenient).toString()
}

/**
 * Converts recursively through toPlainValue: nested containers become lists and maps, and NULL
 * becomes Kotlin null.
 */
fun JSONArray.toList(): List<Any?> {
    return List(length()) { toPlainValue(opt(it)) }
}

/**
 * associateWith keeps the keys' iteration order, so the map lists entries in the order keys()
 * yields them.
 */
fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { toPlainValue(opt(it)) }
}

@Suppress("NOTHING_TO_INLINE")
private inline fun toPlainValue(obj: Any?): Any? = when (obj) {
    NULL -> null
    is JSONArray -> obj.toList()
    is JSONObject -> obj.toMap()
    else -> obj
}

fun Map<String, *>.toJSONString(typeSafe: Boolean = true, lenient: Boolean = false): String {
    return JsonStringer().value(this, typeSafe, lenient).toString()
}

/**
 * The constructor copies the map into a new JSONObject. Later changes to the map are not
 * reflected.
 */
fun Map<String, *>.toJSONObject(): JSONObject {
    return JSONObject(this)
}

fun Collection<*>.toJSONString(typeSafe: Boolean = true, lenient: Boolean = false): String {
    return JsonStringer().value(this, typeSafe, lenient).toString()
}

fun Collection<*>.toJSONArray(): JSONArray {
    return JSONArray(this)
}

/**
 * Only JsonException is caught and logged. An IOException from the reader still propagates.
 * Because JsonReader.optJSONArray treats an empty array as absent, "[]" also gives null.
 */
fun String.optJSONArray(): JSONArray? {
    return try {
        JsonReader(this).use { it.optJSONArray() }
    } catch (e: JsonException) {
        Log.w("JsonUtils", e.message?: "failed to convert string to JSONArray", e)
        null
    }
}

/**
 * use closes the reader after reading, whether or not parsing fails. Parse errors reach the
 * caller.
 */
fun String.toJSONArray(): JSONArray {
    return JsonReader(this).use { it.getJSONArray() }
}

fun String.optJSONObject(): JSONObject? {
    return try {
        JsonReader(this).use { it.optJSONObject() }
    } catch (e: JsonException) {
        Log.w("JsonUtils", e.message?: "failed to convert string to JSONObject", e)
        null
    }
}

fun String.toJSONObject(): JSONObject {
    return JsonReader(this).use { it.getJSONObject() }
}

/**
 * Absent values are stored as NULL because JSONObject.put with a null value removes the key
 * instead of storing it. Nested containers are shared with the source.
 */
fun JSONObject.copy(): JSONObject {
    return JSONObject().also { copy ->
        keys().forEach { copy.put(it, opt(it)?: NULL) }
    }
}

/**
 * Elements are appended in index order. Nested containers are the same instances as in the source.
 */
fun JSONArray.copy(): JSONArray {
    return JSONArray().also { copy -> repeat(length()) { copy.put(opt(it)) } }
}

fun JSONObject.deepCopy(): JSONObject {
    return deepCopy(this) as JSONObject
}

fun JSONArray.deepCopy(): JSONArray {
    return deepCopy(this) as JSONArray
}

/**
 * Walks the tree depth-first without recursion, so nesting depth is bounded by heap rather than by
 * the call stack. At any moment either obj/dest/keys or arr/arrDest/indices describe the container
 * being copied, and the other triple is null. The source must be a JSONObject or JSONArray; other
 * input leaves both triples null.
 */
private fun deepCopy(initialSource: Any): Any {
    var obj = initialSource as? JSONObject
    var dest = obj?.let { JSONObject() }
    var keys: Iterator<String>? = obj?.keys()

    var arr = initialSource as? JSONArray
    var arrDest = arr?.let { JSONArray() }
    var indices = arr?.let { 0 until it.length() }?.iterator()

    // parent stack: source containers and their copies
    var sources: MutableList<Any>? = null
    var dests: MutableList<Any>? = null
    // key stack of object parents: iterator (for current position) and pending key
    var keyIterators: MutableList<Iterator<String>>? = null
    var pendingKeys: MutableList<String>? = null

    // Each pass copies the current container until it is exhausted or until control must switch
    // between the object branch and the array branch.
    do {
        var finished = true
        if (obj != null) {
            // keys is a live iterator. When a parent is resumed from the stack, iteration
            // continues right after the key that caused the descent.
            while (keys!!.hasNext()) {
                val key = keys.next()
                val value = obj!!.opt(key)
                // Both branches test for JSONObject and JSONArray directly. Maps or lists nested
                // in the source are copied by reference.
                if (value is JSONObject || value is JSONArray) {
                    // remember the current position, then descend into value
                    if (sources == null) {
                        sources = ArrayList()
                        dests = ArrayList()
                    }
                    sources.add(obj)
                    dests!!.add(dest!!)
                    if (keyIterators == null) {
                        keyIterators = ArrayList()
                        pendingKeys = ArrayList()
                    }
                    // Keys and pending names are pushed only for object parents and popped only
                    // when the parent is a JSONObject, so these stacks stay aligned with sources
                    // and dests.
                    keyIterators.add(keys)
                    pendingKeys!!.add(key)

                    // A child object is handled by the same while loop: after reassigning obj,
                    // keys and dest, continue re-evaluates keys!!.hasNext() on the child.
                    if (value is JSONObject) {
                        obj = value
                        keys = value.keys()
                        dest = JSONObject()
                        continue
                    }
                    // A child array needs the other branch, so finished is set to false, which
                    // skips the tidy-up, and break ends this pass.
                    arr = value as JSONArray
                    indices = (0 until value.length()).iterator()
                    arrDest = JSONArray()
                    obj = null
                    dest = null
                    finished = false
                    break
                }
                // NULL replaces a missing value so that put keeps the key.
                dest!!.put(key, value?: NULL)
            }
        } else {
            // Arrays nested in arrays are entered in place by reassigning arr, indices and
            // arrDest. A child object has to switch to the object branch through break.
            while (indices!!.hasNext()) {
                val value = arr!!.opt(indices.nextInt())
                if (value is JSONObject || value is JSONArray) {
                    // remember the current position, then descend into value
                    if (sources == null) {
                        sources = ArrayList()
                        dests = ArrayList()
                    }
                    sources.add(arr)
                    dests!!.add(arrDest!!)

                    if (value is JSONObject) {
                        obj = value
                        keys = value.keys()
                        dest = JSONObject()
                        arr = null
                        arrDest = null
                        finished = false
                        break
                    }
                    arr = value as JSONArray
                    indices = (0 until value.length()).iterator()
                    arrDest = JSONArray()
                } else {
                    // A null element is appended unchanged. An array keeps the entry, unlike an
                    // object.
                    arrDest!!.put(value)
                }
            }
        }

        // tidy up: attach the finished copy to its parent and resume the parent
        if (finished) {
            if (dests.isNullOrEmpty()) {
                arr = null
                obj = null
            } else {
                val parent = dests.removeLast()
                if (parent is JSONObject) {
                    // Exactly one of dest and arrDest is non-null here, and it is the finished
                    // child copy. It goes under the key saved when the walk descended into it.
                    parent.put(pendingKeys!!.removeLast(), dest ?: arrDest)
                    obj = sources!!.removeLast() as JSONObject
                    keys = keyIterators!!.removeLast()
                    dest = parent
                    arr = null
                    arrDest = null
                } else {
                    parent as JSONArray
                    parent.put(dest ?: arrDest)
                    arr = sources!!.removeLast() as JSONArray
                    // The array cursor is not saved on the stack. The resume index is rebuilt from
                    // the parent copy's length, which equals the number of source elements already
                    // consumed. For the source [1, [2], 3], the copy is [1, [2]] after the child
                    // is attached, so the walk resumes at index 2.
                    indices = (parent.length() until arr.length()).iterator()
                    arrDest = parent
                    obj = null
                    dest = null
                }
            }
        }
    } while (obj != null || arr != null)

    // Whichever container is the root copy. dest is null only when the root is an array.
    return dest ?: arrDest!!
}

@Suppress("NOTHING_TO_INLINE")
inline fun Bundle.getJSONObject(key: String): JSONObject? {
    // A missing or blank string gives null without parsing. Malformed JSON throws from
    // toJSONObject, which catches nothing.
    return getString(key)?.takeIf { it.isNotBlank() }?.toJSONObject()
}

@Suppress("NOTHING_TO_INLINE")
inline fun Bundle.getJSONArray(key: String): JSONArray? {
    // Same contract as Bundle.getJSONObject, for arrays.
    return getString(key)?.takeIf { it.isNotBlank() }?.toJSONArray()
}

@Suppress("NOTHING_TO_INLINE")
inline fun Bundle.putJSONObject(key: String, value: JSONObject?, typeSafe: Boolean = true, lenient: Boolean = false) {
    // A null value stores a null string, which getJSONObject later reads back as null.
    putString(key, value?.toJSONString(typeSafe, lenient))
}

@Suppress("NOTHING_TO_INLINE")
inline fun Bundle.putJSONArray(key: String, value: JSONArray?, typeSafe: Boolean = true, lenient: Boolean = false) {
    putString(key, value?.toJSONString(typeSafe, lenient))
}

/**
 * body runs with the reader as receiver, and use closes the reader afterwards. A blank or missing
 * extra returns null without calling body, so a null result cannot tell "absent" from a body that
 * returned null.
 */
inline fun <R> Bundle.getJson(key: String, body: JsonReader.() -> R): R? {
    return getString(key)?.takeIf { it.isNotBlank() }?.let { JsonReader(it).use(body) }
}

inline fun Bundle.putJson(key: String, body: JsonStringer.() -> Unit) {
    // body writes into the stringer. use closes it, and its text is read only after that, then
    // stored under key.
    val stringer = JsonStringer()
    stringer.use(body)
    putString(key, stringer.toString())
}

@Suppress("NOTHING_TO_INLINE")
inline fun Intent.getJSONObject(key: String): JSONObject? {
    // Same as the Bundle version but reads a string extra. A blank string counts as absent.
    return getStringExtra(key)?.takeIf { it.isNotBlank() }?.toJSONObject()
}

@Suppress("NOTHING_TO_INLINE")
inline fun Intent.getJSONArray(key: String): JSONArray? {
    return getStringExtra(key)?.takeIf { it.isNotBlank() }?.toJSONArray()
}

@Suppress("NOTHING_TO_INLINE")
inline fun Intent.putJSONObject(key: String, value: JSONObject?, typeSafe: Boolean = true, lenient: Boolean = false): Intent {
    // Returns the Intent from putExtra, so calls can be chained. A null value stores a null string
    // extra.
    return putExtra(key, value?.toJSONString(typeSafe, lenient))
}

@Suppress("NOTHING_TO_INLINE")
inline fun Intent.putJSONArray(key: String, value: JSONArray?, typeSafe: Boolean = true, lenient: Boolean = false): Intent {
    return putExtra(key, value?.toJSONString(typeSafe, lenient))
}

inline fun <R> Intent.getJson(key: String, body: JsonReader.() -> R): R? {
    // Mirrors Bundle.getJson for string extras.
    return getStringExtra(key)?.takeIf { it.isNotBlank() }?.let { JsonReader(it).use(body) }
}

/**
 * Writes through body as in Bundle.putJson and returns the Intent for chaining.
 */
inline fun Intent.putJson(key: String, body: JsonStringer.() -> Unit): Intent {
    val stringer = JsonStringer()
    stringer.use(body)
    return putExtra(key, stringer.toString())
}

/**
 * Reads the next value from [this].
 *
 * @return Arrays and objects as [JSONArray] and [JSONObject] or, with [collections], as List and Map;
 * otherwise a [String], [Boolean], [Long] or [Double] depending on the value. Numbers that cannot be parsed
 * are returned as their [String].
 */
@JvmOverloads
fun JsonReader.optAny(collections: Boolean = false, nonNull: Boolean = false): Any? {
    // Picks the reader by the next token. Nested containers call optAny again, so collections and
    // nonNull apply at every level.
    return when (peek()) {
        JsonReader.BEGIN_ARRAY -> if (collections) if (nonNull) optListNonNull() else optList() else optJSONArray(nonNull)
        JsonReader.BEGIN_OBJECT -> if (collections) if (nonNull) optMapNonNull() else optMap() else optJSONObject(nonNull)
        JsonReader.BOOLEAN -> optBoolean()
        // The number's raw text is read and parsed here. For example, "1.5" and "1.5e3" contain
        // '.' and give the Doubles 1.5 and 1500.0, "42" gives the Long 42, and "1e3" gives the
        // Long 1000 because the value is whole.
        JsonReader.NUMBER -> {
            val s = optString()!!
            try {
                when {
                    '.' in s -> s.toDouble()
                    'e' !in s && 'E' !in s -> s.toLong(10) // parsed as base 10
                    else -> {
                        val value = s.toDouble()
                        val longValue = value.toLong()
                        // Double.toLong saturates, so 1e20 becomes Long.MAX_VALUE. That converts
                        // back to about 9.22e18, which differs from 1e20, so the value stays a
                        // Double.
                        if (longValue.toDouble() == value) longValue else value
                    }
                }
            } catch (e: NumberFormatException) {
                // Digit strings too long for a Long, such as "99999999999999999999", throw here.
                // Their text is returned as a String.
                Log.w(TAG, e.message?: "", e)
                s
            }
        }
        // Both tokens are read through optString. Any other token throws MalformedJsonException.
        JsonReader.NULL, JsonReader.STRING -> optString()
        else -> throw MalformedJsonException()
    }
}

/**
 * Returns null if there is no object, if it is empty or, with [nonNull], if all of its values are null.
 */
@JvmOverloads
fun JsonReader.optJSONObject(nonNull: Boolean = false): JSONObject? {
    var result: JSONObject? = null
    // endObject below closes the object in both branches, whether or not a result was built.
    if (optBeginObject()) {
        // Leading null fields are skipped. The first non-null value creates the object, and the
        // inner loop consumes the remaining fields before break. For example, {"a":null,"b":1}
        // gives {"b":1} and {"a":null} gives null. Nested values are read with nonNull too, so a
        // field holding {} is dropped as well.
        if (nonNull) {
            // the object is only created once a non-null value turns up
            while (hasNext()) {
                var fieldName = nextName()
                val value = optAny(nonNull = true)?: continue
                val json = JSONObject()
                // A failed put is logged and only that field is lost, so reading continues with
                // the next name.
                try { json.put(fieldName, value) } catch (e: JSONException) {
                    Log.w(TAG, e.message?: "", e)
                }
                while (hasNext()) {
                    fieldName = nextName()
                    val v = optAny(nonNull = true)?: continue
                    try { json.put(fieldName, v) } catch (e: JSONException) {
                        Log.w(TAG, e.message?: "", e)
                    }
                }
                result = json
                break
            }
        } else if (hasNext()) {
            // Without nonNull, nested nulls are kept as NULL, but an empty object still gives null
            // because this branch needs hasNext().
            val json = JSONObject()
            while (hasNext()) try {
                    // Arguments are evaluated left to right, so the name is consumed before its
                    // value. `?: NULL` keeps put from removing the key.
                    json.put(nextName(), optAny(false, nonNull = false)?: NULL)
                } catch (e: JSONException) {
                    Log.w(TAG, e.message?: "", e)
                }
            result = json
        }
        endObject()
    }
    return result
}

@JvmOverloads
fun JsonReader.getJSONObject(nonNull: Boolean = false): JSONObject {
    // Unlike optJSONObject, an empty object, or one whose fields are all null with nonNull set,
    // gives an empty JSONObject rather than null.
    beginObject()
    val json = JSONObject()
    if (nonNull) {
        while (hasNext()) {
            val fieldName = nextName()
            val value = optAny(nonNull = true)?: continue
            try { json.put(fieldName, value) } catch (e: JSONException) {
                Log.w(TAG, e.message?: "", e)
            }
        }
    } else {
        // Repeated names overwrite earlier ones, because put replaces the mapping.
        while (hasNext()) try {
                json.put(nextName(), optAny(false, nonNull = false)?: NULL)
            } catch (e: JSONException) {
                Log.w(TAG, e.message?: "", e)
            }
    }
    endObject()
    return json
}

/**
 * Returns null if there is no array, if it is empty or, with [nonNull], if all of its values are null.
 */
@JvmOverloads
fun JsonReader.optJSONArray(nonNull: Boolean = false): JSONArray? {
    // Same shape as optJSONObject: null for an empty array, or with nonNull for an array whose
    // elements all read as null.
    var result: JSONArray? = null
    if (optBeginArray()) {
        if (nonNull) {
            // the array is only created once a non-null value turns up
            while (hasNext()) {
                // Leading nulls are skipped until a non-null value creates the array. For example,
                // [null, 1, null] gives [1].
                val value = optAny(nonNull = true)?: continue
                val json = JSONArray()
                try { json.put(value) } catch (e: JSONException) {
                    Log.w(TAG, e.message?: "", e)
                }
                while (hasNext()) {
                    val v = optAny(nonNull = true)?: continue
                    try { json.put(v) } catch (e: JSONException) {
                        Log.w(TAG, e.message?: "", e)
                    }
                }
                result = json
                break
            }
        } else if (hasNext()) {
            val json = JSONArray()
            while (hasNext()) try {
                    // No NULL substitution is needed, because an appended null stays in the array.
                    json.put(optAny(false, nonNull = false))
                } catch (e: JSONException) {
                    Log.w(TAG, e.message?: "", e)
                }
            result = json
        }
        endArray()
    }
    return result
}

@JvmOverloads
fun JsonReader.getJSONArray(nonNull: Boolean = false): JSONArray {
    // An empty array gives an empty JSONArray, never null.
    beginArray()
    val json = JSONArray()
    if (nonNull) {
        while (hasNext()) {
            val value = optAny(nonNull = true)?: continue
            try { json.put(value) } catch (e: JSONException) {
                Log.w(TAG, e.message?: "", e)
            }
        }
    } else {
        while (hasNext()) try {
            json.put(optAny(false, nonNull = false))
        } catch (e: JSONException) {
            Log.w(TAG, e.message?: "", e)
        }
    }
    endArray()
    return json
}

/**
 * Nested arrays and objects become lists and maps. null elements are kept, and an empty array
 * gives null.
 */
fun JsonReader.optList(): List<Any?>? {
    var list: MutableList<Any?>? = null
    if (optBeginArray()) {
        if (hasNext()) {
            list = ArrayList()
            do {
                list.add(optAny(true))
            } while (hasNext())
        }
        endArray()
    }
    return list
}

fun JsonReader.optListNonNull(): List<Any?>? {
    var list: List<Any?>? = null
    if (optBeginArray()) {
        // the list is only created once a non-null value turns up
        while (hasNext()) {
            val value = optAny(collections = true, nonNull = true)?: continue
            // fill up the list
            val items = mutableListOf<Any?>(value)
            // The elvis continue skips a null value before add runs. For example, [null, 1, null,
            // 2] gives [1, 2], and [null] gives null.
            while (hasNext()) items.add(optAny(collections = true, nonNull = true)?: continue)
            list = items
            break
        }
        endArray()
    }
    return list
}

/**
 * Elements are read with optString whatever their token, and null results stay in the list.
 */
fun JsonReader.optStringList(): List<String?>? {
    var list: MutableList<String?>? = null
    if (optBeginArray()) {
        if (hasNext()) {
            list = ArrayList()
            do {
                list.add(optString())
            } while (hasNext())
        }
        endArray()
    }
    return list
}

fun JsonReader.optStringListNonNull(): List<String>? {
    var list: List<String>? = null
    if (optBeginArray()) {
        // the list is only created once a non-null value turns up
        while (hasNext()) {
            // Leading nulls are skipped, and the inner loop drops later ones, so ["a", null, "b"]
            // gives ["a", "b"].
            val value = optString()?: continue
            // fill up the list
            val items = mutableListOf(value)
            while (hasNext()) items.add(optString()?: continue)
            list = items
            break
        }
        endArray()
    }
    return list
}

fun JsonReader.optMap(): Map<String, Any?>? {
    var map: MutableMap<String, Any?>? = null
    if (optBeginObject()) {
        if (hasNext()) {
            // LinkedHashMap keeps document order. A repeated name replaces the earlier value but
            // keeps its first position.
            map = LinkedHashMap()
            do {
                map[nextName()] = optAny(true)
            } while (hasNext())
        }
        endObject()
    }
    return map
}

fun JsonReader.optMapNonNull(): Map<String, Any?>? {
    var map: Map<String, Any?>? = null
    if (optBeginObject()) {
        // the map is only created once a non-null value turns up
        while (hasNext()) {
            var fieldName = nextName()
            val value = optAny(collections = true, nonNull = true)?: continue
            // fill up the map
            val fields = LinkedHashMap<String, Any?>()
            fields[fieldName] = value
            while (hasNext()) {
                fieldName = nextName()
                // The right-hand side runs before the assignment, so a null value hits continue
                // and its name never becomes a key.
                fields[fieldName] = optAny(collections = true, nonNull = true)?: continue
            }
            map = fields
            break
        }
        endObject()
    }
    return map
}

/**
 * Writes [value] as a JSON object to [this], or a JSON null if [value] is null, and returns the writer
 * returned by the closing call.
 *
 * @throws JsonConversionException (only if [lenient] is false) while delegating to [valueAny], if one of
 * [value]'s contents is unsuited for the conversion.
 */
@JvmOverloads
@Throws(JsonConversionException::class)
fun JsonWriter.value(value: JSONObject?, typeSafe: Boolean = true, lenient: Boolean = false): JsonWriter = when (value) {
    null -> nullValue()
    else -> {
        beginObject()
        // Each value goes through valueAny, which recurses into nested containers with the same
        // typeSafe and lenient flags.
        for (key in value.keys()) {
            name(key).valueAny(value.opt(key), typeSafe, lenient)
        }
        endObject()
    }
}

/**
 * Writes [value] as a JSON array to [this], or a JSON null if [value] is null, and returns the writer
 * returned by the closing call.
 *
 * @throws JsonConversionException (only if [lenient] is false) while delegating to [valueAny], if one of
 * [value]'s contents is unsuited for the conversion.
 */
@JvmOverloads
@Throws(JsonConversionException::class)
fun JsonWriter.value(value: JSONArray?, typeSafe: Boolean = true, lenient: Boolean = false): JsonWriter = when (value) {
    null -> nullValue()
    else -> {
        beginArray()
        // opt(i) yields null or NULL for null elements, and valueAny writes either one as JSON
        // null.
        for (i in 0 until value.length()) {
            valueAny(value.opt(i), typeSafe, lenient)
        }
        endArray()
    }
}

/**
 * Writes [values] as a JSON object to [this], or a JSON null if [values] is null, and returns the writer
 * returned by the closing call. In [lenient] mode, null keys are skipped and other keys are written as their
 * string representation.
 *
 * @throws JsonConversionException (only if [lenient] is false) if a key is not a [String] or, while delegating
 * to [valueAny], if one of the values is unsuited for the conversion.
 */
@JvmOverloads
@Throws(JsonConversionException::class)
fun JsonWriter.value(values: Map<*, *>?, typeSafe: Boolean = true, lenient: Boolean = false): JsonWriter = when (values) {
    null -> nullValue()
    else -> {
        beginObject()
        // Lenient mode skips null and NULL keys and stringifies other keys, so the key 1 is
        // written as "1". Strict mode accepts only String keys.
        if (lenient) values.forEach { (k, v) ->
            k ?: return@forEach
            val key = when(k) {
                NULL -> return@forEach
                else -> k.toString()
            }
            name(key).valueAny(v, typeSafe, lenient = true)
        } else values.forEach { (k, v) ->
            name(k as? String ?: throw JsonConversionException()).valueAny(v, typeSafe, lenient = false)
        }
        endObject()
    }
}

/**
 * Writes [values] as a JSON array to [this], or a JSON null if [values] is null, and returns the writer
 * returned by the closing call.
 *
 * @throws JsonConversionException (only if [lenient] is false) while delegating to [valueAny], if one of
 * [values]' elements is unsuited for the conversion.
 */
@JvmOverloads
@Throws(JsonConversionException::class)
fun JsonWriter.value(values: Collection<*>?, typeSafe: Boolean = true, lenient: Boolean = false): JsonWriter = when (values) {
    null -> nullValue()
    else -> {
        beginArray()
        // Elements are written in the collection's iteration order.
        for (v in values) {
            valueAny(v, typeSafe, lenient)
        }
        endArray()
    }
}

/**
 * Writes [value] to [this] according to its runtime type and returns the resulting writer; null and
 * [JSONObject.NULL] are written as JSON null. Whole numbers are written as [Long], others as [Double].
 *
 * @throws JsonConversionException (only if [lenient] is false) if [value]'s type is not supported; in [lenient]
 * mode such values are written as their [Any.toString].
 */
@JvmOverloads
@Throws(JsonConversionException::class)
fun JsonWriter.valueAny(value: Any?, typeSafe: Boolean = true, lenient: Boolean = false): JsonWriter = when (value) {
    // The containers and Boolean get the typeSafe flag. Numbers and strings are written without
    // it.
    null, NULL -> nullValue()
    is JSONArray -> value(value, typeSafe, lenient)
    is JSONObject -> value(value, typeSafe, lenient)
    is Boolean -> value(value, typeSafe)
    is Number -> {
        // A number whose double and long values agree is written as a Long: 3.0f gives 3 and 7
        // gives 7, while 2.5 is written as the Double 2.5.
        val longValue = value.toLong()
        if (value.toDouble() == longValue.toDouble()) value(longValue) else value(value.toDouble())
    }
    is Map<*, *> -> value(value, typeSafe, lenient)
    is Collection<*> -> value(value, typeSafe, lenient)
    is String -> value(value)
    else -> when {
        // For example, the Char 'x' is written as the string "x" in lenient mode and throws
        // otherwise.
        lenient -> value(value.toString())
        else -> throw JsonConversionException()
    }
}

/**
 * Returns the value of [name] as a string, or null when it is missing, JSON null or empty. Callers import it under
 * another name, since the member [JSONObject.optString] would otherwise win.
 */
fun JSONObject.optString(name: String): String? = JsonUtils.optString(this, name)

/**
 * Returns the array of [name] as strings, or null when it is missing or holds no array.
 */
fun JSONObject.optStringArray(name: String): Array<String>? = JsonUtils.optStringArray(this, name)

/**
 * Log tag for the reader and writer functions. The String parsers log under the literal
 * "JsonUtils" instead.
 */
private const val TAG = "JsonReader"
