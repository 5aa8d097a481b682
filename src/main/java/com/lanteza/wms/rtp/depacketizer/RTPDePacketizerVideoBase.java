/*
 * An abstract subclass of RTPDePacketizerBase that adds no members.
 */
package com.lanteza.wms.rtp.depacketizer;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
}
