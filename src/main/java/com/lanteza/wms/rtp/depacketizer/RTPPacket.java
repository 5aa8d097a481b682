/*
 * A depacketizer fills it while gathering a frame: each addFragment appends in arrival order, and
 * getData joins them into a new array on every call, so fragments added later show up in later
 * calls. The type, codec, frame type and timecode are stored as given, with no checks.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// One frame: its type, codec, frame type, timecode and the fragments of its data.
public class RTPPacket
{
	private int type;
	private int codec;
	private int frameType;
	private long timecode;
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void addFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	// The fragments joined in order.
	public byte[] getData()
	{
		// With no fragments the result is an empty array.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (RTPPacketFragment fragment : fragments)
			data.write(fragment.getBuffer(), 0, fragment.getBuffer().length);
		return data.toByteArray();
	}
}
