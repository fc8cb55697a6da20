package de.evlator.text

object TextUtils {
    /**
     * @param a first character sequence
     * @param b second character sequence
     * @return whether a and b are equal, ignoring the case of any characters
     */
    @JvmStatic
    fun equalsIgnoreCase(a: CharSequence?, b: CharSequence?): Boolean {
        // Resolves to the nullable extension in TextExtensions.kt, so two nulls are equal and null
        // against non-null is not.
        return a.equals(b, ignoreCase = true)
    }
}
