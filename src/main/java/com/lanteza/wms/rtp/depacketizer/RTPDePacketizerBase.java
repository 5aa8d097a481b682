/*
 * init stores the context and item. A subclass checks each packet's SSRC, finds the payload with
 * skipRTPExtensions and passes finished frames to sendPacket, which queues them on the track's
 * stream. The RTP and RTCP checks share the one ssrc field, so the first packet of either kind
 * fixes the source, and nothing here resets it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * What the depacketizers share: the SSRC of their source, the RTP header walk, the RTCP handler
 * and the hand-over of finished frames to the stream.
 */
public abstract class RTPDePacketizerBase
{
	protected RTPContext context = null;
	protected RTPDePacketizerItem item = null;
	/**
	 * The level is read once, when the object is built, so a later change to the logger's level is
	 * not seen here.
	 */
	protected boolean debugLog = WMSLoggerFactory.getLogger(getClass()).isDebugEnabled();
	/**
	 * Each depacketizer owns its own handler, so one track's sender reports never feed another
	 * track's time sync.
	 */
	protected RTCPHandler rtcpHandler = new RTCPHandler();
	/**
	 * -1 means no source yet; a four-byte byteArrayToLong is never negative, so no packet SSRC can
	 * equal it.
	 */
	private long ssrc = -1;

	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		this.context = context;
		this.item = item;
	}

	// The first SSRC seen is kept; packets with another are dropped.
	private boolean checkSSRC(long packetSSRC)
	{
		if (ssrc == -1)
			ssrc = packetSSRC;
		return ssrc == packetSSRC;
	}

	protected boolean checkRTPSSRC(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		// In RTP the SSRC is at header bytes 8 to 11.
		return checkSSRC(BufferUtils.byteArrayToLong(buffer, offset + 8, 4));
	}

	protected boolean checkRTCPSSRC(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		// In RTCP this is the sender SSRC of the first part, at bytes 4 to 7.
		return checkSSRC(BufferUtils.byteArrayToLong(buffer, offset + 4, 4));
	}

	// Returns the payload's position, past the CSRC list and the header extension (X bit).
	protected int skipRTPExtensions(byte[] buffer, int offset, int length, int pos)
	{
		// pos counts from offset. For a first byte of 0x91 and a pos of 12, one CSRC gives 16, and
		// an extension length of 1 gives 16 + 4 + 4 = 24.
		pos += 4 * (buffer[offset] & 0x0F);
		if ((buffer[offset] & 0x10) != 0)
			pos += 4 + 4 * (int)BufferUtils.byteArrayToLong(buffer, offset + pos + 2, 2);
		return pos;
	}

	protected void setVideoCodecId(RTPTrack track, int videoCodecId)
	{
		track.setVideoCodecId(videoCodecId);
	}

	protected void setAudioCodecId(RTPTrack track, int audioCodecId)
	{
		track.setAudioCodecId(audioCodecId);
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean flush)
	{
		// Frames queue on the track's stream in the order they are sent.
		track.getStream().addPacket(packet);
	}

	// Hands the application's RTCP event handler, where the track has one, the time sync.
	protected void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		RTCPEventHandlerGeneric appInstanceHandler = track.getRTCPEventHandler();
		if (appInstanceHandler != null)
		{
			appInstanceHandler.setTimecodeProvider(timecodeProvider);
			// This only registers the handler; rtcpHandler then calls it on each sender report
			// that handleRTCPPacket reads.
			rtcpHandler.addEventListener(appInstanceHandler);
		}
	}
}
