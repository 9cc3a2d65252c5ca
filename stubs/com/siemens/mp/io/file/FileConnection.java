/*
 * Stand-in for the Siemens phone API's com.siemens.mp.io.file.FileConnection, written from
 * Midlet.java, its only caller: what Connector.open returns for a file: URL on a phone without
 * JSR-75. Its path, such as a:/dir/, is one of com.siemens.mp.io.File's, on this machine's files.
 */
package com.siemens.mp.io.file;

import com.siemens.mp.io.File;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

public class FileConnection implements StreamConnection
{
    private String path;

    public FileConnection(String path)
    {
        this.path = path;
    }

    /**
     * The names in the folder, folders first and marked with a trailing /.
     */
    public Enumeration list() throws IOException
    {
        String names[] = File.list(path);
        Vector entries = new Vector();
        for(int i = 0; i < names.length; i++)
            entries.addElement(File.isDirectory(path + names[i]) ? names[i] + "/" : names[i]);
        return entries.elements();
    }

    public boolean isDirectory()
    {
        return File.toFile(path).isDirectory();
    }

    public boolean exists()
    {
        return File.exists(path) == 1;
    }

    public long fileSize() throws IOException
    {
        return File.toFile(path).length();
    }

    public void create() throws IOException
    {
        if(!File.toFile(path).createNewFile())
            throw new IOException("File already exists " + path);
    }

    public void delete() throws IOException
    {
        File.delete(path);
    }

    public InputStream openInputStream() throws IOException
    {
        return new FileInputStream(File.toFile(path));
    }

    public DataInputStream openDataInputStream() throws IOException
    {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException
    {
        return new FileOutputStream(File.toFile(path));
    }

    public DataOutputStream openDataOutputStream() throws IOException
    {
        return new DataOutputStream(openOutputStream());
    }

    public void close()
    {
    }
}
