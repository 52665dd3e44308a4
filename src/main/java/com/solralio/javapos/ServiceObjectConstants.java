/*
 * Holds the shared vocabulary of the JPOS transport layer: string keys for message properties, int
 * codes for messages, events and protocols, and the command strings that get special handling.
 * Constructing an instance fills a per-instance list with 54 command strings, each placed at the
 * position named by its INDEX_ constant. GetCmdIndex turns a command string back into that
 * position, or -1 when it is not listed. Every other member is a static constant, so only the
 * lookup needs an instance, and nothing in this class changes the list after the constructor.
 */
package com.solralio.javapos;

import java.util.Vector;

/**
 * This class contains the constants used by the client JPOS transport handler.
 */
public class ServiceObjectConstants {


    /**
     * Key with the text SOPROPS. Like the MSG_ keys below, it is matched as exact text, so use the
     * constant rather than a retyped literal.
     */
    public static final String  JPOSENTRY_SOPROPS               = "SOPROPS";

    //Constants used in sending and receiving properties
    public static final String MSG_MSGTYPE              = "MSGTYPE";
    public static final String MSG_JPOSENTRY        = "JPOSENTRY";
    public static final String MSG_SOCKET               = "SOCKET";
    public static final String MSG_CLAIM        = "CLAIM";
    public static final String MSG_CONNECT      = "CONNECT";
    public static final String MSG_LISTENERID   = "LISTENERID";
    public static final String MSG_BINARYDATA   = "BINARYDATA";
    public static final String MSG_STRINGDATA   = "STRINGDATA";
    public static final String MSG_EVENTID      = "EVENTID";
    public static final String MSG_PROTOCOL         = "PROTOCOL";
    public static final String MSG_IPADDRESS        = "IPADDRESS";
    public static final String MSG_PORTNUMBER       = "PORTNUMBER";
    public static final String MSG_MICRDATA         = "MICRDATA";
    public static final String MSG_MICRRAWDATA      = "MICRRAWDATA";
    public static final String MSG_SIGHEADER                    = "SIGHEADER";
    public static final String MSG_SIGDATA                      = "SIGDATA";
    public static final String MSG_PROPSHEET                    = "PROPSHEET";
    public static final String MSG_ADMINMSG                 = "ADMINMESSAGE";
    public static final String MSG_EVENTSTATUS              = "EVENTSTATUS";
    public static final String MSG_ENCRYPTEDPIN             = "ENCRYPTEDPIN";
    public static final String MSG_KEYSERIAL                = "KEYSERIAL";
    public static final String MSG_NOTIFYREASON             = "NOTIFYREASON";
        public static final String MSG_ERRORCODE                        = "ERRORCODE";
    public static final String MSG_ERRORCODEEX                  = "ERRORCODEEX";
    public static final String MSG_ERRORLOCUS                   = "ERRORLOCUS";
    public static final String MSG_MSRRESPCMD               = "MSRRESPCMD";
    public static final String MSG_REALSIG_STATUS = "REALSIGSTATUS";

    /**
     * The int callback codes LINK_DISCONNECT and LINK_CONNECT below are separate values of a
     * different type, so these strings and those ints are not interchangeable.
     */
    public static final String MSG_LINK_DISCONNECT = "LINKDISCONNECT";
    public static final String MSG_LINK_CONNECT = "LINKCONNECT";


    //Constants used for serviceobject listener event call backs
    public static final int LINK_DISCONNECT = 124;
        /**
         * Callback codes 124 and 125 sit directly above the transport codes 100 to 123 below,
         * which keeps them distinct from all of them.
         */
        public static final int LINK_CONNECT = 125;
        //Constants used for transport layer handler
    public static final int SEND_DEVICE_CMD                 = 100;
    /**
     * Transport handler message codes, each a distinct int from 100 to 123. CONNECT_RESPONSE is
     * 102 and CONNECT is 105, so a request and its response are told apart by value, not by
     * position in this list.
     */
    public static final int CONNECT_RESPONSE                        = 102;
    public static final int DEVICERESP                              = 103;
    public static final int DISCONNECT                              = 104;
    public static final int CONNECT                                 = 105;
    public static final int CLAIM_DEVICE                    = 106;
    public static final int RELEASE_DEVICE                  = 107;
    public static final int BACKCHANNEL_EVENT               = 108;
    public static final int ADMIN_IPCONFIG              = 109;
    public static final int COMMNOTIFY                      = 110;
    public static final int DATA_EVENT                      = 111;
    public static final int ERROR_EVENT                     = 112;
    public static final int DIRECTIO_EVENT                  = 113;
    public static final int STATUSUPDATAE_EVENT             = 114;
        public static final int PASSTHROUGH_CONNECT         = 115;
    public static final int PASSTHROUGH_DISCONNECT              = 116;
        public static final int PASSTHROUGH_DEVICERESP  = 117;
    public static final int SEND_PASSTHROUGH_CMD            = 118;
    /**
     * CLAIMDEVICE_RESPONSE and the codes after it continue the sequence from 119 to 123.
     */
    public static final int CLAIMDEVICE_RESPONSE                        =       119;
    public static final int THREAD_SHUTDOWN                                             =       120;
        public static final int DISCONNECT_COMPLETE_EVENT   = 121;
        public static final int SEND_DEVICE_DIRECTIO_CMD    = 122;
        public static final int SEND_DEVICE_CMD_STATUS          = 123;
    /**
     * RECONNECT is 52, far below the 100 to 125 band of the other message and callback codes. It
     * has the same number as INDEX_FORM_XDLD, which is a list position rather than a message code,
     * so the two must not be mixed in one comparison.
     */
    public static final int RECONNECT = 52;

    //Constants used to describe the different protocols
    public static final int PROT_TCPIP                              = 200;
    /**
     * Protocol codes start at 200, clear of the 100 to 125 band and of RECONNECT's 52, so a
     * protocol value cannot be mistaken for a message code.
     */
    public static final int PROT_RS232                              = 201;
    public static final int PROT_CR600                              = 202;


    //Special command strings going through TransportHandler
    public static final String CMD_TRANSFER_PIN_BLOCK_MKM   = "71.";
    /**
     * Command strings with special handling in the transport handler. GetCmdIndex compares their
     * whole text, including any trailing period, so 71. and 710 are separate commands and neither
     * is found by passing the other.
     */
    public static final String CMD_TRANSFER_PIN_BLOCK_DUKPT = "73.";
    public static final String CMD_CARD_IMAGE_RESPONSE      = "81.";
    public static final String CMD_FOB_IMAGE_RESPONSE       = "82.";
    public static final String CMD_RETURN_CODED_KEY         = "Z41";
    public static final String CMD_RETURN_NONCODED_KEY      = "Z43";
    public static final String CMD_RETURN_STRING_INPUT      = "Z51";
    /**
     * D4 is the only two-character command. Because the lookup compares whole strings, a longer
     * string that starts with D4 returns -1.
     */
    public static final String CMD_RETURN_APP_VERSION       = "D4";
    public static final String CMD_RETURN_PASSTHROUGH_DATA  = "Z91";
    public static final String CMD_SIGNATURE_CAPTURE_HEADER = "S01";
    public static final String CMD_SIGNATURE_CAPTURE_DATA   = "S02";
    /**
     * Although its text resembles 71., its list index is 11, after the signature commands, not
     * next to 71. at index 0.
     */
    public static final String CMD_TRANSFER_PIN_BLOCK_PP1000_DUKPT = "710";

    //Special command strings for the line display
    public static final String CMD_FORM_STOREFILE             = "SFL";
    /**
     * Line display commands take list positions 12 to 53, in the order written here.
     */
    public static final String CMD_FORM_FILEDATA              = "XDAT";
    public static final String CMD_FORM_EVENT                 = "XEVT";
    public static final String CMD_FORM_REMOVEFILE            = "XRFL";
    public static final String CMD_FORM_INITFORM              = "XIFM";
    public static final String CMD_FORM_SHOWFORM              = "XSFM";
    public static final String CMD_FORM_GETPROPVAL            = "XGPV";
    public static final String CMD_FORM_SETPROPVAL            = "XSPV";
    public static final String CMD_FORM_ISFORMLOADED          = "XIFL";
    public static final String CMD_FORM_GETLOADEDFORM         = "XGLF";
    public static final String CMD_FORM_CLEARLISTBOX          = "XCLB";
    public static final String CMD_FORM_ADDLISTBOXITEM        = "XALI";
    public static final String CMD_FORM_REMOVELISTBOXITEM     = "XRLI";
    public static final String CMD_FORM_GETLISTBOXITEM        = "XGLI";
    public static final String CMD_FORM_GETLISTBOXCOUNT       = "XGLC";
    public static final String CMD_FORM_GETLISTBOXSELITEM     = "XGLS";
    public static final String CMD_FORM_SETLISTBOXTOPITEM     = "XSLT";
    public static final String CMD_FORM_LISTBOXRESTORESTATE   = "XLRS";
    public static final String CMD_FORM_LISTBOXCLEARSTATE     = "XLCS";
    public static final String CMD_FORM_MESSAGEBOX            = "XMBX";
    public static final String CMD_FORM_DISPIMAGEAT           = "XDIA";
    public static final String CMD_FORM_GETINPUTDATA          = "XGID";
    public static final String CMD_FORM_CLEARSCREEN           = "XCLS";
    public static final String CMD_FORM_RESTARTSYSTEM         = "XRST";
    public static final String CMD_FORM_DISPLAYTEXT           = "XDTX";
    public static final String CMD_FORM_ADDTEXTBOXTEXT        = "XATT";
    public static final String CMD_FORM_CLEARTEXTBOXTEXT      = "XCTT";
    public static final String CMD_FORM_CHANGEFONTFILE        = "XCFF";
    public static final String CMD_FORM_GETBMPDATA            = "XBMP";
    public static final String CMD_FORM_GETPNGDATA            = "XPNG";
    public static final String CMD_FORM_VERSION               = "XVER";
    /**
     * XGETVOL and several later X commands are longer than four characters. Length plays no part
     * in the lookup, which matches exact text only.
     */
    public static final String CMD_FORM_GETVOL                = "XGETVOL";
    public static final String CMD_FORM_XBATCH                = "XBATCH";
    /**
     * Z62. and Z60. sit with the form commands and take indexes 45 and 46, though they share the Z
     * prefix of the transport commands above.
     */
    public static final String CMD_FORM_GETPINEX              = "Z62.";
    public static final String CMD_FORM_GETPIN                = "Z60.";
    public static final String CMD_FORM_FTPGET                = "XFTPGET";
    public static final String CMD_FORM_FTPPUT                = "XFTPPUT";
    public static final String CMD_FORM_SETVAR                = "XSETVAR";
    public static final String CMD_FORM_GETVAR                = "XGETVAR";
    public static final String CMD_FORM_SETCLOCK              = "XCLOCK";
    public static final String CMD_FORM_XDLD				  = "XDLD";
    public static final String CMD_FORM_XGFL				  = "XGFL";


    /**
     * Ordered command list filled by the constructor; position i holds the command whose INDEX_
     * constant equals i. It is a raw Vector, so GetCmdIndex casts each element to String on read.
     * Each instance has its own list.
     */
    private Vector m_cmdContainer = new Vector();
    //indexes into m_cmdContainer
    public static final int INDEX_TRANSFER_PIN_BLOCK_MKM       = 0;
    /**
     * Indexes into m_cmdContainer must stay consecutive from 0, with no gaps or repeats. The
     * constructor inserts at these positions, and Vector.add(index, element) throws when the index
     * is above the current size and shifts later entries when it is below; either case breaks the
     * index-to-command mapping.
     */
    public static final int INDEX_TRANSFER_PIN_BLOCK_DUKPT     = 1;
    public static final int INDEX_CARD_IMAGE_RESPONSE          = 2;
    public static final int INDEX_FOB_IMAGE_RESPONSE           = 3;
    public static final int INDEX_RETURN_CODED_KEY             = 4;
    public static final int INDEX_RETURN_NONCODED_KEY          = 5;
    public static final int INDEX_RETURN_STRING_INPUT          = 6;
    public static final int INDEX_RETURN_APP_VERSION           = 7;
    public static final int INDEX_RETURN_PASSTHROUGH_DATA      = 8;
    public static final int INDEX_SIGNATURE_CAPTURE_HEADER     = 9;
    public static final int INDEX_SIGNATURE_CAPTURE_DATA       = 10;
    public static final int INDEX_TRANSFER_PIN_BLOCK_PP1000_DUKPT = 11;

    /**
     * Form command indexes continue at 12, right after the last transport command at 11, so both
     * groups share one list.
     */
    public static final int INDEX_FORM_STOREFILE               = 12;
    public static final int INDEX_FORM_FILEDATA                = 13;
    public static final int INDEX_FORM_EVENT                   = 14;
    public static final int INDEX_FORM_REMOVEFILE              = 15;
    public static final int INDEX_FORM_INITFORM                = 16;
    public static final int INDEX_FORM_SHOWFORM                = 17;
    public static final int INDEX_FORM_GETPROPVAL              = 18;
    public static final int INDEX_FORM_SETPROPVAL              = 19;
    public static final int INDEX_FORM_ISFORMLOADED            = 20;
    public static final int INDEX_FORM_GETLOADEDFORM           = 21;
    public static final int INDEX_FORM_CLEARLISTBOX            = 22;
    public static final int INDEX_FORM_ADDLISTBOXITEM          = 23;
    public static final int INDEX_FORM_REMOVELISTBOXITEM       = 24;
    public static final int INDEX_FORM_GETLISTBOXITEM          = 25;
    public static final int INDEX_FORM_GETLISTBOXCOUNT         = 26;
    public static final int INDEX_FORM_GETLISTBOXSELITEM       = 27;
    public static final int INDEX_FORM_SETLISTBOXTOPITEM       = 28;
    public static final int INDEX_FORM_LISTBOXRESTORESTATE     = 29;
    public static final int INDEX_FORM_LISTBOXCLEARSTATE       = 30;
    public static final int INDEX_FORM_MESSAGEBOX              = 31;
    public static final int INDEX_FORM_DISPIMAGEAT             = 32;
    public static final int INDEX_FORM_GETINPUTDATA            = 33;
    public static final int INDEX_FORM_CLEARSCREEN             = 34;
    public static final int INDEX_FORM_RESTARTSYSTEM           = 35;
    public static final int INDEX_FORM_DISPLAYTEXT             = 36;
    public static final int INDEX_FORM_ADDTEXTBOXTEXT          = 37;
    public static final int INDEX_FORM_CLEARTEXTBOXTEXT        = 38;
    public static final int INDEX_FORM_CHANGEFONTFILE          = 39;
    public static final int INDEX_FORM_GETBMPDATA              = 40;
    public static final int INDEX_FORM_GETPNGDATA              = 41;
    public static final int INDEX_FORM_VERSION                 = 42;
    public static final int INDEX_FORM_GETVOL                  = 43;
    public static final int INDEX_FORM_XBATCH                  = 44;
    public static final int INDEX_FORM_GETPINEX                = 45;
    public static final int INDEX_FORM_GETPIN                  = 46;
    public static final int INDEX_FORM_FTPGET                  = 47;
    public static final int INDEX_FORM_FTPPUT                  = 48;
    public static final int INDEX_FORM_SETVAR                  = 49;
    public static final int INDEX_FORM_GETVAR                  = 50;
    public static final int INDEX_FORM_SETCLOCK                = 51;
    public static final int INDEX_FORM_XDLD				  	   = 52;
    /**
     * Highest index. A new command needs index 54 and an add call placed after the last one in the
     * constructor.
     */
    public static final int INDEX_FORM_XGFL 			       = 53;

    /**
     * Builds the lookup list by inserting each command at its INDEX_ position. The calls run in
     * ascending index order, so each add lands at the current end of the list; reordering them
     * would shift earlier entries or throw ArrayIndexOutOfBoundsException. For example, after the
     * first 12 calls the size is 12, so the add at INDEX_FORM_STOREFILE (12) appends SFL at
     * position 12.
     */
    public ServiceObjectConstants(){
        m_cmdContainer.add(INDEX_TRANSFER_PIN_BLOCK_MKM,CMD_TRANSFER_PIN_BLOCK_MKM);
        m_cmdContainer.add(INDEX_TRANSFER_PIN_BLOCK_DUKPT,CMD_TRANSFER_PIN_BLOCK_DUKPT);
        m_cmdContainer.add(INDEX_CARD_IMAGE_RESPONSE,CMD_CARD_IMAGE_RESPONSE);
        m_cmdContainer.add(INDEX_FOB_IMAGE_RESPONSE,CMD_FOB_IMAGE_RESPONSE);
        m_cmdContainer.add(INDEX_RETURN_CODED_KEY,CMD_RETURN_CODED_KEY);
        m_cmdContainer.add(INDEX_RETURN_NONCODED_KEY,CMD_RETURN_NONCODED_KEY);
        m_cmdContainer.add(INDEX_RETURN_STRING_INPUT,CMD_RETURN_STRING_INPUT);
        m_cmdContainer.add(INDEX_RETURN_APP_VERSION,CMD_RETURN_APP_VERSION);
        m_cmdContainer.add(INDEX_RETURN_PASSTHROUGH_DATA,CMD_RETURN_PASSTHROUGH_DATA);
        m_cmdContainer.add(INDEX_SIGNATURE_CAPTURE_HEADER,CMD_SIGNATURE_CAPTURE_HEADER);
        m_cmdContainer.add(INDEX_SIGNATURE_CAPTURE_DATA,CMD_SIGNATURE_CAPTURE_DATA);
        m_cmdContainer.add(INDEX_TRANSFER_PIN_BLOCK_PP1000_DUKPT,CMD_TRANSFER_PIN_BLOCK_PP1000_DUKPT);
        m_cmdContainer.add(INDEX_FORM_STOREFILE,CMD_FORM_STOREFILE);
        m_cmdContainer.add(INDEX_FORM_FILEDATA,CMD_FORM_FILEDATA);
        m_cmdContainer.add(INDEX_FORM_EVENT,CMD_FORM_EVENT);
        m_cmdContainer.add(INDEX_FORM_REMOVEFILE,CMD_FORM_REMOVEFILE);
        m_cmdContainer.add(INDEX_FORM_INITFORM,CMD_FORM_INITFORM);
        m_cmdContainer.add(INDEX_FORM_SHOWFORM,CMD_FORM_SHOWFORM);
        m_cmdContainer.add(INDEX_FORM_GETPROPVAL,CMD_FORM_GETPROPVAL);
        m_cmdContainer.add(INDEX_FORM_SETPROPVAL,CMD_FORM_SETPROPVAL);
        m_cmdContainer.add(INDEX_FORM_ISFORMLOADED,CMD_FORM_ISFORMLOADED);
        m_cmdContainer.add(INDEX_FORM_GETLOADEDFORM,CMD_FORM_GETLOADEDFORM);
        m_cmdContainer.add(INDEX_FORM_CLEARLISTBOX,CMD_FORM_CLEARLISTBOX);
        m_cmdContainer.add(INDEX_FORM_ADDLISTBOXITEM,CMD_FORM_ADDLISTBOXITEM);
        m_cmdContainer.add(INDEX_FORM_REMOVELISTBOXITEM,CMD_FORM_REMOVELISTBOXITEM);
        m_cmdContainer.add(INDEX_FORM_GETLISTBOXITEM,CMD_FORM_GETLISTBOXITEM);
        m_cmdContainer.add(INDEX_FORM_GETLISTBOXCOUNT,CMD_FORM_GETLISTBOXCOUNT);
        m_cmdContainer.add(INDEX_FORM_GETLISTBOXSELITEM,CMD_FORM_GETLISTBOXSELITEM);
        m_cmdContainer.add(INDEX_FORM_SETLISTBOXTOPITEM,CMD_FORM_SETLISTBOXTOPITEM);
        m_cmdContainer.add(INDEX_FORM_LISTBOXRESTORESTATE,CMD_FORM_LISTBOXRESTORESTATE);
        m_cmdContainer.add(INDEX_FORM_LISTBOXCLEARSTATE,CMD_FORM_LISTBOXCLEARSTATE);
        m_cmdContainer.add(INDEX_FORM_MESSAGEBOX,CMD_FORM_MESSAGEBOX);
        m_cmdContainer.add(INDEX_FORM_DISPIMAGEAT,CMD_FORM_DISPIMAGEAT);
        m_cmdContainer.add(INDEX_FORM_GETINPUTDATA,CMD_FORM_GETINPUTDATA);
        m_cmdContainer.add(INDEX_FORM_CLEARSCREEN,CMD_FORM_CLEARSCREEN);
        m_cmdContainer.add(INDEX_FORM_RESTARTSYSTEM,CMD_FORM_RESTARTSYSTEM);
        m_cmdContainer.add(INDEX_FORM_DISPLAYTEXT,CMD_FORM_DISPLAYTEXT);
        m_cmdContainer.add(INDEX_FORM_ADDTEXTBOXTEXT,CMD_FORM_ADDTEXTBOXTEXT);
        m_cmdContainer.add(INDEX_FORM_CLEARTEXTBOXTEXT,CMD_FORM_CLEARTEXTBOXTEXT);
        m_cmdContainer.add(INDEX_FORM_CHANGEFONTFILE,CMD_FORM_CHANGEFONTFILE);
        m_cmdContainer.add(INDEX_FORM_GETBMPDATA,CMD_FORM_GETBMPDATA);
        m_cmdContainer.add(INDEX_FORM_GETPNGDATA,CMD_FORM_GETPNGDATA);
        m_cmdContainer.add(INDEX_FORM_VERSION,CMD_FORM_VERSION);
        m_cmdContainer.add(INDEX_FORM_GETVOL,CMD_FORM_GETVOL);
        m_cmdContainer.add(INDEX_FORM_XBATCH,CMD_FORM_XBATCH);
        m_cmdContainer.add(INDEX_FORM_GETPINEX, CMD_FORM_GETPINEX);
        m_cmdContainer.add(INDEX_FORM_GETPIN, CMD_FORM_GETPIN);
        m_cmdContainer.add(INDEX_FORM_FTPGET, CMD_FORM_FTPGET);
        m_cmdContainer.add(INDEX_FORM_FTPPUT, CMD_FORM_FTPPUT);
        m_cmdContainer.add(INDEX_FORM_SETVAR, CMD_FORM_SETVAR);
        m_cmdContainer.add(INDEX_FORM_GETVAR, CMD_FORM_GETVAR);
        m_cmdContainer.add(INDEX_FORM_SETCLOCK, CMD_FORM_SETCLOCK);
        m_cmdContainer.add(INDEX_FORM_XDLD, CMD_FORM_XDLD);
        // This is the last add, so the list ends here and its size is one more than
        // INDEX_FORM_XGFL, that is 54.
        m_cmdContainer.add(INDEX_FORM_XGFL, CMD_FORM_XGFL);
    }

    /**
     * Finds a command's list position with a linear scan from 0. compareTo returns 0 only for
     * identical text, so the match is case-sensitive and covers the whole string. For example,
     * XSFM fails at positions 0 to 16 and matches at 17, returning INDEX_FORM_SHOWFORM, while
     * xsfm, or XSFM followed by more data, returns -1. A null cmd throws NullPointerException at
     * the compareTo call.
     */
    public int GetCmdIndex(String cmd){
        // Stays -1 when nothing matches. Passing that result straight to elementAt would throw
        // ArrayIndexOutOfBoundsException, so check it before using it as an index.
        int index = -1;
        int i = 0;
        while(i < m_cmdContainer.size()){
            if(cmd.compareTo((String)m_cmdContainer.elementAt(i)) == 0){
                index = i;
                // Stops at the first hit. If a later entry had the same text, it would never be
                // returned.
                break;
            }
            i++;
        }
        return index;
    }
}
