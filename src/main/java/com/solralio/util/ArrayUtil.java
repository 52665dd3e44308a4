package com.solralio.util;

/**
 * Searches in byte arrays; the indexes returned are absolute indexes into the array.
 */
public class ArrayUtil
{
	/**
	 * The range is clipped to the array end, so an oversize len is allowed; -1 means not found.
	 */
	public static int find( byte[] a, int off, int len, byte b )
	{
		for ( int i = off; i < off + len && i < a.length; i++ )
			if ( a[i] == b )
				return i;
		return -1;
	}

	public static int rFind( byte[] a, int off, int len, byte b )
	{
		for ( int i = Math.min( off + len, a.length ) - 1; i >= off; i-- )
			if ( a[i] == b )
				return i;
		return -1;
	}
}
