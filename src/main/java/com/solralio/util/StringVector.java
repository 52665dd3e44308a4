/*
 * Wraps a raw Vector and exposes a String-typed subset of its methods, each passing straight
 * through and casting elements back to String on read. The protected constructor adopts the given
 * Vector without copying, so the caller and the wrapper share it. clone builds a new wrapper
 * around a copied Vector and prints both capacities to standard output.
 */
package com.solralio.util;

import java.util.Enumeration;
import java.util.Vector;

public class StringVector  implements Cloneable
{
	/**
	 * Subclasses can reach this raw Vector; a non-String put in through it makes the casting
	 * getters throw ClassCastException.
	 */
	protected Vector m_vector;

	/**
	 * StringVector constructor
	 */
	
	protected StringVector( Vector v )
	{
		m_vector = v;
	}
	
	/**
	 * StringVector constructor
	 */
	public StringVector()
	{
		m_vector = new Vector();
	}

	/**
	 * StringVector constructor
	 */
	public StringVector( int initialCapacity )
	{
		m_vector = new Vector( initialCapacity );
	}

	/**
	 * StringVector constructor
	 */
	public StringVector( int initialCapacity, int capacityIncrement )
	{
		m_vector = new Vector( initialCapacity, capacityIncrement );
	}

	public void addElement( String obj )
	{
		m_vector.addElement( obj );
	}

	public int getCapacity()
	{
		return m_vector.capacity();
	}
	
	/**
	 * clone
	 */
	//  Copies the underlying vector so the clone does not share it with
	//  this instance.
	public Object clone()
	{
		// Both capacities are printed to standard output on every clone.
		System.out.println( "Original capacity: " + m_vector.capacity() );
		Vector v = (Vector)m_vector.clone();
		System.out.println( "Newl capacity: " + v.capacity() );
	
		// The no-arg constructor's fresh Vector is replaced at once by the copy; the String
		// elements themselves are shared, not duplicated.
		StringVector StringVect = new StringVector();
		StringVect.m_vector = v;

		return StringVect;
	}

	public boolean contains( String elem )
	{
		return m_vector.contains( elem );
	}

	public void copyInto(String[] anArray)
	{
		m_vector.copyInto( anArray );
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for a bad index; a slot added by growing setSize
	 * returns null.
	 */
	public String elementAt( int index )
	{
		return (String)m_vector.elementAt( index );
	}

	public Enumeration elements()
	{
		return m_vector.elements();
	}

	public void ensureCapacity( int minCapacity )
	{
		m_vector.ensureCapacity( minCapacity );
	}

	/**
	 * Vector throws NoSuchElementException here and in lastElement when the list is empty.
	 */
	public String firstElement()
	{
		return (String)m_vector.firstElement();
	}

	public int indexOf( String elem )
	{
		return m_vector.indexOf( elem );
	}

	public int indexOf( String elem, int index )
	{
		return m_vector.indexOf( elem, index );
	}

	public void insertElementAt( String obj, int index )
	{
		m_vector.insertElementAt( obj, index );
	}

	public boolean isEmpty()
	{
		return m_vector.isEmpty();
	}

	public String lastElement()
	{
		return (String)m_vector.lastElement();
	}

	public int lastIndexOf( String elem )
	{
		return m_vector.lastIndexOf( elem );
	}

	public int lastIndexOf( String elem, int index )
	{
		return m_vector.lastIndexOf( elem, index );
	}

	public void removeAllElements()
	{
		m_vector.removeAllElements();
	}

	public boolean removeElement( String obj )
	{
		return m_vector.removeElement( obj );
	}

	public void removeElementAt( int index )
	{
		m_vector.removeElementAt( index );
	}

	public void setElementAt( String obj, int index )
	{
		m_vector.setElementAt( obj, index );
	}

	/**
	 * Growing pads with null entries; shrinking drops the elements past the new size.
	 */
	public void setSize( int newSize )
	{
		m_vector.setSize( newSize );
	}

	public int size()
	{
		return m_vector.size();
	}

	public String toString()
	{
		return m_vector.toString();
	}

	public void trimToSize()
	{
		m_vector.trimToSize();
	}

} //  StringVector class
