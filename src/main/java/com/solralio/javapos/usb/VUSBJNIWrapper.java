/*
 * Bridges Java to a native USB helper library through JNI. loadLibrary must succeed once before
 * any native method is called. Instances then expose native calls to open a device by vendor and
 * product id, write to it, and pull buffered input. Logging goes through VFLog, so the stream
 * adapters can log via the wrapper instance.
 */
package com.solralio.javapos.usb;

import com.solralio.eventlog.VFLog;

public class VUSBJNIWrapper
{
    /**
     * Static flag shared by all instances. It is set only after System.loadLibrary returns, so a
     * failed load leaves it false and a later call tries again.
     */
    private static boolean libraryLoaded = false;
    protected VFLog m_log = new VFLog();
    
    public static final String LIBRARY_NAME = "USBHelper";
    public static final String ERROR_WHILE_LOADING_SHARED_LIBRARY = "Error while loading shared library";
    public static final String EXCEPTION_WHILE_LOADING_SHARED_LIBRARY = "Exception while loading shared library";
    
    public static void loadLibrary() throws Exception
    {
        //Load the native DLL only once for this class.
        if(libraryLoaded)
        {
            return;
        }
        
        VFLog.log("VUSBJNIWrapper", 2, "in loadLibrary()");
        try
        {
            VFLog.log("VUSBJNIWrapper", 2, System.mapLibraryName(LIBRARY_NAME));
            // Resolves the platform-specific file name logged above, for example USBHelper.dll on
            // Windows or libUSBHelper.so on Linux.
            System.loadLibrary(LIBRARY_NAME);
        }
        catch(Exception e)
        {
            
            VFLog.log("VUSBJNIWrapper", 2, 
                VUSBJNIWrapper.EXCEPTION_WHILE_LOADING_SHARED_LIBRARY);
            throw new Exception(EXCEPTION_WHILE_LOADING_SHARED_LIBRARY + " " + System.mapLibraryName(LIBRARY_NAME) + " : " + e.getMessage());
        }
        catch(Error e)
        {
            
            // Load failures such as UnsatisfiedLinkError are Errors rather than Exceptions. This
            // branch catches them and rethrows a checked Exception that carries the mapped library
            // name.
            VFLog.log("VUSBJNIWrapper", 2, 
                VUSBJNIWrapper.ERROR_WHILE_LOADING_SHARED_LIBRARY);
            throw new Exception(ERROR_WHILE_LOADING_SHARED_LIBRARY + " " + System.mapLibraryName(LIBRARY_NAME) + " : " + e.getMessage());
        }
        libraryLoaded = true;
    }
    
    public void log(String method, int level, String msg) {
        VFLog.log(method, level, msg);
    }
    
    /**
     * These native methods bind to symbols in the loaded library. Calling any of them before
     * loadLibrary succeeds raises UnsatisfiedLinkError.
     */
    public native int initialize();
    public native int open(int vid, int pid);
    public native int write(byte[] data, int length);
    public native int writeNoAckNak(byte[] data, int length);
    public native void setAsyncMode(int open_flag);
    public native int getMode();
    public native int getDataLen();
    public native int getData(byte[] data, int max);
    public native void dataEvent(byte[] data, int length);
    public native int close();
    public native int deinitialize();
}
