/*
 * Turns a track's Vorbis RTP packets into audio frames passed to sendPacket. Each packet first
 * updates a sequence tracker and a 32-bit rolling timecode, and is then checked against the last
 * accepted sequence number: late packets are discarded, and forward gaps switch to waiting for a
 * frame end. Accepted payloads lose the RTP header, any extensions and six Vorbis header bytes
 * before being appended to a working frame opened with its first packet's timecode. startup
 * registers an RTCP event handler that uses this object as its timecode provider, and
 * getAdjTimecode converts the last accepted timestamp through the shared RTCP handler's time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Rebuilds Vorbis frames from RTP packets. Payloads gather until the marker bit or a payload that
 * is whole or ends a fragmented packet, and a sequence gap drops packets until the next frame end.
 */
public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static int FLAGS_ISFIRST = 128;
	public final static int FLAGS_ISLAST = 64;
	public final static int FLAGS_ISKEY = 1;
	
	/**
	 * Sequence tracker updated by every packet; its long value drives the gap and late-packet
	 * checks against lastSeq.
	 */
	private RTPSequence seq = new RTPSequence();
	/**
	 * Frame being assembled; it is null between frames and is set back to null whenever packets
	 * are dropped, so a partial frame is discarded.
	 */
	private RTPPacket workingPacket = null;

	private byte[] payloadDescription = null;
	private byte[] avccData = null;

	private Object payloadLock = new Object();
	/**
	 * Timestamp of the last accepted packet, or -1 before any; getAdjTimecode returns -1 in that
	 * case.
	 */
	private long lastTimecode = -1;
	/**
	 * Sequence value of the last accepted packet; -1 before any, so the first packet is never
	 * treated as a gap.
	 */
	private long lastSeq = -1;
	/**
	 * While set, every packet is dropped; a packet that ends a frame clears it but is dropped as
	 * well.
	 */
	private boolean waitForEnd = false;
	private int waitForDropped = 0;

	private boolean isSendReady = false;
	private int fragmentSize = 0;
	private byte[] fragmentBuffer = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timecode = new RolloverLong(32);
	
    private boolean isCodecConfig = false;
	private long lastSentTimecode = -1;
	private long lastFlushTimecode = -1;
	private RTPPacket saveSendPacket = null;
	/**
	 * Counts consecutive out-of-sequence packets; an in-order packet resets it to 0.
	 */
	private int lateCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle(); 
	
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context,item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug("RTPDePacketizerVorbis.init");
	}
	
	/**
	 * Matches audio tracks whose sample type starts with vorbis in any letter case; a null sample
	 * type never matches.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith("vorbis"))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int showBufferLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug("rtcp[" + track.getTrackId() + ":" + length + "] {"+DebugUtils.formatBytesShort(buffer, offset, showBufferLen) + "}");
		}
		
		if (!checkRTCPSSRC(address, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}
	
	/**
	 * Opens a frame only when none is open, so the frame keeps the timecode of its first packet.
	 */
	private void openPacket(long timecode)
	{
		if (workingPacket == null)
		{
			workingPacket = new RTPPacket();
			workingPacket.setType(8);
			workingPacket.setCodec(9);
			workingPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name (unknown for a null track) and the current
	 * wall-clock time.
	 */
	static public String logTimeContext(RTPTrack track)
	{
		Date currentTime = new Date();
		FastDateFormat format = FastDateFormat.getInstance("HH:mm:ss");
		
		return (track == null?"unknown":track.getStream().getStreamName()) + ": " + format.format(currentTime) + ": ";
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int showBufferLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug("rtp[" + track.getTrackId() + ":" + length + "] {"+DebugUtils.formatBytesShort(buffer, offset, showBufferLen) + "}");
		}
		
		if (!checkRTPSSRC(address, track, buffer, offset, length))
			return;
		
		// State is updated before any drop decision, so even discarded packets advance the
		// sequence tracker and timecode.
		seq.handleRTPPacket(track, buffer, offset, length);
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timecode.set(rtpTimecode);
		setAudioCodecId(track, 9);
		
		try
		{
			// Offset of the payload, counted from offset, after the 12-byte fixed header and any
			// extensions.
			int pos = skipRTPExtensions(buffer,offset,length,12);
			int marker = ((buffer[offset + 1] >> 7) & 1);		//	RTP marker bit flags the end of the frame
			// Senders may leave the marker bit 0, so a frame also ends where the payload header's
			// fragment type (top two bits of its fourth byte) is 0, whole packets, or 3, a last fragment.
			int fragmentType = pos + 3 < length ? (buffer[offset + pos + 3] >> 6) & 3 : 1;
			if (fragmentType == 0 || fragmentType == 3)
				marker = 1;

            if (waitForEnd)
            {
            	if (marker == 1)
            	{
            		// Taking lastSeq from the frame-ending packet lets the next packet pass the
            		// in-order check.
            		lastTimecode = timecode.get();
            		lastSeq = seq.longValue();
            		waitForEnd = false;
            	}
            	waitForDropped++;
				workingPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + "  waitforend: dropped:"+waitForDropped);
            }
            else
            {
	            long currSeq = seq.longValue();
	            // Example: with lastSeq 50, packet 48 is late and is discarded without updating
	            // lastSeq, while packet 53 starts a wait for the next frame end. After more than
	            // 30 consecutive gaps, the wait starts whatever the direction.
	            if (lastSeq != -1 && lastSeq+1 != currSeq)
	            {
	            	lateCount++;
	            	if (lateCount>30)
	            	{
						waitForEnd = true;
						waitForDropped = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + "  latecount: curr:"+currSeq+" last:"+lastSeq+" lateCount:"+lateCount);
	            	}
	            	else
	            	{
		            	if (currSeq <= lastSeq)
		            	{
		            		if (debugLog)
		            			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + "  latepacket: curr:"+currSeq+" last:"+lastSeq+" lateCount:"+lateCount);	            		
		            		return;
		            	}
		            	else
		            	{
							waitForEnd = true;
							waitForDropped = 0;
		            		if (debugLog)	            		
		            			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + "  dropmany: curr:"+currSeq+" last:"+lastSeq+" lateCount:"+lateCount);
		            		
		            	}
	            	}
	            	
	            	// Entering the wait drops the partial frame and moves lastSeq to this packet.
	            	if (waitForEnd)
	            	{
						workingPacket = null;
						lastSeq = seq.longValue();
	            		return;
	            	}
	            }
	            
	            lastTimecode = timecode.get();
				lastSeq = seq.longValue();
				lateCount = 0;

            	// A packet with at most six payload bytes adds nothing but still advances sequence
            	// state.
            	if (pos >= length)
            		return;
				
				// the 4-byte payload header (ident, fragment type, data type, packet count) and the
				// 2-byte length are skipped; the rest is passed on as the frame data
				pos += 6;
				// A payload of exactly the six header bytes opens no frame, so its marker cannot
				// send one either.
				if (pos >= length)
					return;
				
            	// The first data-bearing packet of a frame fixes its timecode.
            	openPacket(timecode.get());
	            
	            RTPPacketFragment currPacket = new RTPPacketFragment(buffer, offset + pos, length - pos);
	            workingPacket.addFragment(currPacket);

	            // A frame end sends the frame and clears it, so the next packet opens a new frame.
	            if (marker == 1)
	            {
	            	if (workingPacket != null)
	            		sendPacket(track, workingPacket, false);
					workingPacket = null;
				}
           }
		}
		catch (Exception e)
		{
			// A failure, such as reading past a short buffer, is logged and the packet is lost;
			// sequence and timecode updates made before it stay in place.
			WMSLoggerFactory.getLogger(RTPDePacketizerVorbis.class).error("RTPDePacketizerVorbis.handleRTPPacket: "+e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack track)
	{
		// A track flagged to wait for the first end drops packets until one ends a frame. The
		// event handler is then registered with this object as its timecode source.
		waitForEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns -1 until a packet has been accepted and RTCP sync is ready for its timestamp;
	 * otherwise returns that timestamp converted at the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}


}
