/*
 * Stand-in for the Siemens phone API's com.siemens.mp.io.file.FileSystemRegistry, written from
 * Midlet.java, its only caller: each folder under ~/.microemulator/filesystem is a drive, a/ as a:/.
 */
package com.siemens.mp.io.file;

import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry
{
    public static Enumeration listRoots()
    {
        Vector roots = new Vector();
        try
        {
            // the path ":" names the folder that holds the drives
            String names[] = File.list(":");
            for(int i = 0; i < names.length && File.isDirectory(names[i] + ":/"); i++)
                roots.addElement(names[i] + ":/");
        }
        catch(IOException e) { }
        return roots.elements();
    }
}
