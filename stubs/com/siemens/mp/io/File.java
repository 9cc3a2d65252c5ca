/*
 * Stand-in for the Siemens phone API's com.siemens.mp.io.File, written from Midlet.java, its only
 * caller. It works on this machine's files: a path such as a:/dir/File.class is the file
 * dir/File.class in the folder a under ~/.microemulator/filesystem, where the emulator keeps the
 * phone's file system.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

public class File
{
    private static Vector handles = new Vector();

    /**
     * The file or folder under ~/.microemulator/filesystem that a path such as a:/dir/name stands for.
     */
    public static java.io.File toFile(String path)
    {
        int colon = path.indexOf(':');
        return new java.io.File(System.getProperty("user.home") + "/.microemulator/filesystem/"
                + path.substring(0, colon) + path.substring(colon + 1));
    }

    /**
     * The names in a folder, folders first, each group sorted.
     */
    public static String[] list(String path) throws IOException
    {
        java.io.File files[] = toFile(path).listFiles();
        if(files == null)
            throw new IOException("Not a folder: " + path);
        Arrays.sort(files);
        String names[] = new String[files.length];
        int n = 0;
        for(int i = 0; i < files.length; i++)
            if(files[i].isDirectory())
                names[n++] = files[i].getName();
        for(int i = 0; i < files.length; i++)
            if(!files[i].isDirectory())
                names[n++] = files[i].getName();
        return names;
    }

    public static boolean isDirectory(String path) throws IOException
    {
        return toFile(path).isDirectory();
    }

    /**
     * 1 when the path exists, else 0.
     */
    public static int exists(String path)
    {
        return toFile(path).exists() ? 1 : 0;
    }

    public static void delete(String path) throws IOException
    {
        if(!toFile(path).delete())
            throw new IOException("Cannot delete " + path);
    }

    /**
     * Opens the file, creating it when it is missing, and returns its handle.
     */
    public int open(String path) throws IOException
    {
        handles.addElement(new RandomAccessFile(toFile(path), "rw"));
        return handles.size() - 1;
    }

    public int length(int handle) throws IOException
    {
        return (int)((RandomAccessFile)handles.elementAt(handle)).length();
    }

    public void close(int handle) throws IOException
    {
        ((RandomAccessFile)handles.elementAt(handle)).close();
        handles.setElementAt(null, handle);
    }
}
