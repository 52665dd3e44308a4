package com.solralio.router;

import com.objectspace.jgl.HashMap;

/**
 * A concrete implementation of a class to hold named values
 * to send to different modules.
 */
public class RouterMessage implements Message {

     HashMap m_HashMap = new HashMap();

    /**
     * A no-arg constructor
     */
    public RouterMessage() {
    }

    /**
     * Clears every binding so the instance can be reused for a new message.
     */
    public void initialize() {
        m_HashMap.clear();
    }

    /**
     * Given an identifier represented by
     * a String, returns the typed element which
     * has been bound to that identifer.
     */
    public Object getValue( String name ) {
        // Returns null for an unbound name.
        return( m_HashMap.get(name) );
    }

    /**
     * Given an identifier represented by
     * a String, binds the given entry to
     * a String.
     * <BR>
     * This throws an IllegalArgumentException if the
     * name is already associated with a different
     * type.
     */
    public void setValue( String key, Object value ) throws IllegalArgumentException {
        boolean add = false;

        // A key can be rebound only to a value of exactly the same class; a subclass or superclass
        // throws.
        Object obj = m_HashMap.get(key);

        if( null == obj ) {
            add = true;

        }
        else if( value.getClass() == obj.getClass() ) {
            add = true;

        }
        if( true == add ) {
            m_HashMap.put(key, value );

        }
        else {
            throw new IllegalArgumentException( "Named value already stored as different type" );
        }
    }


}
