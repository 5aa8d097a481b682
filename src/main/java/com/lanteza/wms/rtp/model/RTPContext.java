package com.lanteza.wms.rtp.model;

// Stand-in for the media server's RTP context, which is not rebuilt here; the depacketizers read nothing of it.
public class RTPContext
{
}
