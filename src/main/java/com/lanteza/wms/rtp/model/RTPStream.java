/*
 * Frames go in at the tail through sendPacket in the depacketizer base and come out at the head
 * through takePacket, so they leave in the order they were sent.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayDeque;

// Stand-in for the media server's stream, which is not rebuilt here: it keeps the frames handed to it in order.
public class RTPStream
{
	private String streamName;
	private ArrayDeque<RTPPacket> packets = new ArrayDeque<RTPPacket>();

	public RTPStream(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void addPacket(RTPPacket packet)
	{
		// ArrayDeque refuses null, so a null frame throws NullPointerException.
		packets.add(packet);
	}

	// The oldest frame, taken out; null when there is none.
	public RTPPacket takePacket()
	{
		return packets.poll();
	}
}
