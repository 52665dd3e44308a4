package com.solralio.httpserver;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keys are wildcard patterns kept in insertion order. m_keys and m_elements are parallel, so index
 * i of one pairs with index i of the other, and both must change together.
 */
public class WildcardDictionary extends Dictionary
{
    /** The vector of enumerated (unique) keys */
    private Vector m_keys = new Vector();
    /** The vector of objects */
    private Vector m_elements = new Vector();

    /** Returns the number of entries in the Dictionary object.
     * @return the number of entries in the Dictionary object
     */
    public int size()
    { return m_elements.size(); }

    /** Tests if the Dictionary object is empty.
     * @return true if the Dictionary object is empty
     */
    public boolean isEmpty()
    { return 0 == size(); }

    /** Returns an enumeration of the keys in the Dictionary object.
     * @return an enumeration of the keys in the Dictionary object
     */
    public Enumeration keys()
    { return m_keys.elements(); }

    /** Returns an enumeration of elements in the Dictionary object.
     * @return an enumeration of elements in the Dictionary object
     */
    public Enumeration elements()
    { return m_elements.elements(); }

    /** Searches in the dictionary for the key and returns the associated object */
    public synchronized Object get( Object key )
    {
        // Keys must be Strings. The first stored pattern in insertion order that matches wins, and
        // null means none matched.
        String keyString = (String) key;
        for( int i=0; i<m_keys.size(); i++ )
            if( match( (String) m_keys.elementAt(i), keyString ) )
                return m_elements.elementAt(i);

        return null;
    }

    /** Inserts the specified object and key into the dictionary */
    public synchronized Object put( Object key, Object element )
    {
        Object oldElement = null;
        // Lookup is by the exact pattern text using equals, not by wildcard matching.
        int index = m_keys.indexOf( key );
        if( -1 != index )
        {
            // replace existing
            oldElement = m_elements.elementAt( index );
            m_elements.setElementAt( element, index );
        }
        else
        {
            // add new
            m_keys.addElement( key );
            m_elements.addElement( element );
        }
        return oldElement;
    }

    /** Tests if a wildcard pattern ('?', '*', branches separated by '|') matches a string */
    public static boolean match( String pattern, String string )
    {
        int p = 0;
        while( true )
        {
            int s = 0;
            while( true )
            {
                boolean endOfString = string.length() <= s;
                // A '|' ends the current branch just as the end of the pattern does.
                boolean endOfPattern = pattern.length() <= p || '|' == pattern.charAt(p);
                if (endOfString && endOfPattern)
                    return true;
                if( endOfString || endOfPattern )
                    break;            // try other branch
                if( '*' == pattern.charAt(p) )
                {
                    ++p;
                    // Tries the shortest remaining suffix first, so the star takes as much of the
                    // string as it can.
                    for( int sstart=string.length(); sstart >= s; --sstart )  // greedy
                        if( match( pattern.substring(p), string.substring(sstart) ) )
                            return true;
                    break;            // try other branch
                }
                if( '?' != pattern.charAt(p) && pattern.charAt(p) != string.charAt(s) )
                    break;            // try other branch
                ++p;
                ++s;
            }
            // After a mismatch, skip to the next '|' branch and restart at the beginning of the
            // string; "*.html|*.htm" matches "index.htm" this way.
            if( (p = pattern.indexOf( '|', p )) == -1 )
                return false;     // no more branches
            ++p;                  // restart the string at the next branch
        }
    }

    /** Removes the element corresponding to the key */
    public synchronized Object remove( Object key )
    {
        Object old = null;
        // Removal also needs the exact pattern text, not a string it matches.
        int index = m_keys.indexOf( key );
        if( -1 != index )
        {
            old = m_elements.elementAt( index );
            m_keys.removeElementAt( index );
            m_elements.removeElementAt( index );
        }
        return old;
    }
}
