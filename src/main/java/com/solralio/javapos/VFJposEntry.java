/*
 * Declares only constants, which an interface makes implicitly public, static and final. They name
 * the text keys of device entry properties, some fixed values those keys can hold, and a few
 * defaults; the interface declares no methods. Nothing here reads or checks properties, so the
 * point of using these names is that every reader and writer spells a key identically. Keys mix
 * upper and lower case, such as TERMTYPE and TransmitBlockSize, so use the constant rather than a
 * retyped literal.
 */
package com.solralio.javapos;

public interface VFJposEntry {

    /**
     * Keys for terminal selection and connection. In this block their text is uppercase with no
     * underscores, and often shorter than the constant's name.
     */
    public static final String  TERMINAL_TYPE                                       = "TERMTYPE";
    public static final String  USE_SMARTCARD_DRIVER            = "USESMRTCRDDRV";
    public static final String  DEV_PROTOCOL                                        = "DEVPROTOCOL";
    public static final String  DEV_IPADDRESS                                       = "DEVIPADDRESS";
    public static final String  DEV_PORTNUMBER                                      = "DEVPORTNUMBER";
    public static final String  PROXY_STARTUP                                       = "PROXYSTARTUP";
    public static final String  PROXY_IPADDRESS                                     = "PROXYIPADDRESS";
    public static final String  PROXY_PORTNUMBER                            = "PROXYPORTNUMBER";
    /**
     * PROXY_LOCAL and PROXY_REMOTE are lowercase values, unlike the uppercase BOOL_TRUE and
     * BOOL_FALSE, so a case-sensitive comparison must use this exact text.
     */
    public static final String  PROXY_LOCAL                                         = "local";
        public static final String  PROXY_REMOTE                                        = "remote";
        public static final String  SERVICE_ACQUIRE_PORT                        = "SERVICEPORT";


    public static final String  USB_VENDORID                                        = "USBVENDORID";
    public static final String  USB_PRODUCTID                               = "USBPRODUCTID";
        public static final String      PASSTHROUGH_ENABLED     = "PASSTENABLE";
        public static final String  PASSTHROUGH_PORT                    = "PASSTPORT";
        public static final String      PASSTHROUGH_TIMEOUT                     = "PASSTTIMEOUT";
        public static final String      PASSTHROUGH_PROTOCOL_CLASS_NAME = "PASSTPROTCLASSNAME";

    /**
     * These keys are mixed case or lowercase, unlike the uppercase keys above, so a lookup by the
     * uppercase form of the name would not find them.
     */
    public static final String  TRANSMIT_BLOCK_SIZE                         = "TransmitBlockSize";          // used to break the data into blocks being downloaded
    public static final String  CARRIER_DETECT                                      = "CarrierDetect";
    public static final String  DEVICE_INTERFACE                            = "deviceinterface";            // used for internal comm port access
    public static final String  REFRESH_PORT_LIST                           = "RefreshPortList";            // used for internal comm port access
    public static final String  COMM_TIMEOUT                                        = "CommTimeout";                        // used for socket comm
    public static final String  PROTOCOL_CLASS_NAME                 = "PROTCLASSNAME";

     // common boolean values for properties
    public static final String  BOOL_TRUE                                           = "TRUE";
    /**
     * Truth values are stored as the strings TRUE and FALSE, not as Java booleans, so a property
     * value has to be compared as text against these constants.
     */
    public static final String  BOOL_FALSE                                          = "FALSE";

    //terminal types
    public static final String  TERMINAL_TYPE_VALUE_OMNI7K      = "OMNI7K";
    /**
     * Stored text can differ from the constant's name: OMNI14X holds OMN14X and PP100 holds
     * PINP1000, so match values through the constants.
     */
    public static final String  TERMINAL_TYPE_VALUE_OMNI14X     = "OMN14X";
    public static final String  TERMINAL_TYPE_VALUE_EVERST      = "EVEREST";
    public static final String  TERMINAL_TYPE_VALUE_PP100       = "PINP1000";
    public static final String  TERMINAL_TYPE_VALUE_CR600       = "CR600";
    public static final String  TERMINAL_TYPE_VALUE_SC5000      = "SC5000";

        /**
         * The port and timeout defaults are ints, unlike the String keys and values elsewhere in
         * this interface. DEFAULT_PROXY_IPADDRESS is a String.
         */
        public static final int             DEFAULT_PROXY_PORT_NUMBER                                                               = 9800;
        public static final String          DEFAULT_PROXY_IPADDRESS                                                         = "localhost";
        public static final int             DEFAULT_COMM_TIMEOUT                    = 3000;

    public static final String CR600_PROPS_FILE = "CR600PROPS";
    public static final String KEYMAP_PROPS_FILE = "KEYMAPPROPS";

    //solralio pinpad specific
        public static final String  PINPAD_WORKINGKEY                           = "WORKINGKEY";
        public static final String  PINPAD_ENCRYPTION                           = "ENCRYPTION";
    public static final String  PINPAD_ENCRYPTION_VALUE_DUKPT   = "DUKPT";
    /**
     * DUKPT and M/S are values rather than keys, and the slash in M/S is part of the text.
     */
    public static final String  PINPAD_ENCRYPTION_VALUE_MASTER      = "M/S";
    public static final String  PINPAD_MIN_LENGTH                           = "PPMINLENGTH";
    public static final String  PINPAD_MAX_LENGTH                           = "PPMAXLENGTH";
    public static final String          PINPAD_LANGUAGE_LIST                            = "LANGUAGELIST";
        public static final String          PINPAD_PROMPT                   = "PINPROMPT";

    //solralio magstripe reader specific
    public static final String  MSR_FORM                                            = "MSRFORM";
    public static final String  MSR_ERROR                                           = "MSRERROR";

    //solralio signature capture specific
    public static final String  SIG_CLEAR_AREA_FLAG                     = "ClearAreaFlag";
        /**
         * Signature capture keys are mixed case, except SIGCAP_FORM, which keeps its uppercase
         * text and underscore.
         */
        public static final String  SIG_DISPLAY_MODE                    = "DisplayMode";
    public static final String  SIG_DONE_TIMEOUT                            = "DoneTimeOut";
    public static final String  SIG_ENDIAN                                          = "Endian";
    public static final String  SIG_END_TIMEOUT                     = "EndTimeOut";
    public static final String  SIG_END_X                                           = "EndX";
    public static final String  SIG_END_Y                                           = "EndY";
    public static final String  SIG_SAVE_MODE                                       = "SaveMode";
    public static final String  SIGCAP_FORM                     = "SIGCAP_FORM";
    public static final String  SIG_START_TIMEOUT                       = "StartTimeOut";
    public static final String  SIG_START_X                                         = "StartX";
    public static final String  SIG_START_Y                                         = "StartY";
    public static final String  SIG_RESOLUTION                                      = "SigResolution";


        public static final String KB_FORM = "KBFORM";
        public static final String KB_FORM_LOCK = "KBFORMLOCK";


    //vf lineDisplay specific
        public static final String  LD_COLOR_OPTIONS                            = "ColorOptions";
        public static final String  LD_DEVICE_WINDOWS                           = "DeviceWindows";
    public static final String          LD_FONT_NAME                                    = "FontName";
    public static final String          LD_FONT_SIZE_LIST                       = "FontSizeList";
        public static final String          LD_SCREEN_MODE_LIST                     = "ScreenModeList";
        public static final String          LD_XDTX_OPTIONS                         = "XDTXOptions";
        public static final String          LD_XDTX_RESP                            = "XDTXResp";


    //smartcard specific
    public static final String  XDAT_RESP                                           = "SFLXDAT";
        /**
         * XDAT_RESP holds SFLXDAT, which joins the SFL and XDAT command texts from
         * ServiceObjectConstants but is a separate key string.
         */
        public static final String          SFL_BLOCK_SIZE                          = "SFLBLOCKSIZE";

        public static final String FRM_SCREENSHOT = "SCREENSHOT";
        public static final String MSR_EMPTY_TRACKFORMAT = "emptytrackformat";
        /**
         * An int, not a key string like its neighbours.
         */
        public static final int RSA_ENCRYPTION_TYPE = 0x1000000;

        public static final String FRM_NFCWAIT	= "NFCWAIT";

        /**
         * The key text is LOG_LEVEL, underscore included, spelled the same as the constant's name.
         */
        public static final String LOG_LEVEL = "LOG_LEVEL";
}
