/*
 * It keeps what the constructor gives (stream, id, media type, sample type, timescale) and what is
 * set later: the wait-for-first-end flag, the codec ids and the application's RTCP handler.
 * RTPDePacketizerBase queues frames on getStream, stores codec ids through the setters and
 * registers getRTCPEventHandler with its own RTCP handler.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtp.depacketizer.RTCPEventHandlerGeneric;

// Stand-in for the media server's track, which is not rebuilt here: it holds what the depacketizers read.
public class RTPTrack
{
	private RTPStream stream;
	private int trackId;
	private String mediaType;
	private String sampleType;
	private int timescale;
	/**
	 * It is false by default; the loss test sets it and expects packets to be dropped up to the
	 * first one that ends a frame.
	 */
	private boolean waitForFirstEnd = false;
	/**
	 * Both codec ids stay at -1 until a depacketizer sets them.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = null;

	public RTPTrack(RTPStream stream, int trackId, String mediaType, String sampleType, int timescale)
	{
		this.stream = stream;
		this.trackId = trackId;
		this.mediaType = mediaType;
		this.sampleType = sampleType;
		this.timescale = timescale;
	}

	public boolean isVideo()
	{
		// The match is exact and case-sensitive: "Video" or a null media type is neither video nor
		// audio.
		return "video".equals(mediaType);
	}

	public boolean isAudio()
	{
		return "audio".equals(mediaType);
	}

	public String getSampleType()
	{
		return sampleType;
	}

	public int getTrackId()
	{
		return trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	/**
	 * Clock ticks per second of the RTP timestamps, such as 90000 in the tests.
	 */
	public int getTimescale()
	{
		return timescale;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	// The application's RTCP event handler; null unless set.
	public RTCPEventHandlerGeneric getRTCPEventHandler()
	{
		return rtcpEventHandler;
	}

	public void setRTCPEventHandler(RTCPEventHandlerGeneric rtcpEventHandler)
	{
		this.rtcpEventHandler = rtcpEventHandler;
	}
}
