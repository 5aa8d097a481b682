/*
 * Holds its own copy of one payload slice, which RTPPacket.getData joins with the others.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.Arrays;

public class RTPPacketFragment
{
	private byte[] buffer;

	// Copies the bytes, since the caller reuses its receive buffer.
	public RTPPacketFragment(byte[] buffer, int offset, int length)
	{
		this.buffer = Arrays.copyOfRange(buffer, offset, offset + length);
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
}
