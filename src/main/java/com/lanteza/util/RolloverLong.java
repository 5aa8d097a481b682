/*
 * The first set takes the bits as they are, and each later set moves the value by the signed step
 * nearest zero.
 */
package com.lanteza.util;

/**
 * Extends a counter of a few bits that wraps: get() gives, of the values with the bits last set,
 * the one nearest to the value before.
 */
public class RolloverLong
{
	private long range;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		range = 1L << bits;
	}

	public void set(long bits)
	{
		// With 16 bits, a value of 65535 and set(0) give a delta of 1 and a value of 65536.
		long delta = (bits - value) & (range - 1);
		if (delta >= range / 2)
			delta -= range;
		value = isSet ? value + delta : bits;
		isSet = true;
	}

	public long get()
	{
		return value;
	}
}
