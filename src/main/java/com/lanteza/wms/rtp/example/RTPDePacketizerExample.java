/*
 * main builds a stream and track from the arguments, sets a handler that prints each report's
 * synced time, and opens a depacketizer. Each datagram then goes through handlePacket, and every
 * frame in the stream afterwards is printed and taken out. One receive buffer serves every
 * datagram, so anything kept past a handle call must be copied, as RTPPacketFragment does.
 */
package com.lanteza.wms.rtp.example;

import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTCPEventHandlerGeneric;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerVP8;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerVorbis;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.Date;

/**
 * Does the media server's part for one track: receives RTP and RTCP on a UDP port, hands them to
 * the depacketizer that can handle the track and prints the frames that come out.
 * Arguments: port, media type (video or audio), sample type (vp8 or vorbis), timescale.
 */
public class RTPDePacketizerExample
{
	// The depacketizer that can handle the track, started; null when none can.
	public static IRTPDePacketizer open(RTPTrack track)
	{
		// The depacketizers are tried in this order, and the first whose canHandle accepts the
		// track wins; the others are dropped without being started.
		IRTPDePacketizer[] dePacketizers = {new RTPDePacketizerVP8(), new RTPDePacketizerVorbis()};
		for (IRTPDePacketizer dePacketizer : dePacketizers)
		{
			if (dePacketizer.canHandle(track))
			{
				// init must come before startup; each gets a fresh, empty context and item.
				dePacketizer.init(new RTPContext(), new RTPDePacketizerItem());
				dePacketizer.startup(track);
				return dePacketizer;
			}
		}
		return null;
	}

	// RTCP (packet type 200 to 204) comes on the same port as RTP.
	public static void handlePacket(IRTPDePacketizer dePacketizer, SocketAddress address, RTPTrack track, byte[] buffer, int length)
	{
		// Byte 1 is the RTCP packet type, while in RTP it holds the marker bit and payload type,
		// so the two are told apart by this range alone.
		int packetType = buffer[1] & 0xFF;
		if (packetType >= 200 && packetType <= 204)
			dePacketizer.handleRTCPPacket(address, track, buffer, 0, length);
		else
			dePacketizer.handleRTPPacket(address, track, buffer, 0, length);
	}

	public static void main(String[] args) throws Exception
	{
		RTPStream stream = new RTPStream("example");
		// Track id 1; a missing argument throws ArrayIndexOutOfBoundsException, and a timescale
		// that is not a number throws NumberFormatException.
		RTPTrack track = new RTPTrack(stream, 1, args[1], args[2], Integer.parseInt(args[3]));
		track.setRTCPEventHandler(new RTCPEventHandlerGeneric()
		{
			public void onSenderReport(RTPTrack track)
			{
				long time = timecodeProvider.getAdjTimecode(track);
				// -1 means there is no time sync yet, so no date is printed.
				System.out.println("sender report: synced time " + time + " ms" + (time == -1 ? "" : " (" + new Date(time) + ")"));
			}
		});
		IRTPDePacketizer dePacketizer = open(track);
		if (dePacketizer == null)
		{
			System.out.println("No depacketizer handles " + args[1] + " " + args[2]);
			System.exit(1);
		}
		DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]));
		// 65536 bytes hold any UDP datagram, so none is cut short.
		byte[] buffer = new byte[65536];
		System.out.println("Listening on UDP port " + args[0]);
		while (true)
		{
			// A new DatagramPacket each time, because receive shrinks a packet's length to the
			// datagram it got, and a reused packet would cap the next one.
			DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			socket.receive(datagram);
			handlePacket(dePacketizer, datagram.getSocketAddress(), track, buffer, datagram.getLength());
			// This drains every frame this datagram finished, oldest first.
			for (RTPPacket frame = stream.takePacket(); frame != null; frame = stream.takePacket())
				System.out.println("frame: type " + frame.getType() + " codec " + frame.getCodec() + " frameType " + frame.getFrameType() + " timecode " + frame.getTimecode() + " size " + frame.getData().length);
		}
	}
}
