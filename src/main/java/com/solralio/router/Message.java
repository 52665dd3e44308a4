package com.solralio.router;

/**
 * An interface implemented by a specific class to hold named values
 * to send to different modules.
 */
public interface Message {

    /**
     * Called internally by the router only
     */
    public void initialize();

    /**
     * Given an identifier represented by
     * a String, returns the typed element which
     * has been bound to that identifer.
     */
    public Object getValue( String name );

    /**
     * Given an identifier represented by
     * a String, binds the given value to
     * that identifier.
     */
    public void setValue( String name, Object value );


}
