package de.evlator.player_library.util;

public class Helper {

	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * Returns value unless it equals not, in which case null is returned.
	 */
	public static <T> T selectNot(T not, T value) {
		return not == null ? value : (not.equals(value) ? null : value);
	}

	/**
	 * Rounds a needed array size up to the next power of two, so repeated growth stays cheap.
	 */
	public static int idealByteArraySize(int need) {
		return need <= 16 ? 16 : (Integer.highestOneBit(need - 1) << 1);
	}
}
