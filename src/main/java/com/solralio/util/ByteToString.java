package com.solralio.util;

/**
 * The two-digit hex text of each byte value, "00" to "FF".
 */
public class ByteToString
{
	public static String[] values = new String[256];

	static
	{
		// Pads values below 16 with a leading zero: 10 gives "0A" and 255 gives "FF".
		for ( int i = 0; i < 256; i++ )
			values[i] = ( i < 16 ? "0" : "" ) + Integer.toHexString( i ).toUpperCase();
	}
}
