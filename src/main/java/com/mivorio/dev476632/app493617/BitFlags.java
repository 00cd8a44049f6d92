/*
 * Tests whether the bit with value 8 is set in an int.
 */
package com.mivorio.dev476632.app493617;

public final class BitFlags {
	public static boolean hasFlag8(int value) {
		return (value & 8) != 0;
	}
}
