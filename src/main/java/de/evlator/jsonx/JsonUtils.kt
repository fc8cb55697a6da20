package de.evlator.jsonx

import android.text.TextUtils
import java.io.IOException
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonUtils {
    /**
     * Compares two JSON values structurally; `null` and [JSONObject.NULL] are treated as equal.
     */
    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean {
        // Leaf values compare by their own equals, so Int 1 and Long 1L differ, as do 1 and 1.0;
        // JSONObject and JSONArray pairs only match here when they are the same instance.
        if (a == b) {
            return true
        }
        // A missing value and an explicit JSON null count as equal, in either order.
        if ((a == JSONObject.NULL && b == null) || (a == null && b == JSONObject.NULL)) {
            return true
        }
        if (a != null && b != null) {
            if (a is JSONObject && b is JSONObject) {
                // Equal length plus every key of a matching means b cannot hold more entries than
                // a; keys absent in b read as null through opt.
                if (a.length() == b.length()) {
                    for (key in a.keys()) {
                        if (!equals(a.opt(key), b.opt(key))) {
                            return false
                        }
                    }
                    return true
                }
            } else if (a is JSONArray && b is JSONArray) {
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
        // Mismatched container types, differing sizes and unequal leaves all end here.
        return false
    }

    @JvmStatic
    @JvmOverloads
    fun optBoolean(array: JSONArray, index: Int, defaultValue: Boolean = false): Boolean =
            optBoolean(array.opt(index), defaultValue)

    @JvmStatic
    @JvmOverloads
    fun optBoolean(obj: JSONObject, name: String, defaultValue: Boolean = false): Boolean =
            optBoolean(obj.opt(name), defaultValue)

    @JvmStatic
    @Throws(JSONException::class)
    fun getBoolean(array: JSONArray, index: Int): Boolean {
        // An index past the end throws IndexOutOfBoundsException rather than JSONException, unlike
        // the JSONObject overload.
        if (array.length() <= index) {
            throw IndexOutOfBoundsException()
        }
        return getBoolean(array.opt(index))
    }

    /**
     * obj.get throws JSONException for a missing key; a key holding JSON null reaches getBoolean
     * and yields false.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun getBoolean(obj: JSONObject, name: String): Boolean = getBoolean(obj.get(name))

    /**
     * Lenient boolean conversion; returns [default] if the value is not convertible.
     */
    fun optBoolean(value: Any?, default: Boolean): Boolean {
        // The parameter is shadowed so it can carry the running result; each branch below
        // overwrites it only when the value converts.
        @Suppress("NAME_SHADOWING")
        var default = default
        // Byte, Short and other types keep the default instead of converting.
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
                if (length > 0) {
                    // Multi-character strings accept true, yes, false and no in any case; any
                    // other all-digit string, optionally with a leading minus, is true, e.g. "10"
                    // or "-3".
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
     * Same string rules as optBoolean, but an unconvertible value throws instead of falling back.
     * A null or JSON null is false, not an error.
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
                                return if (length > 1) {
                    if (value.equals("true", true) || value.equals("yes", true)) true
                    else if (value.equals("false", true) || value.equals("no", true)) false
                    else if (TextUtils.isDigitsOnly(value)) true
                    else if (value[0] != '-' || !TextUtils.isDigitsOnly(value.substring(1))) {
                        throw JSONException("value is not convertible")
                    }
                    else true
                } else if (length > 0 && value == "0") false
                    else if (length > 0 && TextUtils.isDigitsOnly(value)) true
                    else throw JSONException("value is not convertible")
            }
        }
        // Reached by Byte, Short and any non-scalar value such as a nested object.
        throw JSONException("value is not convertible")
    }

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

    @JvmStatic
    @Throws(JSONException::class)
    fun getString(obj: JSONObject, name: String): String {
        // Checked separately so a missing key and a null value give different messages.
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
     * Passes fallback for both the missing and the null/empty case.
     */
    @JvmStatic
    @JvmOverloads
    fun optString(array: JSONArray, index: Int, fallback: String? = null): String? = optString(array, index, fallback, fallback)

    /**
     * Returns [missing] if [index] is out of range, [fallback] for null or empty values.
     */
    @JvmStatic
    fun optString(array: JSONArray, index: Int, fallback: String? = null, missing: String? = fallback): String? {
        // Only an index past the end counts as missing; a present null or empty string returns
        // fallback.
        if (array.length() <= index) {
            return missing
        }
        return when (val value = array.opt(index)) {
            null                 -> fallback
            JSONObject.NULL      -> fallback
            else -> value.toString().ifEmpty { return fallback }.intern()
        }
    }

    /**
     * Passes fallback for both the missing and the null/empty case.
     */
    @JvmStatic
    @JvmOverloads
    fun optString(obj: JSONObject, name: String, fallback: String? = null): String? = optString(obj, name, fallback, fallback)

    /**
     * Returns [missing] if [name] is absent, [fallback] for null or empty values.
     */
    @JvmStatic
    fun optString(obj: JSONObject, name: String, fallback: String? = null, missing: String? = fallback): String? {
        // Uses has so that a key holding JSON null returns fallback rather than missing.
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
     * Returns null when the key is missing or does not hold an array.
     */
    @JvmStatic
    fun optStringArray(obj: JSONObject, name: String): Array<String>? = obj.optJSONArray(name)?.let { asStringArray(it) }

    /**
     * Null and empty entries are dropped, so positions do not line up with the source, e.g. ["a",
     * null, "", 3] gives ["a", "3"]. Returns null rather than an empty array when nothing remains.
     */
    @JvmStatic
    fun asStringArray(array: JSONArray): Array<String>? {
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

    @JvmStatic @Throws(JSONException::class) fun deepCopy(obj: JSONObject): JSONObject = obj.deepCopy()

    @JvmStatic @Throws(JSONException::class) fun deepCopy(array: JSONArray): JSONArray = array.deepCopy()

    @JvmStatic @Throws(JSONException::class) fun shallowCopy(obj: JSONObject): JSONObject = obj.copy()

    @JvmStatic fun shallowCopy(array: JSONArray): JSONArray = array.copy()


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
