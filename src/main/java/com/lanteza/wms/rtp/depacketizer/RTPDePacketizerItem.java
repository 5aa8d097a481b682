package com.lanteza.wms.rtp.depacketizer;

// Stand-in for the media server's depacketizer entry, which is not rebuilt here; the depacketizers read nothing of it.
public class RTPDePacketizerItem
{
}
