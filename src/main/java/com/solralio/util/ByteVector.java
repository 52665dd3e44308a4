/*
 * Collects bytes one at a time in a ByteArrayOutputStream and returns them as an array.
 */
package com.solralio.util;

import java.io.ByteArrayOutputStream;

/**
 * A growable list of bytes.
 */
public class ByteVector
{
	protected ByteArrayOutputStream m_bytes;

	public ByteVector()
	{
		m_bytes = new ByteArrayOutputStream();
	}

	public void add( byte b )
	{
		m_bytes.write( b );
	}

	public void clear()
	{
		m_bytes.reset();
	}

	public int size()
	{
		return m_bytes.size();
	}

	/**
	 * Each call returns a new copy, so a later add or clear leaves arrays already returned
	 * unchanged.
	 */
	public byte[] toByteArray()
	{
		return m_bytes.toByteArray();
	}
}
