/*
 * Stand-in for a Siemens phone's file: connections, part of the Siemens phone API stand-in. When
 * JSR-75 is not on the class path, MicroEmulator opens file: URLs through this class, and both
 * forms that Midlet.java opens, file:///a:/dir/ and file://a:/dir/File.class, become a
 * com.siemens.mp.io.file.FileConnection on a:/dir/ or a:/dir/File.class.
 */
package com.sun.cdc.io.j2me.file;

import com.siemens.mp.io.file.FileConnection;
import com.sun.cdc.io.ConnectionBaseInterface;

import javax.microedition.io.Connection;

public class Protocol implements ConnectionBaseInterface
{
    public Connection openPrim(String name, int mode, boolean timeouts)
    {
        while(name.startsWith("/"))
            name = name.substring(1);
        return new FileConnection(name);
    }
}
