// Stand-in for com.objectspace.jgl.HashMapIterator (ObjectSpace JGL), which no registry serves;
// only the members the router uses.
package com.objectspace.jgl;

import java.util.Map;

/**
 * Walks the entries of a HashMap: read key() and value() while hasMoreElements() is true, then
 * advance() to the next entry.
 */
public class HashMapIterator
{
	private final Object[] m_entries;
	private int m_nIndex = 0;

	HashMapIterator(Object[] entries)
	{
		m_entries = entries;
	}

	public boolean hasMoreElements()
	{
		return m_nIndex < m_entries.length;
	}

	public Object key()
	{
		return ((Map.Entry) m_entries[m_nIndex]).getKey();
	}

	public Object value()
	{
		return ((Map.Entry) m_entries[m_nIndex]).getValue();
	}

	public void advance()
	{
		m_nIndex++;
	}
}
