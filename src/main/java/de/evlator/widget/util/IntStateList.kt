package de.evlator.widget.util

import android.util.SparseArray
import android.util.StateSet
import java.lang.ref.WeakReference

/**
 * Maps state sets to ints: the first matching spec wins, otherwise defaultValue. Instances are
 * shared through the caches, so arrays passed to valueOf must not be changed afterwards.
 */
class IntStateList private constructor(
    private val mStateSpecs: Array<IntArray>,
    internal val values: IntArray,
    internal val defaultValue: Int) {
    /**
     * Gets the size for the state specified.
     *
     * @param stateSet the state to retrieve the size for
     * @return the corresponding value for this state set or the default value if none is found
     */
    fun getValueForState(stateSet: IntArray): Int {
        var i = 0
        mStateSpecs.forEach { spec ->
            if (StateSet.stateSetMatches(spec, stateSet)) {
                return values[i]
            }
            i++
        }

        return defaultValue
    }

    companion object {
        internal val EMPTY_STATE_SPECS = emptyArray<IntArray>()
        internal val EMPTY = IntArray(0)
        internal val SELECTED_STATE_SET = intArrayOf(android.R.attr.state_selected)
        internal val PRESSED_STATE_SET = intArrayOf(android.R.attr.state_pressed)

        private val mSimpleCache = SparseArray<WeakReference<IntStateList>>()
        private val mComplexCache = mutableListOf<WeakReference<IntStateList>>()

        @JvmStatic
        fun valueOf(stateSpecs: Array<IntArray>, values: IntArray, defaultValue: Int): IntStateList {
            // Specs and values are paired by index, so empty or mismatched arrays degrade to a
            // constant list.
            if (stateSpecs.isEmpty() || stateSpecs.size != values.size) {
                return valueOf(defaultValue)
            }

            var hasDefault = false
            var value = defaultValue
            // hasDefault stays true only when every spec is empty. Then every state matches the
            // first spec, and the list collapses to the single-value list of the first item's value.
            for (i in stateSpecs.indices) {
                if (stateSpecs[i].isEmpty()) {
                    if (!hasDefault) {
                        hasDefault = true
                        value = values[i]
                    }
                } else {
                    hasDefault = false
                    break
                }
            }

            if (hasDefault) {
                return valueOf(value)
            }

            // The list is shared by all callers, so lookup, sweep and insert happen under one lock.
            synchronized(mComplexCache) {
                val iterator = mComplexCache.iterator()
                outer@ while (iterator.hasNext()) {
                    val list = iterator.next().get()
                    if (list == null) {
                        iterator.remove()
                        continue
                    }

                    // Equal values lengths, together with the size check above, give both spec
                    // arrays the same length, so others[i] is in range. A list with another default
                    // is a different list.
                    if (!values.contentEquals(list.values) || defaultValue != list.defaultValue) {
                        continue
                    }

                    val others = list.mStateSpecs
                    val numItems = stateSpecs.size
                    for (i in 0 until numItems) {
                        if (!stateSpecs[i].contentEquals(others[i])) {
                            continue@outer
                        }
                    }

                    return list
                }

                val list = IntStateList(stateSpecs, values, defaultValue)
                mComplexCache.add(WeakReference(list))
                return list
            }
        }

        /**
         * Creates an IntStateList that returns the specified value for every state.
         *
         * @param value the value for each state
         * @return an IntStateList which returns the same value for all state sets
         */
        @JvmStatic
        fun valueOf(value: Int): IntStateList {
            // SparseArray is not thread-safe, so lookup, sweep and insert happen under one lock.
            synchronized(mSimpleCache) {
                var index = mSimpleCache.indexOfKey(value)
                if (index >= 0) {
                    val list = mSimpleCache.valueAt(index).get()
                    if (list != null) {
                        return list
                    }
                    mSimpleCache.removeAt(index)
                }

                // The sweep walks downward so each removal shifts only indices already visited.
                for (i in mSimpleCache.size() - 1 downTo 0) {
                    if (mSimpleCache.valueAt(i).get() == null) {
                        mSimpleCache.removeAt(i)
                    }
                }

                val list = IntStateList(EMPTY_STATE_SPECS, EMPTY, value)
                mSimpleCache.put(value, WeakReference(list))
                return list
            }
        }
    }
}
