/*
 * Used in this order: canHandle picks the depacketizer, then init and startup run, then each RTP
 * or RTCP packet arrives as a byte range of the buffer, then shutdown.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void init(RTPContext context, RTPDePacketizerItem item);

	public boolean canHandle(RTPTrack track);

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length);

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length);

	public void startup(RTPTrack track);

	public void shutdown(RTPTrack track);
}
