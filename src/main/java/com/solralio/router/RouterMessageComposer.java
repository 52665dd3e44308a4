/*
 * Converts router messages to bytes and back in two forms. The full form writes each key and value
 * in the message's map as a length-prefixed record tagged by type (integer, string, byte array or
 * Java-serialized JposEntry), and prefixes the whole body with its byte count. The loopback form,
 * chosen when the USE_LOOPBACK system property is true, stores the message object in a static map
 * under a free integer id and emits only an 8-byte token. deserialize treats any 8-byte input as
 * such a token and removes the stored message, so both ends of a loopback exchange must share this
 * class's static map.
 */
package com.solralio.router;

import com.objectspace.jgl.HashMapIterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

import jpos.config.JposEntry;

public class RouterMessageComposer implements MessageComposer
{
    String m_method = "RouterMessageComposer";
	
    /**
     * Type tags are written as 4-byte ints before each value. deserializeFull matches them by the
     * literal cases 0, 2, 3 and 4.
     */
    static byte LONGID = 0;
    static byte STRINGID = 0x2;
    static byte BYTEARRAYID = 0x3;
    static byte JPOSENTRY = 0x4;
    
    private static Map messages_ = new HashMap();
    /**
     * Read once when the class loads. It is true only when the system property is set to "true",
     * ignoring case.
     */
    private static final boolean USE_LOOPBACK = Boolean.getBoolean("com.solralio.router.RouterMessageComposer.USE_LOOPBACK");

	public RouterMessageComposer(){
	}
	
	public void initialize()
	{
		
	}
	private byte[] serializeFull( Message p_msg)	
	{
        byte[] rc = null;
        
        ByteArrayOutputStream messageOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(messageOut);	
        
        // Reads the map field directly, so the message must be a RouterMessage. Any other type
        // fails with ClassCastException here, outside the try.
        HashMapIterator iter = ( (RouterMessage) p_msg).m_HashMap.begin();
        try {
            while (iter.hasMoreElements()) {
                String key = (String) iter.key();
                // Keys and string values are written with writeBytes, which keeps only the low
                // byte of each char, after a count of chars. For example, key "MSGTYPE" becomes
                // int 7 followed by 7 bytes.
                dataOut.writeInt(key.length());
                dataOut.writeBytes(key);
                Object o = iter.value();
                if (o instanceof String) {
                    dataOut.writeInt(STRINGID);
                    dataOut.writeInt(((String) o).length());
                    dataOut.writeBytes((String) o);
                } else if (o instanceof Integer) {
                    dataOut.writeInt(LONGID);
                    dataOut.writeInt(((Integer) o).intValue());
                } else if (o instanceof byte[]) {
                    dataOut.writeInt(BYTEARRAYID);
                    dataOut.writeInt(((byte[]) o).length);
                    dataOut.write((byte[]) o);
                }else if (o instanceof JposEntry) {
                    // The JposEntry is Java-serialized into a separate buffer. Its bytes follow
                    // the tag with no length prefix, so the reader relies on the object stream's
                    // own framing to find the end.
                    ByteArrayOutputStream temp = new ByteArrayOutputStream();
                    ObjectOutputStream objOut = new ObjectOutputStream(temp);
                    objOut.writeObject(o);
                    byte[] serialized = temp.toByteArray();
                    objOut.close();
                    temp.close();
                    
                    dataOut.writeInt(JPOSENTRY);
                    dataOut.write(serialized);                
                    
                    
                } else {
                    // Any other value type raises an Error. The catch below handles only
                    // Exception, so this propagates to the caller.
                    throw new UnknownError("bad type");
                }
                
                iter.advance();
            }

            ByteArrayOutputStream tmpbuf = new ByteArrayOutputStream();
            DataOutputStream tmpdataout = new DataOutputStream(tmpbuf);
            // Final layout is a 4-byte body length followed by the records. A message holding only
            // MSGTYPE=103 has a 19-byte body (4+7+4+4), so the output is 23 bytes starting
            // 0,0,0,19.
            tmpdataout.writeInt(messageOut.size());
            messageOut.writeTo(tmpbuf);
            rc = tmpbuf.toByteArray();
            
        }catch(Exception e){
            // On an I/O failure the error is printed and null is returned.
            System.err.println("Exception occurred while writing to DataOutputStream." + e.toString());
            e.printStackTrace();
        }
         
        return rc;
	}
	
	private Message deserializeFull(byte[] p_bytes)
	{
	    Message rc = new RouterMessage();
	    
	    ByteArrayInputStream bais = new ByteArrayInputStream(p_bytes);
	    DataInputStream rdr = new DataInputStream(bais);
	    int val = 0;
	    try {
	        // The leading length is read but not used; records are then read until no bytes
	        // remain.
	        val = rdr.readInt();
	        
	        while (rdr.available() > 0) {
	            String key = readString(rdr);
	            
	            int vclass = rdr.readInt();
	            byte[] msgbytearr;
	            // An unknown tag falls to default and reads nothing more, so the following bytes
	            // are read as the next key.
	            switch (vclass) {
	                case 0: 
	                    int ival;
	                    ival = rdr.readInt();
	                    rc.setValue(key, new Integer(ival));
	                    break;
	                case 2:
	                    String sval = readString(rdr);
	                    rc.setValue(key, sval);
	                    break;
	                case 3:
	                    int length = rdr.readInt();
	                    msgbytearr = new byte[length];
	                    rdr.readFully(msgbytearr);
	                    rc.setValue(key, msgbytearr);
	                    break;
                    case 4:
                        // The object stream reads from rdr directly, consuming the serialized
                        // entry. resolveClass rejects any class that isJposEntryClass refuses,
                        // failing with InvalidClassException.
                        ObjectInputStream jposentry = new ObjectInputStream(rdr) {
                            protected Class resolveClass(ObjectStreamClass desc)
                                    throws IOException, ClassNotFoundException {
                                Class c = super.resolveClass(desc);
                                if (!isJposEntryClass(c)) {
                                    throw new InvalidClassException(desc.getName(), "unexpected class in JposEntry data");
                                }
                                return c;
                            }
                        };
                        Object o = null;
                        o = jposentry.readObject();
                        jposentry.close();
                        rc.setValue(key, o);
                        break;
                    default:
                }
	        }
        
	        
        	
	    }
	    catch(Exception e){
	        // Any exception, such as a rejected class or truncated input, is printed. The partly
	        // filled message is then returned, not null.
	        System.err.println("Exception occurred while reading from DataInputStream." + e.toString());
	        e.printStackTrace();
	    }

	    return rc;
	}
	

	
	/**
	 * Array types are judged by their element type, so String[][] reduces to String and is
	 * allowed. Also allowed are primitives, JposEntry and its subtypes, classes directly in
	 * java.lang or java.util (not subpackages, since the package is everything before the last
	 * dot), and any class whose name starts with "jpos.".
	 */
	private static boolean isJposEntryClass(Class c)
	{
	    while (c.isArray()) {
	        c = c.getComponentType();
	    }
	    if (c.isPrimitive() || JposEntry.class.isAssignableFrom(c)) {
	        return true;
	    }
	    String name = c.getName();
	    int dot = name.lastIndexOf('.');
	    String pkg = (dot < 0) ? "" : name.substring(0, dot);
	    return pkg.equals("java.lang") || pkg.equals("java.util") || name.startsWith("jpos.");
	}

	private String readString(DataInputStream p_strm) throws IOException
	{
	    // Reads a 4-byte length and then exactly that many bytes, decoded with the platform
	    // default charset. A negative length throws NegativeArraySizeException.
	    int len = p_strm.readInt();
	    byte[] bb = new byte[len];
	    p_strm.readFully(bb, 0, len);
	    String s = new String(bb, 0, len);
	    return (new String(s));
	}
	
    private boolean useLoopback(Message message) {
       // The message argument is ignored; the choice depends only on the system property.
       return USE_LOOPBACK;
    }

    private boolean useLoopback(byte[] bytes) {
        return (bytes.length == 8) && 
                (bytes[0] == 0) &&
                (bytes[1] == 0) &&
                (bytes[2] == 0) &&
                (bytes[3] == 4);
    }

    public byte[] serialize(Message p_msg)
    {
        if (useLoopback(p_msg)) {
            return serializeLoopback(p_msg);
        }
        return serializeFull(p_msg);
    }

    public Message deserialize(byte[] p_bytes)
    {
        // Any 8-byte input is taken as a loopback token, whatever its content.
        if (p_bytes.length == 8) {
            // This is the local RouterThread ipc
            return deserializeLoopback(p_bytes);
        }
        return deserializeFull(p_bytes);
    }  
    
    private byte[] serializeLoopback(Message message) {
        int msghc = message.hashCode();
        Integer id = new Integer(msghc);
        synchronized(messages_) {
            // The hash code is only a starting id. On a collision it is incremented until free, so
            // two live messages with hash code 41 get ids 41 and 42.
            while(messages_.containsKey(id)) {
                id = new Integer(++msghc);
            }
            messages_.put(new Integer(msghc), message);
        }

        byte ret[] = new byte[8];
        ret[0] = 0;
        ret[1] = 0;
        ret[2] = 0;
        ret[3] = 4;
        // After the fixed header 0,0,0,4, the id is written little-endian into bytes 4 to 7; id
        // 0x01020304 gives 4,3,2,1.
        ret[4] = (byte) (msghc & 0xff);
        ret[5] = (byte) ((msghc & 0xff00) >>> 8);
        ret[6] = (byte) ((msghc & 0xff0000) >>> 16);
        ret[7] = (byte) ((msghc & 0xff000000) >>> 24);
        return ret;
    }
    private Message deserializeLoopback(byte[] bytes) {
        int id = 0;
        // Each signed byte is lifted back into 0..255 before shifting, which restores the int,
        // including negative ids through the top byte.
        id = bytes[4] < 0 ? bytes[4] + 256 : bytes[4];
        id |= bytes[5] < 0 ? (bytes[5] + 256) << 8 : bytes[5] << 8;
        id |= bytes[6] < 0 ? (bytes[6] + 256) << 16 : bytes[6] << 16;
        id |= bytes[7] < 0 ? (bytes[7] + 256) << 24 : bytes[7] << 24;
        synchronized(messages_) {
            // remove makes each token single-use. A token that is not in the map, or was already
            // used, yields null.
            return (Message) messages_.remove(new Integer(id));
        }
    }

}//end RouterMessageComposer
