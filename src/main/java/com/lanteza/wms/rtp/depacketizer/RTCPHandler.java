/*
 * handleRTCPPacket walks the parts of a compound packet. For each sender report it stores the wall
 * time in milliseconds and the RTP timestamp, and only then calls every listener, so a listener
 * already sees the new pair. isTimeSyncReady turns true after the first report, and
 * convertTimeSyncTimecode maps any RTP timestamp onto wall time from the stored pair.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last RTCP sender report, which ties an RTP timestamp to the sender's wall clock, and
 * tells the listeners of it.
 */
public class RTCPHandler
{
	public final static int RTCP_SR = 200;
	/**
	 * These are the seconds from the NTP epoch, 1900, to 1970.
	 */
	public final static long NTP_TO_1970_SECONDS = 2208988800L;

	private List<RTCPEventHandlerGeneric> listeners = new ArrayList<RTCPEventHandlerGeneric>();
	private boolean isSenderReport = false;
	private long senderReportTime = 0;
	private long senderReportTimecode = 0;

	public void addEventListener(RTCPEventHandlerGeneric listener)
	{
		listeners.add(listener);
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		// A compound packet: each part gives its length in 32-bit words less one at bytes 2 and 3.
		int pos = offset;
		// A part is read only if 20 bytes remain, enough to reach the RTP timestamp at bytes 16 to
		// 19, so a shorter trailing part ends the walk.
		while (pos + 20 <= offset + length)
		{
			if ((buffer[pos + 1] & 0xFF) == RTCP_SR)
			{
				long seconds = BufferUtils.byteArrayToLong(buffer, pos + 8, 4) - NTP_TO_1970_SECONDS;
				long fraction = BufferUtils.byteArrayToLong(buffer, pos + 12, 4);
				// The fraction is in units of 1/2^32 seconds: 0x80000000 gives (0x80000000 * 1000)
				// >> 32 = 500 ms.
				senderReportTime = seconds * 1000 + ((fraction * 1000) >> 32);
				senderReportTimecode = BufferUtils.byteArrayToLong(buffer, pos + 16, 4);
				isSenderReport = true;
				for (RTCPEventHandlerGeneric listener : listeners)
					listener.onSenderReport(track);
			}
			// A length field of 6 moves on 7 words, which is 28 bytes.
			pos += 4 * (BufferUtils.byteArrayToLong(buffer, pos + 2, 2) + 1);
		}
	}

	public boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		// It ignores its arguments and is true once any sender report has been read.
		return isSenderReport;
	}

	// Milliseconds since 1970 of an RTP timecode; the difference to the report's is signed 32-bit, so a wrap is no jump.
	public long convertTimeSyncTimecode(long timecode, int timescale)
	{
		// With the report at 0xFFFFFFF0, a timecode of 89984 and a timescale of 90000, the int
		// difference is 90000, which gives 1000 ms after the report.
		return senderReportTime + (int)(timecode - senderReportTimecode) * 1000L / timescale;
	}
}
