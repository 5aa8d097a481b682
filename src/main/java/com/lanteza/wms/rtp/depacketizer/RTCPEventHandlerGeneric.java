/*
 * By default it logs the track id and the provider's adjusted timecode at debug level; a subclass
 * overrides onSenderReport to act on it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

// Told of each RTCP sender report; an application's handler is a subclass.
public class RTCPEventHandlerGeneric
{
	/**
	 * It must be set by setTimecodeProvider before the first report, because onSenderReport reads
	 * it.
	 */
	protected IRTPTimecodeProvider timecodeProvider = null;

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	public void onSenderReport(RTPTrack track)
	{
		WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).debug("onSenderReport[" + track.getTrackId() + "]: adjTimecode:" + timecodeProvider.getAdjTimecode(track));
	}
}
