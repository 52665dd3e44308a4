// Stand-in for com.objectspace.jgl.HashMap (ObjectSpace JGL), which no registry serves; only the
// members the router uses, backed by java.util.
package com.objectspace.jgl;

import java.util.LinkedHashMap;

/**
 * A map from keys to values. A put replaces the value already stored under the key. The methods
 * are synchronized, so one map may be shared between threads.
 */
public class HashMap
{
	/**
	 * Entries iterate in insertion order, unlike JGL's HashMap, which follows its hash buckets.
	 */
	private final LinkedHashMap m_map = new LinkedHashMap();

	public HashMap()
	{
	}

	/**
	 * Stores value under key and returns the value it replaces, or null.
	 */
	public synchronized Object put(Object key, Object value)
	{
		return m_map.put(key, value);
	}

	/**
	 * Returns the value stored under key, or null.
	 */
	public synchronized Object get(Object key)
	{
		return m_map.get(key);
	}

	public synchronized void clear()
	{
		m_map.clear();
	}

	/**
	 * Returns an iterator positioned at the first entry. It walks the entries present now, so
	 * keys added or removed later do not disturb it.
	 */
	public synchronized HashMapIterator begin()
	{
		return new HashMapIterator(m_map.entrySet().toArray());
	}
}
