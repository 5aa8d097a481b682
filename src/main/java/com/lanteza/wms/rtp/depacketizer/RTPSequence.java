/*
 * Feeds each packet's 16-bit number to a RolloverLong, so 65535 then 0 reads as 65536, and a late
 * packet reads lower than the one before.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

// The RTP sequence number (header bytes 2 and 3), counted on past its 16-bit wrap.
public class RTPSequence
{
	private RolloverLong sequence = new RolloverLong(16);

	public void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int length)
	{
		sequence.set(BufferUtils.byteArrayToLong(buffer, offset + 2, 2));
	}

	public long longValue()
	{
		return sequence.get();
	}
}
