package de.evlator.text

/**
 * Compares two nullable character sequences.
 *
 * Both given char sequences (or "strings") are regarded equal when both are null, or when they have
 * the same length and all characters are equal according to "ignoreCase".
 *
 * @param other character sequence to compare with
 * @param ignoreCase whether to ignore the case of any characters
 * @return true if both character sequences are equal, false otherwise
 */
public fun CharSequence?.equals(other: CharSequence?, ignoreCase: Boolean): Boolean {
    if (this != null) { //not null
        if (other != null) { //not null
            if (length == other.length) { //same length
                // Chars are compared one at a time, so "ABC" and "abc" match. For length 0 the
                // range is empty and two empty sequences are equal.
                for (index in 0..lastIndex) {
                    if (!this[index].equals(other[index], ignoreCase)) return false //different characters
                }
            } else { //different length
                return false
            }
        } else { //other is null
            return false
        }
    } else { //this is null
        if (other != null) { //other is not null
            return false
        }
    }
    // Reached only when both are null or every char matched.
    return true
}
