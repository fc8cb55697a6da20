package de.evlator.jsonx

/**
 * Keeps the last string built for each hash slot, so that names and values the reader meets again share one
 * instance instead of a new allocation.
 */
class StringPool {
    private val mPool = arrayOfNulls<String>(512)

    fun get(array: CharArray, start: Int, length: Int): String {
        var hash = 0
        for (i in start until start + length) hash = hash * 31 + array[i].code
        hash = hash xor (hash ushr 20) xor (hash ushr 12)
        val index = (hash xor (hash ushr 7) xor (hash ushr 4)) and (mPool.size - 1)
        val pooled = mPool[index]
        if (pooled != null && pooled.length == length) {
            var i = 0
            while (i < length && pooled[i] == array[start + i]) i++
            if (i == length) return pooled
        }
        return String(array, start, length).also { mPool[index] = it }
    }
}
