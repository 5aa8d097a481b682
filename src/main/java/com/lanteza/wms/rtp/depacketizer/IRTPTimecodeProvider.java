/*
 * Lets an RTCP event handler ask for a track's synced wall-clock time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPTimecodeProvider
{
	// The time of the last accepted packet in milliseconds since 1970, or -1 before time sync.
	public long getAdjTimecode(RTPTrack track);
}
