package com.solralio.javapos;

/**
 * This class specifies commands reserved for DirectIO that
 * are meant to be manufacturer specific or not specified
 * in the standard JAVAPOS specifications.
 */
public class vfDirectIOCmds
{
    /**
     * USERDEFINED_DIRECTIO_COMMAND is a command used to allow
     * the user to enter a direct command
     */
    public static final int USERDEFINED_DIRECTIO_COMMAND                                              = 100;

     /**
     * POSKEYBOARD_DIRECTIO_INPUTTYPE is a command used to configure
     * free form input (feeding character to keyboard)
     */
    public static final int POSKEYBOARD_DIRECTIO_INPUTTYPE                                            = 1;

     /**
     * POSKEYBOARD_DIRECTIO_KEYREGION is a command used to configure
     * the accepted keys (can also be used to remap keys)
     * Data must be an object array and have the following format:
     * [0] Integer: Key Region.  Valid values: 0, 1 or 2
     * [1] Integer: Input Type.  Valid values: 0, 1, 2, 3
     * [2] Object Array of Short: valid values are the keyCode values of the keys that will be accepted
     *      , the first key will be the one that is now mapped to displayedKeys[0] on the PosKeyboard, the 2nd key to displayedKeys[1] etc.
     */
    public static final int POSKEYBOARD_DIRECTIO_KEYREGION                                            = 2;

     /**
     * POSKEYBOARD_DIRECTIO_MAXCHARS is a command used to configure
     * the maximum size of a free format input
     */
    public static final int POSKEYBOARD_DIRECTIO_MAXCHARS                                             = 3;

    /**
     * POSKEYBOARD_DIRECTIO_TIMEOUT is a command used to configure
     * the Timeout of a free format input
     */
    public static final int POSKEYBOARD_DIRECTIO_TIMEOUT                                              = 4;

    /**
     * A password KEYREGION is defined as a key entry wherein
     * for every key entry, an asterisk is displayed to obscure
     * the real data.  A password KEYREGION can be free format
     * entry or keys are pressed in succession, as controlled
     * by POSKEYBOARD_DIRECTIO_INPUTTYPE
     */
    public static final int KEYREGION_INPUTYPE_PASSWORD                                               = 0;

    /**
     * A character KEYREGION is defined as a key entry wherein
     * the alphanumeric data must be read into the cash register.
     * A character KEYREGION can be free format
     * entry or keys are pressed in succession, as controlled
     * by POSKEYBOARD_DIRECTIO_INPUTTYPE
     */
    public static final int KEYREGION_INPUTYPE_CHARACTER                                             = 1;

    /**
     * A right amount KEYREGION is defined as a key entry wherein
     * the entry is right justified.
     */
    public static final int KEYREGION_INPUTYPE_RAMOUNT                                             = 2;

    /**
     * A left amount KEYREGION is defined as a key entry wherein
     * the entry is left justified.
     */
    public static final int KEYREGION_INPUTYPE_LAMOUNT                                             = 3;

    /**
     * The function key region
     */
    public static final int KEYREGION_FUNCTIONKEY                                               = 0;

    /**
     * The numeric keypad region
    */
    public static final int KEYREGION_NUMERIC                                                   = 1;

    /**
     * The standby key region
     */
    public static final int KEYREGION_STANDBY                                                   = 2;

    /**
     * Left Justify Input
     */
    public static final int KEYINPUT_JUSTIFY_LEFT                                                     = 0;

    /**
     * Right Justify Input
     */
    public static final int KEYINPUT_JUSTIFY_RIGHT                                                     = 1;
    /**
     * POSMICR_DIRECTIO_CONFIGMICR is a command used to configure
     * the MICR read of the check
     */
    public static final int POSMICR_DIRECTIO_CONFIGMICR                                              = 101;
}
