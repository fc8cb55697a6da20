package de.evlator.widget.util

import android.util.StateSet
import java.lang.ref.WeakReference

/**
 * Maps view state sets to float values. The first spec that matches a state wins, so spec order
 * matters.
 */
class FloatStateList {
    private var aDefaultValue: Float = 0f
    private var aStateSpecs: Array<IntArray>
    private var aValues: FloatArray

    private constructor(defaultValue: Float) {
        aStateSpecs = IntStateList.EMPTY_STATE_SPECS
        aValues = EMPTY_VALUES
        aDefaultValue = defaultValue
    }

    constructor(states: Array<IntArray>, values: FloatArray, defaultValue: Float) {
        aStateSpecs = states
        aValues = values
        onValuesChanged(defaultValue)
    }

    /**
     * Needs at least as many values as specs. The default becomes the value of the last empty
     * spec, otherwise the first value. Specs [[pressed], []] with values [2, 1] give 1, and specs
     * [[pressed]] with values [2] give 2.
     */
    private fun onValuesChanged(inDefaultValue: Float) {
        var defaultValue = inDefaultValue
        if (aStateSpecs.isNotEmpty()) {
            val values = aValues
            defaultValue = values[0]
            for (i in aStateSpecs.indices.reversed()) {
                if (aStateSpecs[i].isEmpty()) {
                    defaultValue = values[i]
                    break
                }
            }
        }
        aDefaultValue = defaultValue
    }

    /**
     * Gets the size for the state specified.
     *
     * @param stateSet the state to retrieve the size for
     * @return the corresponding value for this state set or the default size
     */
    fun getValueForState(stateSet: IntArray): Float {
        return getValueForState(stateSet, aDefaultValue)
    }

    /**
     * Gets the size for the state specified.
     *
     * @param stateSet the state to retrieve the size for
     * @param defaultValue the value returned if no state spec matches
     * @return the corresponding value for this state set or the default size
     */
    fun getValueForState(stateSet: IntArray, defaultValue: Float): Float {
        // stateSetMatches treats an empty spec as matching every state, so any spec listed after
        // an empty one is never reached.
        for (i in aStateSpecs.indices) {
            if (StateSet.stateSetMatches(aStateSpecs[i], stateSet)) {
                return aValues[i]
            }
        }
        return defaultValue
    }

    companion object {
        private val cache = Cache()

        /**
         * Creates a FloatStateList that returns the specified size for every state.
         *
         * @param value the size to return for each state
         *
         * @return a FloatStateList which returns the same size for all state sets
         */
        fun valueOf(value: Float): FloatStateList {
            synchronized(cache) {
                // Lists are held weakly, so a list nobody else uses can be collected. A cleared
                // entry is dropped and a fresh list built.
                var index = cache.indexOfKey(value)
                if (index >= 0) {
                    val list = cache.valueAt(index).get()
                    if (list != null) {
                        return list
                    }
                    cache.removeAt(index)
                }

                // Every miss also sweeps out cleared entries. It walks downward so each removal
                // shifts only indices already visited.
                for (i in cache.size() - 1 downTo 0) {
                    if (cache.valueAt(i).get() == null) {
                        cache.removeAt(i)
                    }
                }

                val list = FloatStateList(value);
                cache.put(value, WeakReference(list))
                return list
            }
        }

        val EMPTY_VALUES = FloatArray(0)

        /**
         * Keys and weak values are parallel arrays sorted by key. Slots at or beyond size are
         * unused.
         */
        private class Cache {
            private var size = 0
            private var keys = FloatArray(0)
            private var values = arrayOfNulls<WeakReference<FloatStateList>>(0)

            fun indexOfKey(key: Float): Int {
                val k = keys
                val n = size

                for (i in 0 until n) {
                    val f = k[i]
                    // Keys ascend, so the scan stops at the first key not below the target. 0f and
                    // -0f compare equal here and share one entry.
                    if (f >= key) {
                        return if (f > key) -1 else i;
                    }
                }

                return -1
            }

            fun valueAt(index: Int): WeakReference<FloatStateList> {
                return values[index]!!
            }

            fun removeAt(index: Int) {
                if (index + 1 < size) {
                    System.arraycopy(keys, index + 1, keys, index, size - index - 1)
                    System.arraycopy(values, index + 1, values, index, size - index - 1)
                }
                --size
                // Clearing the vacated slot drops the array's hold on the WeakReference.
                values[size] = null
            }

            fun size(): Int {
                return size
            }

            // keeps keys sorted ascending, growing the arrays by 4 when full
            fun put(key: Float, value: WeakReference<FloatStateList>) {
                var n = size
                var k = keys
                var i = 0
                // The insertion point is the first key not below the new key, which keeps the keys
                // ascending.
                while (true) {
                    if (i < n) {
                        val f = k[i]
                        if (f >= key) {
                            break
                        }
                        i++
                    } else break
                }
                if (i > n) {
                    return
                }
                if (i < n) {
                    val f = k[i]
                    if (f > key) {
                        if (k.size == n) {
                            k = k.copyOf(k.size + 4)
                            keys = k
                            values = values.copyOf(values.size + 4)
                        }
                        System.arraycopy(k, i, k, i + 1, n - i)
                        System.arraycopy(values, i, values, i + 1, n - i)
                    }
                    ++n
                    size = n
                } else {
                    if (k.size == n) {
                        k = k.copyOf(k.size + 4)
                        keys = k
                        values = values.copyOf(values.size + 4)
                    }
                    ++n
                    size = n
                }
                keys[i] = key
                values[i] = value
            }
        }
    }
}
