package de.evlator.net

import kotlin.text.Regex
import kotlin.text.startsWith

fun CharSequence.isIpAddress(optionalIP6Brackets: Boolean = false): Boolean {
	return isIP4Address() || isIP6Address(optionalIP6Brackets)
}

fun CharSequence.isIP4Address(): Boolean {
	return length in 7..<16
			&& indexOfFirst { it != '.' && it !in '0'..'9' } == -1
			&& Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)){3}$").matches(this)
}

fun CharSequence.isIP6Address(optionalBrackets: Boolean = false): Boolean {
	val length = length
	if (length < 2) return false

	var hasCompressed: Boolean
	val offset: Int
	var lastIndex: Int
	if (optionalBrackets && first() == '[') {
		// The brackets add two chars to the unbracketed 2..45 range.
		if (length !in 4..<48 || last() != ']') return false

		offset = 1
		lastIndex = this.length - 2
	} else {
		if (length !in 2..<46) return false

		offset = 0
		lastIndex = this.length - 1
	}

	// A body of only two chars is valid only as "::".
	if (lastIndex - offset == 1) return this[offset] == ':' && this[lastIndex] == ':'

	var colonCount = 0

	var idx: Int
	var maxCount: Int

	// A leading colon must begin "::" and must not be followed by a third colon.
	if (this[offset] == ':') {
		if (this[offset + 1] != ':') return false

		maxCount = 7
		hasCompressed = true
		idx = offset + 2
		if (this[idx] == ':') return false
	} else if (this[lastIndex] == ':') {
		if (this[lastIndex - 1] != ':' || this[lastIndex - 2] == ':') return false

		// trailing "::" is not part of the block scan
		maxCount = 7
		hasCompressed = true
		idx = offset
		lastIndex -= 2
	} else {
		maxCount = 8
		hasCompressed = false
		idx = offset
	}

	if (idx <= lastIndex) {
		var blockCount = 0
		var charCount = 0

		// colonCount tracks consecutive colons, blockCount tracks blocks seen and charCount tracks
		// digits in the current block. ":::", a second "::" or a fifth hex digit fails.
		while (true) {
			val char = this[idx]
			when (char) {
				':'   -> {
					colonCount++
					when (colonCount) {
						1    -> {
							// A colon after maxCount blocks would start one block too many, for
							// example a ninth block when uncompressed.
							if (blockCount == maxCount) return false

							charCount = 0
						}
						2    ->
							if (hasCompressed) return false
							else {
								// an inner "::" stands for at least one block
								hasCompressed = true
								maxCount = 7
							}
						3    -> return false
						else -> Unit
					}
				}
				in 'a'..'f',
				in 'A'..'F',
				in '0'..'9',
										 ->  {
					if (charCount++ == 0) {
						colonCount = 0
						blockCount++
					} else if (charCount > 4) return false
				}
				else -> return false
			}
			// Without "::" all eight blocks must be there.
			if (idx == lastIndex) return if (hasCompressed) blockCount <= maxCount else blockCount == maxCount
			idx++
		}
	}

	return true
}

fun CharSequence.isLocalhost()
		: Boolean {
	if (contentEquals("localhost", true)) return true
	// Every 127.x.x.x address counts as localhost. For IPv6, only the exact text "::1" counts.
	if (startsWith("127.") && isIP4Address()) return true

	return equals("::1") // TODO full v6 notation check
}
