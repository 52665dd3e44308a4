package com.solralio.javapos.devices;

/**
 * Listener indexes and data event callbacks used by the device managers.
 */
public interface DvcMgrEventListener
{
	/** MSR event listener (Magstripe Reader)
	 */
	public static final int MSR_EVENT_LISTENER					= 0;
	/** Pinpad event listener
	 */
	public static final int PINPAD_EVENT_LISTENER				= 1;
	/** Keypad event listener
	 */
	public static final int KEYPAD_EVENT_LISTENER				= 2;
	/** Signature Capture event listener
	 */
	public static final int SIGCAP_EVENT_LISTENER				= 3;
	/** Linedisplay event listener (customer display)
	 */
	public static final int LINEDISP_EVENT_LISTENER				= 4;
	/** DirectIO event listener
	 */
	public static final int DIRECTIO_EVENT_LISTENER				= 5;
	/** MICR event listener (check reader)
	 */
	public static final int MICR_EVENT_LISTENER                 = 6;
	/** Pass-through listener
	 */
	public static final int PASS_THROUGH_LISTENER				= 7;
	/** Solralio Extended JPOS Forms Device
	 */
	public static final int VFFORMS_EVENT_LISTENER				= 8;
	/** Communication notification
	 */
	public static final int COMM_NOTIFY_LISTENER				= 9;
    /** Called when available data must be returned up to an 
     * upper level service
     * @param szRead the return data
     * @param nBytesRead the number of bytes read
     */
    public void DvcMgrDataEvent(byte [] szRead, int nBytesRead);
    /** Called when available data must be returned up to an
     * upper level service for a given device level
     * @param nDvcLevel the device requesting return data
     * @param szRead the return data
     * @param nBytesRead the number of bytes read
     */
    public void DvcMgrDataEvent(int nDvcLevel, byte [] szRead, int nBytesRead);
}
