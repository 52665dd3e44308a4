package com.solralio.router;

/**
 * An interface to be implemented by a protocol layer to
 * to determine how many bytes come in from a socket
 * constitute a byte[] that corresponds to a whole message.
 */
public interface MessageProtocol {

    /**
     * Examine the byte[] and determine whether or not it
     * constitutes a well-formed message.  If so, return
     * it.  If not, return null.
     */
    public byte[] messageAvailable( byte[] raw );

}
