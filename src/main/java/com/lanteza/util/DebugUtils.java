/*
 * Formats a byte range as lowercase hex, two digits per byte, no separators: {1, 0xAB} gives 01ab.
 */
package com.lanteza.util;

public class DebugUtils
{
	public static String formatBytesShort(byte[] buffer, int offset, int length)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++)
			text.append(String.format("%02x", buffer[offset + i] & 0xFF));
		return text.toString();
	}
}
