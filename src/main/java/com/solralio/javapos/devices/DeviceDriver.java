/*
 * Declares two ways to send to a device, a whole byte array or a single byte, each returning a
 * boolean and able to throw IOException.
 */
package com.solralio.javapos.devices;

import java.io.IOException;

/**
 * DeviceDriver interface
 */
public interface DeviceDriver
{
    public boolean deviceSend(byte[] abSndBuffer) throws IOException;
    public boolean deviceSend(byte abSndBuff) throws IOException;
}
