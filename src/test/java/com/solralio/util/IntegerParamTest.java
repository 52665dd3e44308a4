package com.solralio.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntegerParamTest
{
	// Every byte is 0x80 or more and each differs, so a sign-extended or misplaced byte shows.
	private static final char B1 = 0x81, B2 = 0x92, B3 = 0xA3, B4 = 0xB4;

	// Big endian: byte1 byte2 byte3 byte4, from the top byte down.

	@Test
	public void bigEndianMakeParamPacksByte1Highest()
	{
		assertEquals( 0x8192A3B4, IntegerParam.makeParam( IntegerParam.BIG_ENDIAN, B1, B2, B3, B4 ) );
	}

	@Test
	public void bigEndianGettersReadBackEachByte()
	{
		assertBytes( IntegerParam.BIG_ENDIAN, 0x8192A3B4 );
	}

	// Little endian: byte4 byte3 byte2 byte1, from the top byte down.

	@Test
	public void littleEndianMakeParamPacksByte4Highest()
	{
		assertEquals( 0xB4A39281, IntegerParam.makeParam( IntegerParam.LITTLE_ENDIAN, B1, B2, B3, B4 ) );
	}

	@Test
	public void littleEndianGettersReadBackEachByte()
	{
		assertBytes( IntegerParam.LITTLE_ENDIAN, 0xB4A39281 );
	}

	/**
	 * The getters name logical bytes, not positions: for LITTLE_ENDIAN, getHiWordHiByte must
	 * return the low byte of 0xB4A39281, which is 0x81, and every result must come back unsigned.
	 */
	private static void assertBytes( int endianness, int value )
	{
		assertEquals( B1, IntegerParam.getHiWordHiByte( endianness, value ) );
		assertEquals( B2, IntegerParam.getHiWordLoByte( endianness, value ) );
		assertEquals( B3, IntegerParam.getLoWordHiByte( endianness, value ) );
		assertEquals( B4, IntegerParam.getLoWordLoByte( endianness, value ) );
	}
}
