/*
 * Holds the text of one File entry from a manifest as nine strings, filled by SimpleParse through
 * the setters and read back through the getters.
 */
package com.solralio.util;

public class ZDownloadFileStruct
{
	/**
	 * Each field starts as an empty string, so the getter for a value never set returns "" rather
	 * than null.
	 */
	private String ZD_FILETYPE="";
	private String ZD_FILENAME="";
    private String ZD_DFILENAME="";
    private String ZD_VERSION="";
    private String ZD_WILLREBOOT="";
    private String ZD_NEEDRestart="";
    private String ZD_WaitTime="";
    private String ZD_DownloadType="";
    private String ZD_IgnoreXDLDResp="";
	
   public String getIgnoreXDLDResp()
    {
    	return this.ZD_IgnoreXDLDResp;
    }
	public String getFileType()
	{
		return this.ZD_FILETYPE;
	}
	public String getFileName()
	{
		return this.ZD_FILENAME;
	}
	public String getDFileName()
	{
		return this.ZD_DFILENAME;
	}
	public String getVersion()
	{
		return this.ZD_VERSION;
	}
	public String getWillReboot()
	{
		return this.ZD_WILLREBOOT;
	}
	public String getNeedRestart()
	{
		return this.ZD_NEEDRestart;
	}
	public String getWaitTime()
	{
		return this.ZD_WaitTime;
	}
    /**
     * Setters store the value exactly as given, with no trimming, validation or null check, so
     * values such as WaitTime and WillReboot stay text for callers to convert.
     */
    public void setIgnoreXDLDResp(String IgnoreXDLDResp)
    {
    	this.ZD_IgnoreXDLDResp=IgnoreXDLDResp;
    }
	public void setFileType(String ztype)
	{
		this.ZD_FILETYPE=ztype;
	}
	public void setFileName(String zfname)
	{
		this.ZD_FILENAME=zfname;
	}
	public void setDFileName(String zdfname)
	{
		this.ZD_DFILENAME=zdfname;
	}
	public void setVersion(String zversion)
	{
		this.ZD_VERSION=zversion;
	}
	public void setWillReboot(String zwillreb)
	{
		this.ZD_WILLREBOOT=zwillreb;	
	}
	public void setNeedRestart(String zNResta)
	{
		this.ZD_NEEDRestart=zNResta;	
	}
	public void setWaitTime(String zWTime)
	{
		this.ZD_WaitTime=zWTime;
	}
	public void setDownloadType(String zs)
	{
		this.ZD_DownloadType=zs;
	}
	public String getDownloadType()
	{
		return this.ZD_DownloadType;
	}
}
