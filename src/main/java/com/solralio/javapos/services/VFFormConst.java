/*
 * Holds the int and String codes shared by the form services: control types, DirectIO event
 * numbers and event-data keys, message-box buttons and icons, and form property codes. Properties
 * are coded on two levels: a FORM_PROP_TYPE_* value picks the data type, and an index from the
 * matching group picks the property. Numbering restarts at 1 in each group, so index 3 means
 * FONT_ATTRIBUTES in the short group but BORDER_VISIBLE in the boolean group. An index is
 * therefore meaningful only together with its type.
 */
package com.solralio.javapos.services;

public interface VFFormConst
{
  //control types
  public static final int CONTROL_TYPE_KEYPAD	= 0;
  public static final int CONTROL_TYPE_BUTTON	= 2;
  public static final int CONTROL_TYPE_CHECKBOX	= 6;
  public static final int CONTROL_TYPE_ANIMATION = 8;
  /**
   * Control type codes are not consecutive (0, 2, 6, 8, 60), so they cannot serve as array indices
   * or as one dense range.
   */
  public static final int CONTROL_TYPE_NFC = 60;

  //  On****** defs are DirectIORequested -------------
 //     event number value
  public static final int ON_KEYPRESS		 = 1;
  public static final int ON_ENTER		     = 2;
  public static final int ON_CANCEL		     = 3;

  //  On****** defs are DirectIORequested values -------------
  //     keyevent event data
  public static final String CONTROL_SELECTED_STATE = "SELECTEDSTATE";
  public static final String CONTROL_KEYEVENT  = "FORMKEYEVENT";
  public static final String CONTROL_EVENTVALUE = "EVENTVALUE";

  //MessageBox buttons
  public static final int MSGBOX_NO_BUTTON	= 0;
  /**
   * Button codes run from 0 (MSGBOX_NO_BUTTON, above) to 4 with no gaps, while the icon codes
   * below start at 1.
   */
  public static final int MSGBOX_OK_BUTTON	= 1;
  public static final int MSGBOX_CANCEL_BUTTON = 2;
  public static final int MSGBOX_YESNO_BUTTON	= 3;
  public static final int MSGBOX_YESNO_CANCEL_BUTTON = 4;

  //MessageBox icons
  public static final int MSGBOX_ICON_ERROR		= 1;
  public static final int MSGBOX_ICON_INFO		= 2;
  public static final int MSGBOX_ICON_QUERY		= 3;
  public static final int MSGBOX_ICON_WARNING	= 4;

  //Form properties Type
  public static final int  FORM_PROP_TYPE_BOOL     = 1;
  public static final int  FORM_PROP_TYPE_LONG     = 2;
  public static final int  FORM_PROP_TYPE_SHORT    = 3;
  public static final int  FORM_PROP_TYPE_STRING   = 4;
  /**
   * Each *_LAST value is one past the final real code of its group. Here the valid type codes are
   * 1 to 4, and a check of 1 <= code < FORM_PROP_TYPE_LAST accepts exactly them.
   */
  public static final int  FORM_PROP_TYPE_LAST     = 5;

  // form properties name String
  // data source type strings
  public static final int FORM_PROP_STR_CAPTION = 1;
  public static final int FORM_PROP_STR_CHECKED_FILE_NAME = 2;
  public static final int FORM_PROP_STR_CUSTOM_IMAGE_FILE_NAME = 3;
  public static final int FORM_PROP_STR_DISPLAY_STRING = 4;
  public static final int FORM_PROP_STR_DOWN_IMAGE_FILE_NAME = 5;
  public static final int FORM_PROP_STR_FORMAT_STRING = 6;
  public static final int FORM_PROP_STR_IMAGE_FILE_NAME = 7;
  public static final int FORM_PROP_STR_UNCHECKED_FILE_NAME = 8;
  public static final int FORM_PROP_STR_UP_IMAGE_FILE_NAME = 9;
  public static final int FORM_PROP_STR_VCF_FILE_NAME = 10;
  /**
   * This is 11 because the last string index is 10. Adding a property means taking the next number
   * and raising the LAST value with it.
   */
  public static final int FORM_PROP_STRING_LAST  = 11;

  // form properties name Short
  public static final int FORM_PROP_SHORT_BTN_STATE = 1;
  public static final int FORM_PROP_SHORT_DELAY_INTERVAL = 2;
  public static final int FORM_PROP_SHORT_FONT_ATTRIBUTES = 3;
  public static final int FORM_PROP_SHORT_ITEMS_TO_SCROLL = 4;
  public static final int FORM_PROP_SHORT_KEYPAD_IMAGE_POS_LEFT = 5;
  public static final int FORM_PROP_SHORT_KEYPAD_IMAGE_POS_TOP = 6;
  public static final int FORM_PROP_SHORT_KEYPAD_TYPE = 7;
  public static final int FORM_PROP_SHORT_LOOP_COUNT = 8;
  public static final int FORM_PROP_SHORT_MIN_ENTRIES = 9;
  public static final int FORM_PROP_SHORT_OPTIONS = 10;
  public static final int FORM_PROP_SHORT_STYLE = 11;
  public static final int FORM_PROP_SHORT_TEXT_JUSTIFICATION = 12;
  /**
   * Short indices run 1 to 12, which puts this at 13.
   */
  public static final int FORM_PROP_SHORT_LAST = 13;

  //form properties cBoolean
  public static final int FORM_PROP_BOOL_AUTO_SIZE = 1;
  public static final int FORM_PROP_BOOL_BEEP_ON_PRESS = 2;
  public static final int FORM_PROP_BOOL_BORDER_VISIBLE = 3;
  public static final int FORM_PROP_BOOL_LISTBOX_NO_SCROLL = 4;
  public static final int FORM_PROP_BOOL_REVERSE_VIDEO = 5;
  public static final int FORM_PROP_BOOL_ANIMATE_RUN = 6;
  public static final int FORM_PROP_BOOL_SELECTED = 7;
  public static final int FORM_PROP_BOOL_STAY_PRESSED = 8;
  public static final int FORM_PROP_BOOL_VISIBLE = 9;
  public static final int FORM_PROP_BOOL_BTN_VISUAL_EFFECT = 10;
  public static final int FORM_PROP_BOOL_LAST = 11;

  //form properties cOLONG
  public static final int  FORM_PROP_LONG_BG_COLOR		    = 1;


  public static final int  FORM_PROP_LONG_FG_COLOR		     = 2;

  /**
   * With only the two color entries, the long range ends at 3.
   */
  public static final int  FORM_PROP_LONG_LAST		        = 3;
}
