/*
 * Shared constants: a default port, string keys and integer codes, all implicitly public, static
 * and final, so any class can read them through the interface.
 */
package com.solralio.javapos.admin;

public interface InternalAdminConstants 
{
		
	/**
	 * The value 9000 is one below the first integer code, so it is easy to confuse with them.
	 */
	static final int ADMINDEFAULTPORT = 9000;
	
	static final String ADMINMSGTYPE = "ADMINMSGTYPE";
	static final String ADMINRESULT = "ADMINRESULT";
	static final String ADMINLOGLEVELPARAM = "ADMINLOGLEVELPARAM";
	static final String ADMINRESULTDATA = "ADMINRESULTDATA";

	static final String ADMINLOGSTATUS = "ADMINLOGSTATUS";
	static final String ADMINPROXYSTATUS = "ADMINPROXYSTATUS";
	/**
	 * Unlike its neighbours, this key's text "ADMINPROXYIP" differs from the constant's name.
	 */
	static final String ADMINPROXYIPADDRESS = "ADMINPROXYIP";
	static final String ADMINPROXYPORT = "ADMINPROXYPORT";
	static final String ADMINPROPSTATUS = "ADMINPROPSTATUS";

	/**
	 * The codes run from 9001 to 9010 with no gaps or repeats, so each value maps to exactly one
	 * constant.
	 */
	static final int ADMINGETLOGSTATUS = 9001;
	static final int ADMINSTARTLOGSERVER = 9002;
	static final int ADMINSTOPLOGSERVER = 9003;
	static final int ADMINROLLLOGFILE = 9004;
	static final int ADMINSETLOGLEVEL = 9005;
	static final int ADMINGETPROXYSTATUS = 9006;
	static final int ADMINSTARTPROXYSERVER = 9007;
	static final int ADMINSTOPPROXYSERVER = 9008;	
	static final int ADMINGETPROPSTATUS = 9009;
	static final int ADMINSETLOGFILENAME = 9010;
}
