package com.solralio.router;

/**
 * An interface to serialize and deserialize instances of
 * Message objects into a byte array for storage.
 */
public interface MessageComposer {

    /**
     * Called internally by the router only
     */
    public void initialize();

    /**
     * Serialize a Message into a byte array
     */
    public byte[] serialize( Message message );

    /**
     * Deserialize a byte[] into a Message
     */
    public Message deserialize( byte[] data );

}
