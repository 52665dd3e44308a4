/*
 * Holds constants shared by the HTTP server code: a default port of 9090, string names for log,
 * proxy and property commands, and integer status codes.
 */
package com.solralio.httpserver;

/**
* This class contains constants that are used within the httpserver
* subsystem.
*/
public interface InternalHTTPConstants
{
  // Define default, HTTP server port
  public static final int HTTPDEFAULTPORT = 9090;
  
  public static final String HTTPMSGTYPE = "HTTPMSGTYPE";
  
  /**
   * Each command string's value is spelled exactly like its constant name, so case and spelling
   * must match exactly.
   */
  public static final String GETLOGSTATUS = "GETLOGSTATUS";
  public static final String STARTLOGSERVER = "STARTLOGSERVER";
  public static final String STOPLOGSERVER = "STOPLOGSERVER";
  public static final String ROLLLOGFILE = "ROLLLOGFILE";
  public static final String SETLOGLEVEL = "SETLOGLEVEL";
  public static final String GETPROXYSTATUS = "GETPROXYSTATUS";
  public static final String STARTPROXYSERVER = "STARTPROXYSERVER";
  public static final String STOPPROXYSERVER = "STOPPROXYSERVER";
  public static final String GETPROPSTATUS = "GETPROPSTATUS";

  /**
   * The integer codes all fall within 6001 to 6004.
   */
  public static final int HTTPSERVERONLINE = 6001;
  public static final int HTTPSERVEROFFLINE = 6002;
  public static final int HTTPMSGTYPESTATUS = 6003;
  public static final int HTTPMSGTYPESHUTDOWN = 6004;
  public static final int HTTPRESPONSE = 6002;
  
}
