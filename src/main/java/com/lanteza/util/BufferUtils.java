/*
 * Reads unsigned big-endian integers from a byte range, as the RTP and RTCP header fields are
 * read.
 */
package com.lanteza.util;

public class BufferUtils
{
	// The unsigned big-endian value of length bytes.
	public static long byteArrayToLong(byte[] buffer, int offset, int length)
	{
		long value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		return value;
	}
}
