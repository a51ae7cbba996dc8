/*
 * Converts between byte arrays and uppercase hex text, two digits a byte.
 */
package com.melritor.driver;

import java.util.Locale;

public class FuncUtils {

	/**
	 * Two hex digits a byte, for bytes start to end-1.
	 */
	public static String ByteArrToHex(byte[] inBytArr, int start, int end) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < end; i++) {
			sb.append(String.format(Locale.ROOT, "%02X", inBytArr[i]));
		}
		return sb.toString();
	}

	/**
	 * Reads the string two characters at a time: "1B40" gives {0x1B, 0x40}. An odd last character
	 * is ignored.
	 */
	public static byte[] HexToByteArr(String inHex) {
		byte[] result = new byte[inHex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(inHex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
