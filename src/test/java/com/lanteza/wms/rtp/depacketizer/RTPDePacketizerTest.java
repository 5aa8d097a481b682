/*
 * The tests drive the depacketizers through RTPDePacketizerExample.open and handlePacket with
 * hand-built RTP and RTCP packets, then read the frames back from the track's stream. rtp and
 * senderReport build packets byte by byte, and put writes their big-endian 32-bit fields. frames
 * drains the stream into one string, so a test compares all the output at once. Each track call
 * makes a fresh stream, so no state passes between tests.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.example.RTPDePacketizerExample;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerTest
{
	public final static int SSRC = 0x1234;
	// NTP seconds of 2023-11-14T22:13:20Z, and half a second as the fraction.
	public final static long NTP_SECONDS = 2208988800L + 1700000000L;
	/**
	 * This is NTP_SECONDS less the 1970 offset, in milliseconds, plus 500 for the half-second
	 * fraction.
	 */
	public final static long SENDER_TIME = 1700000000500L;

	private static void put(byte[] packet, int pos, long value)
	{
		// Writes the low 32 bits of value, high byte first; any higher bits are dropped.
		for (int i = 0; i < 4; i++)
			packet[pos + i] = (byte)(value >> (24 - 8 * i));
	}

	private static byte[] rtp(int seq, long timestamp, boolean marker, int ssrc, int... payload)
	{
		byte[] packet = new byte[12 + payload.length];
		// Version 2 with no padding, extension or CSRCs; a caller can OR in more bits afterwards,
		// as the VP8 test does.
		packet[0] = (byte)0x80;
		// Payload type 96, with 0x80 added for the marker bit.
		packet[1] = (byte)(marker ? 0xE0 : 0x60);
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		put(packet, 4, timestamp);
		put(packet, 8, ssrc);
		for (int i = 0; i < payload.length; i++)
			packet[12 + i] = (byte)payload[i];
		return packet;
	}

	// A compound RTCP packet: a sender report, then an SDES part.
	private static byte[] senderReport(int ssrc, long timestamp)
	{
		// 28 bytes of sender report (a length field of 6 means 7 words), then 8 bytes of SDES (a
		// length field of 1).
		byte[] packet = new byte[36];
		packet[0] = (byte)0x80;
		packet[1] = (byte)200;
		packet[3] = 6;
		put(packet, 4, ssrc);
		put(packet, 8, NTP_SECONDS);
		// The NTP fraction is 2^31 / 2^32, half a second, which RTCPHandler turns into 500 ms.
		put(packet, 12, 0x80000000L);
		put(packet, 16, timestamp);
		// RTCPHandler's walk reaches this part at 28 and stops, since fewer than 20 bytes remain.
		packet[28] = (byte)0x81;
		packet[29] = (byte)202;
		packet[31] = 1;
		put(packet, 32, ssrc);
		return packet;
	}

	private static RTPTrack track(String mediaType, String sampleType)
	{
		// Timescale 90000 and a fresh stream on every call.
		return new RTPTrack(new RTPStream("test"), 1, mediaType, sampleType, 90000);
	}

	private static void send(IRTPDePacketizer dePacketizer, RTPTrack track, byte[]... packets)
	{
		for (byte[] packet : packets)
			RTPDePacketizerExample.handlePacket(dePacketizer, null, track, packet, packet.length);
	}

	// The data of each frame the stream got, taken out.
	private static String frames(RTPTrack track)
	{
		// Joins Arrays.toString of each frame, so two frames read as [1][2] and no frames as an
		// empty string.
		String frames = "";
		for (RTPPacket frame = track.getStream().takePacket(); frame != null; frame = track.getStream().takePacket())
			frames += Arrays.toString(frame.getData());
		return frames;
	}

	@Test
	public void picksTheDePacketizerThatHandlesTheTrack()
	{
		// A sample type of either "VP8" or "vp8" is expected to pick the VP8 depacketizer.
		assertTrue(RTPDePacketizerExample.open(track("video", "VP8")) instanceof RTPDePacketizerVP8);
		assertTrue(RTPDePacketizerExample.open(track("audio", "vorbis")) instanceof RTPDePacketizerVorbis);
		// An audio track with sample type vp8 matches neither depacketizer, so open returns null.
		assertNull(RTPDePacketizerExample.open(track("audio", "vp8")));
	}

	@Test
	public void vp8JoinsPayloadsIntoFrames()
	{
		RTPTrack track = track("video", "vp8");
		IRTPDePacketizer dePacketizer = RTPDePacketizerExample.open(track);
		// A key frame: the first packet's descriptor has a two-byte picture id and its VP8 header
		// a low bit of 0; the last one's has TL0PICIDX and TID/KEYIDX. Only a first packet can mark a key.
		byte[] withExtension = rtp(2, 1003, true, SSRC, 7, 7, 7, 7, 0xBE, 0xDE, 0, 1, 9, 9, 9, 9, 0x80, 0x70, 5, 6, 3);
		withExtension[0] |= 0x11;
		// Frame one is sequences 1 and 2, ended by 2's marker; frame two is 3 and 4.
		send(dePacketizer, track, rtp(1, 1000, false, SSRC, 0x90, 0x80, 0x81, 0x02, 0, 2), withExtension, rtp(3, 4000, false, SSRC, 0x10, 1),
			rtp(4, 4000, true, SSRC, 0, 2));
		RTPPacket frame = track.getStream().takePacket();
		assertEquals("[0, 2, 3]", Arrays.toString(frame.getData()));
		assertEquals(9, frame.getType());
		assertEquals(8, frame.getCodec());
		assertEquals(1, frame.getFrameType());
		// The frame takes its first packet's timestamp, 1000, not 1003.
		assertEquals(1000, frame.getTimecode());
		// The second frame's first payload byte after the descriptor has a low bit of 1, and the
		// test expects frame type 2 for it.
		assertEquals(2, track.getStream().takePacket().getFrameType());
	}

	@Test
	public void vorbisJoinsPayloadsIntoFrames()
	{
		RTPTrack track = track("audio", "vorbis");
		IRTPDePacketizer dePacketizer = RTPDePacketizerExample.open(track);
		// A packet in two fragments (types 1 and 3), then a whole one (type 0), with no marker bit.
		send(dePacketizer, track, rtp(1, 0, false, SSRC, 1, 2, 3, 0x40, 0, 2, 5, 6), rtp(2, 0, false, SSRC, 1, 2, 3, 0xC0, 0, 1, 7),
			rtp(3, 0, false, SSRC, 1, 2, 3, 1, 0, 1, 8));
		// Each payload here is three ident bytes 1, 2, 3, then a byte whose top two bits give the
		// fragment type, then a two-byte length, then the data; the data 5, 6 and 7 of the two
		// fragments make one frame.
		RTPPacket frame = track.getStream().takePacket();
		assertEquals("[5, 6, 7]", Arrays.toString(frame.getData()));
		assertEquals(8, frame.getType());
		assertEquals(9, frame.getCodec());
		// The whole packet, with a count of 1 and a length of 1, is delivered with no marker bit.
		assertEquals("[8]", frames(track));
	}

	@Test
	public void lossDropsPacketsToTheNextFrameEnd()
	{
		RTPTrack track = track("video", "vp8");
		track.setWaitForFirstEnd(true);
		IRTPDePacketizer dePacketizer = RTPDePacketizerExample.open(track);
		// Sequences 1 and 2 are dropped up to 2's marker, so 3 is the first frame kept.
		send(dePacketizer, track, rtp(1, 0, false, SSRC, 0, 1), rtp(2, 0, true, SSRC, 0, 2), rtp(3, 0, true, SSRC, 0, 3));
		assertEquals("waits for the first frame end", "[3]", frames(track));
		// Measured by RolloverLong's signed step, 2 lies behind 3, so it is late, and 4 follows on
		// in order.
		send(dePacketizer, track, rtp(2, 0, true, SSRC, 0, 9), rtp(4, 0, true, SSRC, 0, 4));
		assertEquals("a late packet is ignored", "[4]", frames(track));
		// Sequence 5 is missing, so 6 and 7 are dropped up to 7's marker.
		send(dePacketizer, track, rtp(6, 0, false, SSRC, 0, 6), rtp(7, 0, true, SSRC, 0, 7), rtp(8, 0, true, SSRC, 0, 8));
		assertEquals("a gap drops to the next frame end", "[8]", frames(track));
		// Sequence 1 after 8 is late every time; afterwards the output holds only 10, so 9 is
		// dropped as well.
		for (int i = 0; i < 31; i++)
			send(dePacketizer, track, rtp(1, 0, true, SSRC, 0, 1));
		send(dePacketizer, track, rtp(9, 0, true, SSRC, 0, 9), rtp(10, 0, true, SSRC, 0, 10));
		assertEquals("31 late packets force a resync", "[10]", frames(track));
	}

	@Test
	public void anotherSSRCIsDropped()
	{
		RTPTrack track = track("audio", "vorbis");
		IRTPDePacketizer dePacketizer = RTPDePacketizerExample.open(track);
		// The first packet fixes the SSRC, so the second packet and the report, both from SSRC +
		// 1, are dropped.
		send(dePacketizer, track, rtp(1, 0, true, SSRC, 0, 0, 0, 1, 0, 1, 1), rtp(2, 0, true, SSRC + 1, 0, 0, 0, 1, 0, 1, 2), senderReport(SSRC + 1, 0));
		assertEquals("[1]", frames(track));
		// With no report accepted there is no time sync, so the result is -1; the cast expects the
		// Vorbis depacketizer to implement IRTPTimecodeProvider.
		assertEquals(-1, ((IRTPTimecodeProvider)dePacketizer).getAdjTimecode(track));
	}

	@Test
	public void sequenceWrapIsNoGap()
	{
		RTPTrack track = track("video", "vp8");
		IRTPDePacketizer dePacketizer = RTPDePacketizerExample.open(track);
		// RolloverLong reads 0 after 65535 as 65536, a step of one, so no frame is dropped.
		send(dePacketizer, track, rtp(65535, 0, true, SSRC, 0, 1), rtp(0, 0, true, SSRC, 0, 2));
		assertEquals("[1][2]", frames(track));
	}

	@Test
	public void timeSyncFollowsTheSenderReport()
	{
		RTPTrack track = track("video", "vp8");
		final List<Long> reported = new ArrayList<Long>();
		track.setRTCPEventHandler(new RTCPEventHandlerGeneric()
		{
			public void onSenderReport(RTPTrack track)
			{
				reported.add(timecodeProvider.getAdjTimecode(track));
			}
		});
		IRTPDePacketizer dePacketizer = RTPDePacketizerExample.open(track);
		// Before any sender report the provider gives -1.
		send(dePacketizer, track, rtp(1, 0xFFFFFFF0L, true, SSRC, 0, 1));
		assertEquals(-1, ((IRTPTimecodeProvider)dePacketizer).getAdjTimecode(track));
		// The next frame is one second of 90 kHz later, past the timestamp wrap, and the report
		// half a second before that frame.
		send(dePacketizer, track, rtp(2, 89984, true, SSRC, 0, 2), senderReport(SSRC, 44984));
		// 0xFFFFFFF0 + 90000 wraps to 89984. The report ties SENDER_TIME to 44984, and the last
		// frame is 45000 ticks later: 45000 * 1000 / 90000 = 500 ms.
		assertEquals(Arrays.asList(SENDER_TIME + 500), reported);
	}
}
