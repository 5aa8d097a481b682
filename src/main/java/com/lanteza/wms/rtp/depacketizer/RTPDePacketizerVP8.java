/*
 * Rebuilds VP8 video frames from a track's RTP packets and passes each finished frame to
 * sendPacket. Each packet updates a sequence tracker and a 32-bit rolling timecode, and is then
 * checked against the last accepted sequence number: packets at or behind it are discarded, and a
 * forward gap switches to dropping packets until a marker packet arrives. Accepted packets lose
 * their RTP header, extensions and VP8 payload descriptor, and the rest is appended to a working
 * frame that the marker bit closes. RTCP packets that pass an SSRC check go to the shared RTCP
 * handler, whose time sync getAdjTimecode uses to convert the last accepted timestamp.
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

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static int FLAGS_ISFIRST = 128;
	public final static int FLAGS_ISLAST = 64;
	public final static int FLAGS_ISKEY = 1;
	
	/**
	 * Sequence tracker fed with every packet; its long value is compared with lastSeq for the gap
	 * and late-packet checks.
	 */
	private RTPSequence seq = new RTPSequence();
	/**
	 * Frame being assembled from fragments; it is null between frames and is set back to null
	 * whenever packets are dropped, so a partial frame is discarded rather than sent.
	 */
	private RTPPacket workingPacket = null;

	private byte[] payloadDescription = null;
	private byte[] avccData = null;

	private Object payloadLock = new Object();
	/**
	 * Timestamp of the last accepted packet; it stays -1 until one arrives, and getAdjTimecode
	 * returns -1 while it does.
	 */
	private long lastTimecode = -1;
	/**
	 * Sequence value of the last accepted packet; -1 means none yet, so the first packet is never
	 * treated as a gap.
	 */
	private long lastSeq = -1;
	/**
	 * While true, every packet is dropped, including the marker packet that ends the wait.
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
	 * Counts consecutive out-of-sequence packets; each in-order packet resets it to 0.
	 */
	private int lateCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle(); 
	
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context,item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug("RTPDePacketizerVP8.init");
	}
	
	/**
	 * Matches video tracks whose sample type starts with vp8 in any letter case; a null sample
	 * type never matches.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith("vp8"))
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
	 * Creates a frame only when none is open, so every later packet of the same frame keeps the
	 * timecode of its first packet.
	 */
	private void openPacket(long timecode)
	{
		if (workingPacket == null)
		{
			workingPacket = new RTPPacket();
			workingPacket.setType(9);
			workingPacket.setCodec(8);
			// Frames go out as type 2 unless their first packet shows a key frame, which sets type
			// 1.
			workingPacket.setFrameType(2);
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
		
		// Sequence and timecode are updated before any drop decision, so late packets and packets
		// dropped while waiting still move this state.
		seq.handleRTPPacket(track, buffer, offset, length);
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timecode.set(rtpTimecode);
		setVideoCodecId(track, 8);
		
		try
		{
			// Offset of the payload, counted from offset, past the 12-byte fixed header and any
			// extensions.
			int pos = skipRTPExtensions(buffer,offset,length,12);
			int marker = ((buffer[offset + 1] >> 7) & 1);		//	RTP marker bit flags the end of the video frame

            if (waitForEnd)
            {
            	if (marker == 1)
            	{
            		// Taking lastSeq from the marker packet lets the packet after it pass the
            		// in-order check and start a new frame.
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
	            // Example: with lastSeq 100, packet 99 is late and is discarded without touching
	            // lastSeq, while packet 103 starts a wait for the next frame end. After more than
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
	            
            	// A packet with only a header still counts as in order above, but it adds no data.
            	if (pos >= length)
            		return;
            	
            	// the payload descriptor is skipped: its first byte and, where its X bit is set, the
            	// byte of flags after it and the fields they flag: picture id (I, two bytes where its
            	// top bit is set), TL0PICIDX (L) and TID/KEYIDX (T or K)
        		int descriptor = buffer[offset + pos++];
        		// Example: descriptor 0x90, extension 0x80 and picture id byte 0x81 give a
        		// two-byte picture id, so four descriptor bytes are skipped.
        		if ((descriptor & 0x80) != 0)
        		{
        			int extension = buffer[offset + pos++];
        			if ((extension & 0x80) != 0 && (buffer[offset + pos++] & 0x80) != 0)
        				pos++;
        			if ((extension & 0x40) != 0)
        				pos++;
        			if ((extension & 0x30) != 0)
        				pos++;
        		}
            	if (pos >= length)
            		return;
        		// A frame is key where its first packet (S bit set, partition index 0) starts with a
        		// VP8 payload header whose low bit (P) is 0.
        		boolean isKey = (descriptor & 0x17) == 0x10 && (buffer[offset + pos] & 1) == 0;
        		
            	openPacket(timecode.get());
            	// Only a frame's first packet can mark it as a key frame; later packets cannot
            	// reset the type to 2, because openPacket leaves an open frame unchanged.
            	if (isKey)
            		workingPacket.setFrameType(1);
	            
	            RTPPacketFragment currPacket = new RTPPacketFragment(buffer, offset + pos, length - pos);
	            workingPacket.addFragment(currPacket);

	            // The marker closes the frame: it is sent and cleared, so the next packet opens a
	            // new frame with its own timecode.
	            if (marker == 1)
	            {
	            	if (workingPacket != null)
	            	{
						sendPacket(track, workingPacket, false);
	            	}
					workingPacket = null;
				}
           }
		}
		catch (Exception e)
		{
			// A failure, such as reading past a short buffer, is logged and the packet is lost;
			// sequence and timecode updates made before it stay in place.
			WMSLoggerFactory.getLogger(RTPDePacketizerVP8.class).error("RTPDePacketizerVP8.handleRTPPacket: "+e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack track)
	{
		// A track flagged to wait for the first end drops packets until the first marker packet
		// arrives. The event handler is registered with this object as its timecode source.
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
