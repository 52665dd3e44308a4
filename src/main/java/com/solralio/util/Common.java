/*
 * Maps JavaPOS device state values and PIN pad display and language capability values to short
 * labels for display. A value that matches no case gives "Unknown", so a caller never gets null.
 */
package com.solralio.util;

import jpos.JposConst;
import jpos.PINPadConst;

/**
 * Display texts for the JavaPOS values the test frames show.
 */
public class Common
{
	public static String GetStateText( int state )
	{
		switch ( state )
		{
			case JposConst.JPOS_S_CLOSED: return "Closed";
			case JposConst.JPOS_S_IDLE:   return "Idle";
			case JposConst.JPOS_S_BUSY:   return "Busy";
			case JposConst.JPOS_S_ERROR:  return "Error";
			default:                      return "Unknown";
		}
	}

	public static String GetCapDisplay( int capDisplay )
	{
		switch ( capDisplay )
		{
			case PINPadConst.PPAD_DISP_UNRESTRICTED:     return "Unrestricted";
			// The labels are shortened, such as "PIN restrict" and "Restr. list", so they stay
			// compact on screen.
			case PINPadConst.PPAD_DISP_PINRESTRICTED:    return "PIN restrict";
			case PINPadConst.PPAD_DISP_RESTRICTED_LIST:  return "Restr. list";
			case PINPadConst.PPAD_DISP_RESTRICTED_ORDER: return "Restr. order";
			case PINPadConst.PPAD_DISP_NONE:             return "None";
			default:                                     return "Unknown";
		}
	}

	public static String GetCapLanguage( int capLanguage )
	{
		switch ( capLanguage )
		{
			case PINPadConst.PPAD_LANG_NONE:           return "None";
			case PINPadConst.PPAD_LANG_ONE:            return "One";
			case PINPadConst.PPAD_LANG_PINRESTRICTED:  return "PIN restrict";
			case PINPadConst.PPAD_LANG_UNRESTRICTED:   return "Unrestricted";
			// Unlike GetCapDisplay, this method has no "None" display case, and its "None" belongs
			// to the language constant PPAD_LANG_NONE.
			default:                                   return "Unknown";
		}
	}
}
