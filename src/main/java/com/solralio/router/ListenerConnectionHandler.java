package com.solralio.router;

/**
 *This Interface helps other modules like TCP/IP interface to communicate with socket listener.
 * Other module must implement this interface in-order to connect with socket listener.
 *
 */
public interface ListenerConnectionHandler {
    /**
     * The socket arrives as a plain Object; implementers must cast it.
     */
    public void addClient(Object m_socket) ;
}
