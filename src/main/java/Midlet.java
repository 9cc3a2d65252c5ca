/*
 * Lets the user browse the phone's file system, open a Java .class file, list the text of the
 * string constants in its constant pool, edit them and write the class back. The constructor
 * probes which of three file APIs exists and stores the choice in fileSystem; every file helper
 * then switches on that value. Opening a class copies it to a ".bak" file, parses the pool from
 * that copy and fills editList. Saving rebuilds the class from the backup, with the edited strings
 * written in place of the originals. All navigation runs through commandAction, which picks an
 * action from the current screen and the priority of the command.
 */
import com.siemens.mp.io.File;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as its own CommandListener for every screen it creates, so each screen's commands end up
 * in commandAction.
 */
public class Midlet extends MIDlet implements CommandListener {

    /**
     * Scratch bytes shared by loadConstantPool and saveClassFile for headers, tags and fixed-size
     * pool entries; the largest single read is 8 bytes.
     */
    private static byte[] buffer = new byte[16];
    private static String [] sHelpText = {
        "Di\u0323ch File.Class Java r\u00e2\u0301t nhe\u0323 chi\u0309 va\u0300i kb co\u0301 \u0111u\u00f4i .jar ti\u0301ch h\u01a1\u0323p h\u00e2\u0300u h\u00ea\u0301t cho t\u00e2\u0301t ca\u0309 ca\u0301c loa\u0323i \u0111i\u1ec7n tho\u1ea1i h\u1ed7 tr\u1ee3 t\u00ednh n\u0103ng s\u01b0\u0309 du\u0323ng java. ","C\u00e2u ho\u0309i th\u01b0\u01a1\u0300ng g\u0103\u0323p :\nL\u00e0m th\u1ebf n\u00e0o \u0111\u1ec3 s\u01b0\u0309 du\u0323ng \u1ee9ng d\u1ee5ng?\n\u1ee8ng d\u1ee5ng n\u00e0y c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c t\u1ea3i l\u00ean internet \n\u1ee9ng d\u1ee5ng tr\u00ean co\u0301 th\u00ea\u0309 g\u01b0\u0309i th\u00f4ng qua thi\u00ea\u0301t bi\u0323 bluetooth kh\u00f4ng ?",
        "C\u00f3 m\u1ed9t File v\u0103n b\u1ea3n l\u01b0u tr\u1eef trong m\u1ed9t v\u0103n b\u1ea3n ri\u00eang ho\u1eb7c t\u1eadp tin bin. Nh\u1eefng thay \u0111\u1ed5i b\u00ecnh th\u01b0\u1eddng cu\u0309a File  se\u0303 \u0111\u01b0\u01a1\u0323c l\u01b0u la\u0323i va\u0300 m\u00f4\u0323t th\u01b0 mu\u0323c g\u00f4\u0301c m\u01a1\u0301i se\u0303 \u0111\u01b0\u01a1\u0323c ta\u0323o ra","\u01af\u0301ng du\u0323ng ch\u1ec9 l\u00e0m vi\u1ec7c v\u1edbi c\u00e1c File .class ","N\u1ebfu ti\u0300m Kh\u00f4ng th\u00e2\u0301y file.class, h\u00e3y ki\u1ec3m tra la\u0323i va\u0300 b\u1ea1n co\u0301 th\u00ea\u0309 t\u00ecm ki\u1ebfm trong t\u1ea5t c\u1ea3 c\u00e1c th\u01b0 m\u1ee5c v\u00e0 th\u01b0 m\u1ee5c con cu\u0309a thi\u00ea\u0301t bi\u0323","N\u1ebfu b\u1ea1n v\u1eabn c\u00f2n t\u00ecm th\u1ea5y m\u1ed9t s\u1ed1 v\u0103n b\u1ea3n: ch\u1ec9nh s\u1eeda / d\u1ecbch n\u00f3, chi\u0309 n\u00ean di\u0323ch ng\u00f4n ng\u01b0\u0303 kh\u00f4ng n\u00ean c\u00f4\u0301 di\u0323ch ca\u0301c mu\u0323c ca\u0300i \u0111\u0103\u0323t no\u0301 se\u0303 a\u0309nh h\u01b0\u01a1\u0309ng \u0111\u00ea\u0301n java ma\u0300 ba\u0323n \u0111ang chi\u0309nh x\u01b0\u0309a d\u00e2\u0303n \u0111\u00ea\u0301n ho\u0309ng java.","Khi di\u0323ch xong du\u0300ng ph\u00e2\u0300n m\u00ea\u0300m BlueFPT ne\u0301n chu\u0301ng tha\u0300nh m\u00f4\u0323t File_jar thoa\u0301t du\u0300ng tri\u0300nh ma\u0301y \u0111\u1ed5i t\u00ean th\u00e0nh File.jar sau \u0111\u00f3 b\u1ea1n c\u00f3 th\u1ec3 ch\u1ea1y c\u00e1c java v\u00e0 chi\u00eam ng\u01b0\u1ee1ng k\u1ebft qu\u1ea3.\nH\u00f4\u0303 tr\u01a1\u0323 http://support-site.example","D\u1ecbch File .class \u0111ang l\u00e0m vi\u00ea\u0323c kh\u00f4ng di\u0323ch va\u0300o File .icon .png va\u0300 m\u00f4\u0323t s\u00f4\u0301 File kha\u0301c",""
                    ,"B\u1ed5 sung th\u00f4ng tin tr\u1ef1c tuy\u1ebfn tr\u00ean trang web: http://support-site.example","C\u1ea3nh b\u00e1o!\nChu\u0301ng t\u00f4i kh\u00f4ng\nchi\u0323u tra\u0301ch nhi\u00ea\u0323m \n\u0111\u1ed1i v\u1edbi b\u1ea5t k\u1ef3 thi\u1ec7t h\u1ea1i na\u0300o cho \u0111i\u1ec7n tho\u1ea1i c\u1ee7a b\u1ea1n \u0111\u01b0\u01a1\u0323c th\u1ef1c hi\u1ec7n b\u1edfi \u1ee9ng d\u1ee5ng n\u00e0y"
        };

    /**
     * One entry per folder level the user has opened, holding the list row that was selected in
     * the parent, so going back can select it again.
     */
    private int[] dirStack;
    private int helpIndex;
    /**
     * Number of used dirStack entries, which is also how many folders deep the browser is.
     */
    private int dirDepth;
    /**
     * Folder being listed, ending in '/', or empty while the roots are shown.
     */
    private String currentPath;
    private List browserList;
    private List editList;
    /**
     * Shown when leaving the editor with nothing unsaved; priority 2 deletes the backup and any
     * command returns to the browser.
     */
    private Screen keepBackupScreen;
    /**
     * Shown when leaving the editor with unsaved edits; priority 1 saves before leaving.
     */
    private Screen exitScreen;
    /**
     * Shown when the edit box is cancelled after its text was changed.
     */
    private Screen cancelEditScreen;
    private Form errorForm;
    private Form helpForm;
    /**
     * Row of editList being edited; it indexes classIndices, not the pool.
     */
    private int selectedIndex;
    private TextBox editBox;
    /**
     * 0 when no file API was found, otherwise 1 to 3 as set in the constructor; each file helper
     * switches on it.
     */
    private int fileSystem;
    /**
     * Number of accepted edits since the last load or successful save; nonzero means exitScreen is
     * shown instead of keepBackupScreen.
     */
    private int changeCount;
    /**
     * Full path of the last entry chosen in the browser; the backup is this path plus ".bak".
     */
    private String selectedPath;
    /**
     * Indexed by constant pool index; only UTF-8 entries are filled, all other slots stay null.
     */
    private String poolStrings[];
    /**
     * Pool indices of the UTF-8 entries that string constants point to, one per editList row and
     * in the same order.
     */
    private int classIndices[];

    /**
     * Builds the three confirmation screens, the edit box and the API choice; the browser list
     * itself is built later by startApp.
     */
    public Midlet() {
        String profiles;
        // Alerts with added commands need MIDP 2.0, so a profile string that ends in "1.0" gets
        // plain Forms instead; a missing property also takes the Form path.
        if( (profiles = System.getProperty("microedition.profiles")) != null && !profiles.endsWith("1.0"))
        {
            keepBackupScreen = new Alert("X\u00e1c nh\u1eadn", "\u0110\u1ec3 l\u1ea1i m\u1ed9t File ph\u1ee5", null, AlertType.CONFIRMATION);
            exitScreen = new Alert("X\u00e1c nh\u1eadn", "Tho\u00e1t ra l\u01b0u File m\u01a1\u0301i?", null, AlertType.CONFIRMATION);
            cancelEditScreen = new Alert("X\u00e1c nh\u1eadn", "Hu\u1ef7 chi\u0309nh s\u01b0\u0309a ?", null, AlertType.CONFIRMATION);
        } else
        {
            keepBackupScreen = new Form("X\u00e1c nh\u1eadn");
            ((Form)keepBackupScreen).append("\u0110\u1ec3 l\u1ea1i m\u1ed9t File ph\u1ee5");
            exitScreen = new Form("X\u00e1c nh\u1eadn");
            ((Form)exitScreen).append("Tho\u00e1t ra l\u01b0u File m\u01a1\u0301i?");
            cancelEditScreen = new Form("X\u00e1c nh\u1eadn");
            ((Form)cancelEditScreen).append("Hu\u1ef7 chi\u0309nh s\u01b0\u0309a ?");
        }
        helpIndex = 0;
        // commandAction dispatches on command priority, so on every screen 1 means yes or OK and 2
        // means no or cancel; changing a priority changes what the command does.
        keepBackupScreen.addCommand(new Command("Co\u0301", Command.SCREEN, 1));
        keepBackupScreen.addCommand(new Command("Kh\u00f4ng", Command.SCREEN, 2));
        keepBackupScreen.setCommandListener(this);
        exitScreen.addCommand(new Command("Co\u0301", Command.SCREEN, 1));
        exitScreen.addCommand(new Command("Kh\u00f4ng", Command.SCREEN, 2));
        exitScreen.setCommandListener(this);
        cancelEditScreen.addCommand(new Command("Co\u0301", Command.SCREEN, 1));
        cancelEditScreen.addCommand(new Command("Kh\u00f4ng", Command.SCREEN, 2));
        cancelEditScreen.setCommandListener(this);
        // The size is raised for a pool string longer than 512 characters.
        editBox = new TextBox("Ch\u1ec9nh s\u1eeda", "", 512, TextField.ANY);
        editBox.addCommand(new Command("OK", Command.SCREEN, 1));
        editBox.addCommand(new Command("Hu\u0309y", Command.SCREEN, 2));
        editBox.setCommandListener(this);
        // Each probe runs only when the one before it threw, so the first API found wins; if none
        // loads, fileSystem stays 0.
        fileSystem = 0;
        // 1 = JSR-75, 2 = Siemens FileConnection, 3 = Siemens File
        try
        {
            Class.forName("javax.microedition.io.file.FileConnection");
            fileSystem = 1;
        }
        catch(Throwable e) {
            try{
                Class.forName("com.siemens.mp.io.file.FileConnection");
                fileSystem = 2;
            }
            catch(Throwable e1){
                try{
                    Class.forName("com.siemens.mp.io.File");
                    fileSystem = 3;
                }
                catch(Throwable e2){
                    // With no file API, the only screen is this form, and any command on it ends
                    // the MIDlet.
                    errorForm = new Form("Sai l\u1ea7m");
                    errorForm.append("Kh\u00f4ng bi\u1ebft file sistem!");
                    errorForm.addCommand(new Command("Thoa\u0301t", Command.SCREEN, 1));
                    errorForm.setCommandListener(this);
                    Display display1 = Display.getDisplay(this);
                    display1.setCurrent(errorForm);
                }
            }
        }
        // A depth of 256 levels is the most dirStack can record.
        dirStack = new int[256];
        dirDepth = 0;
    }

    /**
     * Starts from the root list each time it runs, because currentPath is reset to empty.
     */
    public void startApp()
    {
        currentPath = "";
        // without a file system only the error form is shown
        if(fileSystem == 0)
            return;
        refreshBrowser();
        Display display1 = Display.getDisplay(this);
        display1.setCurrent(browserList);
    }

    public void pauseApp()
    {
        notifyPaused();
    }

    public void destroyApp(boolean flag)
    {
        notifyDestroyed();
    }

    /**
     * Rebuilds browserList from scratch for currentPath, then adds Back or Exit, Help and About
     * commands to it; callers must still set it as the current screen.
     */
    private void refreshBrowser()
    {
        // stays empty when the folder cannot be listed
        browserList = new List("Ch\u1ecdn * File .Class", List.IMPLICIT);
        switch(fileSystem)
        {
            default:
                break;

            case 1:
            {
                // A nonempty currentPath lists that folder's entries; an empty one lists the
                // roots.
                if(currentPath.length() > 0)
                {
                    try
                    {
                        javax.microedition.io.file.FileConnection connection=(FileConnection)Connector.open( "file:///"+currentPath);
                        try
                        {
                            // Starts with room for 256 names; at the 257th the array is doubled to
                            // 512, and the result is trimmed to the exact count.
                            String[] all= new String[256];
                            int j=0;
                            for (Enumeration it=connection.list(); it.hasMoreElements(); ) {
                                // a full array is copied, as the first argument, into one twice its size
                                if(j == all.length)
                                    System.arraycopy(all, 0, all = new String[j * 2], 0, j);
                                all[j++]=(String)it.nextElement();
                            }
                            String [] cpy= new String[j];
                            System.arraycopy(all, 0, cpy, 0, j);
                            // The list is IMPLICIT, so selecting a row fires
                            // List.SELECT_COMMAND, which has priority 0 and is handled as case 0
                            // in commandAction.
                            browserList = new List("Ch\u1ecdn * File .Class", List.IMPLICIT,cpy, null);
                        }
                        catch(IOException e1)
                        {}
                        // Runs even when listing failed, leaving the empty list created at the top
                        // in place.
                        connection.close();
                    }
                    catch(IOException e)
                    {}
                    break;
                }
                // Roots come from the registry; each root name already ends with a slash, so it
                // can be prefixed to child names.
                String[] all= new String[256];
                int j=0;
                for (Enumeration it= FileSystemRegistry.listRoots(); it.hasMoreElements(); ) {
                    if(j == all.length)
                        System.arraycopy(all, 0, all = new String[j * 2], 0, j);
                    all[j++]=(String)it.nextElement();
                }
                String [] cpy= new String[j];
                System.arraycopy(all, 0, cpy, 0, j);
                browserList = new List("Ch\u1ecdn * File .Class", List.IMPLICIT,cpy, null);
                break;
            }

            case 2:
            {
                if(currentPath.length() > 0)
                {
                    try
                    {
                        // Same steps as the JSR-75 branch, using the com.siemens.mp.io.file
                        // classes.
                        com.siemens.mp.io.file.FileConnection connection=(com.siemens.mp.io.file.FileConnection)Connector.open( "file:///"+currentPath);
                        try
                        {
                            String[] all= new String[256];
                            int j=0;
                            for (Enumeration it=connection.list(); it.hasMoreElements(); ) {
                                if(j == all.length)
                                    System.arraycopy(all, 0, all = new String[j * 2], 0, j);
                                all[j++]=(String)it.nextElement();
                            }
                            String [] cpy= new String[j];
                            System.arraycopy(all, 0, cpy, 0, j);
                            browserList = new List("Ch\u1ecdn * File .Class", List.IMPLICIT,cpy, null);
                        }
                        catch(IOException e1)
                        {}
                        connection.close();
                    }
                    catch(IOException e)
                    {}
                    break;
                }

                String[] all= new String[256];
                int j=0;
                for (Enumeration it= com.siemens.mp.io.file.FileSystemRegistry.listRoots(); it.hasMoreElements(); ) {
                    if(j == all.length)
                        System.arraycopy(all, 0, all = new String[j * 2], 0, j);
                    all[j++]=(String)it.nextElement();
                }
                String [] cpy= new String[j];
                System.arraycopy(all, 0, cpy, 0, j);
                browserList = new List("Ch\u1ecdn * File .Class", List.IMPLICIT,cpy, null);
                break;
            }

            case 3:
                if(currentPath.length() > 0)
                {
                    try
                    {
                        // File.list is given currentPath directly, without the file URL prefix the
                        // other branches use.
                        String array[]= File.list(currentPath);
                        for(int i1 = 0; i1 < array.length && File.isDirectory(currentPath + array[i1]); i1++)
                            array[i1] = array[i1] + "/";

                        browserList = new List("Ch\u1ecdn * File .Class", List.IMPLICIT,array, null);
                    }
                    catch(IOException e)
                    {}
                    break;
                }
                // This API offers no roots listing, so two fixed drive names are shown.
                browserList = new List("Ch\u1ecdn * File .Class", List.IMPLICIT);
                browserList.append("a:/", null);
                browserList.append("b:/", null);
                break;
        }
        // Both commands have priority 1, and commandAction case 1 decides between going up a level
        // and exiting from whether currentPath is empty.
        if(currentPath.length() > 0)
            browserList.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 1));
        else
            browserList.addCommand(new Command("Thoa\u0301t", Command.BACK, 1));
        browserList.addCommand(new Command("Tr\u1ee3 gi\u00fap", Command.SCREEN, 2));
        browserList.addCommand(new Command("Th\u00f4ng tin ta\u0301c gia\u0309", Command.SCREEN, 3));
        browserList.setCommandListener(this);
    }

    /**
     * Reports whether path is a folder, and false whenever the check fails.
     */
    private boolean isDirectory(String path)
    {
        boolean flag = false;
        // Drive roots such as "a:/" count as folders without any I/O.
        if(path.endsWith(":/"))
            return true;
        switch(fileSystem)
        {
            default:
                break;

            case 1:
                try{
                    javax.microedition.io.file.FileConnection connection=(FileConnection)Connector.open( "file:///"+path);
                    flag = connection.isDirectory();
                    connection.close();
                }
                catch(IOException e)
                {}
                break;

            case 2:
                try{
                    com.siemens.mp.io.file.FileConnection connection=(com.siemens.mp.io.file.FileConnection)Connector.open( "file:///"+path);
                    flag = connection.isDirectory();
                    connection.close();
                }
                catch(IOException e){}
                // falls through to the Siemens File check

            case 3:
                try
                {
                    flag = File.isDirectory(path);
                }
                catch(IOException e) { }
                break;
        }
        return flag;
    }

    /**
     * Same shape as isDirectory: roots count as present, and any failure gives false.
     */
    private boolean exists(String path)
    {
        boolean flag = false;
        if(path.endsWith(":/"))
            return true;
        switch(fileSystem)
        {
            default:
                break;

            case 1:
                try
                { javax.microedition.io.file.FileConnection connection=(FileConnection)Connector.open( "file:///"+path);
                    flag = connection.exists();
                    connection.close();
                }
                catch(IOException e)
                {}
                break;

            case 2:
                try{
                    com.siemens.mp.io.file.FileConnection connection=(com.siemens.mp.io.file.FileConnection)Connector.open( "file:///"+path);
                    flag = connection.exists();
                    connection.close();
                }
                catch(IOException e){}
                  break;
            case 3:
                // This API reports presence as an int, and 1 is taken as present.
                flag = File.exists(path) == 1;
                break;
        }
        return flag;
    }

    /**
     * Returns the size in bytes, or 0 when the file cannot be opened; the long from FileConnection
     * is narrowed to int.
     */
    private int fileSize(String path)
    {
        int cnt = 0;
        switch(fileSystem)
        {
            default:
                break;

            case 1:
                try
                {  javax.microedition.io.file.FileConnection  connection=(FileConnection) Connector.open( "file:///"+path);
                    cnt = (int) connection.fileSize();
                    connection.close();
                }
                catch(IOException e)
                {}
                break;

            case 2:
                try{
                    com.siemens.mp.io.file.FileConnection  connection=(com.siemens.mp.io.file.FileConnection) Connector.open( "file:///"+path);
                    cnt = (int) connection.fileSize();
                    connection.close();
                }
                catch(IOException e){}
                break;

            case 3:
                try
                {
                    // Size is read through an open handle, which is then closed.
                    File file = new File();
                    int handle = file.open(path);
                    cnt = file.length(handle);
                    file.close(handle);
                }
                catch(IOException e)
                {}
                break;
        }
        return cnt;
    }

    /**
     * Makes an empty file at path, ignoring any I/O failure.
     */
    private void createFile(String path)
    {
        switch(fileSystem)
        {
            default:
                break;

            case 1:
                try
                {
                    javax.microedition.io.file.FileConnection  connection=(FileConnection) Connector.open( "file:///"+path);
                    connection.create();
                    connection.close();
                }
                catch(IOException e)
                {}
                break;

            case 2:
                try{
                    com.siemens.mp.io.file.FileConnection  connection=(com.siemens.mp.io.file.FileConnection) Connector.open( "file:///"+path);
                    connection.create();
                    connection.close();
                }
                catch(IOException e){}
                break;

            case 3:
                try
                {
                    File file = new File();
                    file.close(file.open(path));
                }
                catch(IOException e)
                {}
                break;
        }
    }

    /**
     * Removes path, ignoring any I/O failure, so a missing file is not an error.
     */
    private void deleteFile(String path)
    {
        switch(fileSystem)
        {
            default:
                break;

            case 1:
                try
                {
                    javax.microedition.io.file.FileConnection  connection=(FileConnection) Connector.open( "file:///"+path);
                    connection.delete();
                    connection.close();
                }
                catch(IOException e)
                {}
                break;

            case 2:
                try{

                    com.siemens.mp.io.file.FileConnection  connection=(com.siemens.mp.io.file.FileConnection) Connector.open( "file:///"+path);
                    connection.delete();
                    connection.close();
                }
                catch(IOException e){}
                break;

            case 3:
                try
                {
                    File.delete(path);
                }
                catch(IOException e)
                {}
                break;
        }
    }

    /**
     * Copies source to target byte for byte; errors from stream setup or copying are rethrown
     * after the opened streams and connections are closed.
     */
    private void copyFile(String source, String target) throws IOException
    {
        StreamConnection inConnection = null;
        StreamConnection outConnection = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        // The target is deleted and then created again, because FileConnection.create fails on an
        // existing file.
        if(exists(target))
            deleteFile(target);
        createFile(target);
        try
        {
            int size = fileSize(source);
            inConnection = (StreamConnection)Connector.open((fileSystem != 3 ? "file:///" : "file://") + source, Connector.READ);
            outConnection = (StreamConnection)Connector.open((fileSystem != 3 ? "file:///" : "file://") + target, Connector.WRITE);
            try
            {
                input = inConnection.openDataInputStream();
                output = outConnection.openDataOutputStream();
                byte chunk[] = new byte[2048];
                // Copies whichever is larger, the reported size or available(), so a size of 0
                // from a failed fileSize still copies what the stream offers; with 5000 bytes the
                // loop reads 2048, 2048 and 904.
                int remaining = input.available();
                if(size > remaining)
                    remaining = size;
                while(remaining > 0)
                {
                    int len = Math.min(2048, remaining);
                    input.readFully(chunk, 0, len);
                    output.write(chunk, 0, len);
                    remaining -= len;
                }

                input.close();
                output.close();
            }
            catch(IOException e1)
            {
                // Streams are closed here and the error is passed on, so the outer catch only
                // needs to close the connections.
                if(input != null)
                    input.close();
                if(output != null)
                    output.close();
                throw e1;
            }
            inConnection.close();
            outConnection.close();
        }
        catch(IOException e)
        {
            try
            {
                if(inConnection != null)
                    inConnection.close();
                if(outConnection != null)
                    outConnection.close();
            }
            catch(IOException e2) { }
            throw e;
        }
    }

    /**
     * Backs up the selected class and parses its constant pool from that backup, filling
     * poolStrings and classIndices, then shows editList; on an I/O error an alert is shown over
     * the browser and editList stays hidden.
     */
    private void loadConstantPool()
    {
        // The browser title is used as a progress line while the pool is read.
        browserList.setTitle("\u0110o\u0323c  ");
        editList = new List("", List.IMPLICIT);
        editList.addCommand(new Command("L\u01b0u", Command.SCREEN, 1));
        editList.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.SCREEN, 2));
        editList.setCommandListener(this);
        DataInputStream input = null;
        // An old backup is removed first so that the copy starts from the current class file.
        deleteFile(selectedPath + ".bak");
        StreamConnection connection = null;
        try
        {
            copyFile(selectedPath, selectedPath + ".bak");
            // Reading from the backup leaves the original file unopened, so it can be replaced
            // later by saveClassFile.
            connection = (StreamConnection)Connector.open((fileSystem != 3 ? "file:///" : "file://") + selectedPath + ".bak");
            input = connection.openDataInputStream();
            // skip magic and version, then read the constant pool count
            input.readFully(buffer, 0, 8);
            input.readFully(buffer, 0, 2);
            // Big-endian unsigned 16-bit value: bytes 0x01 and 0x2C give 256 + 44 = 300.
            int count = ((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff);
            poolStrings = new String[count];
            int indices[] = new int[count];
            int found = 0;
            // Pool indices run from 1 to count - 1, so slot 0 of both arrays is never used.
            for(int j = 1; j < count; j++)
            {
                // Updates every 16th entry; with 300 entries, entry 15 shows 15 * 100 / 300 = 5%.
                if((j & 0xf) == 15)
                    browserList.setTitle("\u0110o\u0323c  " + (j * 100) / count + "%");
                // Reads the one-byte tag that decides how many bytes follow.
                input.read(buffer, 0, 1);
                switch(buffer[0] & 0xff)
                {
                    default:
                        break;
                    case 1:
                        // readUTF consumes the 2-byte length and the modified UTF-8 bytes, the
                        // same layout a class file uses for tag 1.
                        poolStrings[j] = input.readUTF();
                        break;

                    case 8:
                        // string constant: remember the index of its UTF-8 entry
                        input.readFully(buffer, 0, 2);
                        // Two string constants that share one UTF-8 entry add the same index
                        // twice, giving two rows that edit one pool slot.
                        indices[found++] = ((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff);
                        break;

                    // Class entries hold one 2-byte index that is not needed here.
                    case 7:
                        input.readFully(buffer, 0, 2);
                        break;

                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 3:
                    case 4:
                        // Field, method and interface references, name-and-type entries, ints and
                        // floats each take 4 bytes.
                        input.readFully(buffer, 0, 4);
                        break;

                    case 5:
                    case 6:
                        // long and double take two pool slots
                        input.readFully(buffer, 0, 8);
                        j++;
                        break;
                }
            }

            // indices was sized for the worst case, so only the found entries are kept.
            classIndices = new int[found];
            System.arraycopy(indices, 0, classIndices, 0, found);
            input.close();
        }
        catch(IOException e)
        {
            // The alert returns to browserList, and poolStrings keeps whatever entries were read
            // before the error.
            Display display = Display.getDisplay(this);
            Alert alert = new Alert("Sai l\u1ea7m", e.toString(), null, AlertType.ERROR);
            display.setCurrent(alert, browserList);
            try
            {
                if(input != null)
                    input.close();
                if(connection != null)
                    connection.close();
            }
            catch(IOException e1) { }
            return;
        }
        // Rows follow the order of the string constants in the pool, which matches classIndices.
        for(int i1 = 0; i1 < classIndices.length; i1++)
            editList.append(poolStrings[classIndices[i1]], null);

        editList.setTitle("S\u01b0\u0309a file.class");
        // Shown only once loaded, so that a read error's alert is not replaced by the empty list.
        Display.getDisplay(this).setCurrent(editList);
        try
        {
            // The input stream was closed above; only the connection is closed here.
            connection.close();
        }
        catch(IOException e1) { }
        // A fresh load starts with no unsaved edits.
        changeCount = 0;
    }

    /**
     * Rewrites the selected class from its backup: header and non-UTF-8 entries are copied, each
     * UTF-8 entry is written from poolStrings, and the rest after the pool is copied raw. Errors
     * show an alert over editList and leave changeCount as it was.
     */
    private void saveClassFile()
    {
        editList.setTitle("Vi\u1ebft ...");
        DataInputStream input = null;
        DataOutputStream output = null;
        StreamConnection inConnection = null;
        StreamConnection outConnection = null;
        // The backup's size is needed to know how much remains after the pool.
        int size = fileSize(selectedPath + ".bak");
        int offset = 0;
        // The original is replaced outright; its content survives only in the backup.
        deleteFile(selectedPath);
        createFile(selectedPath);
        try
        {
            inConnection = (StreamConnection)Connector.open((fileSystem != 3 ? "file:///" : "file://") + selectedPath + ".bak", Connector.READ);
            outConnection = (StreamConnection)Connector.open((fileSystem != 3 ? "file:///" : "file://") + selectedPath, Connector.WRITE);
            input = inConnection.openDataInputStream();
            output = outConnection.openDataOutputStream();
            // Copies magic and version bytes, then the pool count, unchanged.
            input.readFully(buffer, 0, 8);
            output.write(buffer, 0, 8);
            input.readFully(buffer, 0, 2);
            output.write(buffer, 0, 2);
            int count = ((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff);
            // offset counts bytes read from the backup: header plus one tag byte per entry
            offset += count + 9;
            for(int i1 = 1; i1 < count; i1++)
            {
                if((i1 & 0xf) == 15)
                    editList.setTitle("Vi\u1ebft ..." + (i1 * 100) / count + "%");
                input.read(buffer, 0, 1);
                output.write(buffer, 0, 1);
                switch(buffer[0] & 0xff)
                {
                    default:
                        break;

                    case 8:
                        // String constant entries copy their 2-byte index, so they still point at
                        // the same UTF-8 slot after the edit.
                        input.readFully(buffer, 0, 2);
                        output.write(buffer, 0, 2);
                        offset += 2;
                        break;

                    case 7:
                        input.readFully(buffer, 0, 2);
                        output.write(buffer, 0, 2);
                        offset += 2;
                        break;

                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 3:
                    case 4:
                        input.readFully(buffer, 0, 4);
                        output.write(buffer, 0, 4);
                        offset += 4;
                        break;

                    case 5:
                    case 6:
                        input.readFully(buffer, 0, 8);
                        output.write(buffer, 0, 8);
                        // The 8 data bytes are counted, less 1 because the skipped second slot
                        // already had a tag byte counted in count + 9 but has none in the file.
                        offset += 7;
                        i1++;
                        break;

                    case 1:
                        // Every UTF-8 entry read by loadConstantPool is non-null, so in practice
                        // each one is written from poolStrings with its current text.
                        if(poolStrings[i1] != null)
                        {
                            // write the edited text and skip the original
                            output.writeUTF(poolStrings[i1]);
                            // The original entry is read and dropped to move the input past it.
                            input.readFully(buffer, 0, 2);
                            // The length is an unsigned 16-bit value, 0 to 65535.
                            int length = ((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff);
                            byte skipped[] = new byte[length];
                            input.readFully(skipped);
                            // offset counts bytes read from the backup, not bytes written, since
                            // edited strings may change length.
                            offset += skipped.length + 2;
                            break;
                        }
                        input.readFully(buffer, 0, 2);
                        int length = ((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff);
                        byte bytes[] = new byte[length];
                        input.readFully(bytes);
                        output.write(bytes);
                        offset += bytes.length + 2;
                        break;
                }
            }

            // Everything after the pool, such as fields, methods and attributes, is copied without
            // parsing.
            editList.setTitle("\u0110i\u1ec1u tra d\u00e2n s\u1ed1 ...");
            byte chunk[] = new byte[2048];
            int remaining = input.available();
            // With a backup of 1000 bytes and offset 309, 691 bytes are copied unless available()
            // reports more.
            if(size - offset > remaining)
                remaining = size - offset;
            while(remaining > 0)
            {
                int len = Math.min(2048, remaining);
                input.readFully(chunk, 0, len);
                output.write(chunk, 0, len);
                remaining -= len;
            }

            output.close();
            input.close();
            outConnection.close();
            inConnection.close();
            // Cleared only after every stream closed without error, so a failed save still counts
            // as unsaved.
            changeCount = 0;
        }
        catch(IOException e)
        {
            if(output != null)
                try
                {
                    output.close();
                }
                catch(IOException e1) { }
            if(input != null)
                try
                {
                    input.close();
                }
                catch(IOException e2) { }
            if(outConnection != null)
                try
                {
                    outConnection.close();
                }
                catch(IOException e3) { }
            if(inConnection != null)
                try
                {
                    inConnection.close();
                }
                catch(IOException e4) { }
            // The error is shown over editList, leaving the edits in memory for another try.
            Display.getDisplay(this).setCurrent(new Alert("Sai l\u1ea7m", e.toString(), null, AlertType.ERROR), editList);
        }
        editList.setTitle("S\u01b0\u0309a file.class");
    }

    /**
     * Builds a new help form holding the text at helpIndex; priority 1 returns to the browser and
     * priority 2 moves to the next text.
     */
    private void showHelp()
    {
        helpForm = new Form("Tr\u1ee3 gi\u00fap");
        helpForm.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.SCREEN, 1));
        helpForm.addCommand(new Command("Co\u0300n n\u01b0\u0303a", Command.SCREEN, 2));
        helpForm.setCommandListener(this);
        helpForm.append(sHelpText[helpIndex]);
        Display display1 = Display.getDisplay(this);
        display1.setCurrent(helpForm);
    }

    /**
     * Dispatches on which screen sent the command and on its priority, since several commands
     * share labels; synchronized so that one command's handling finishes before the next starts.
     */
    public synchronized void commandAction(Command command, Displayable displayable)
    {
        if(displayable == browserList)
            switch(command.getPriority())
            {
                case 0:
                    // Folder entries end in '/', so appending the row text to currentPath forms a
                    // path that can be opened directly.
                    selectedPath = currentPath + browserList.getString(browserList.getSelectedIndex());
                    if(isDirectory(selectedPath))
                    {
                        // The row is pushed before currentPath changes, so a later Back can select
                        // it again.
                        dirStack[dirDepth++] = browserList.getSelectedIndex();
                        currentPath = selectedPath;
                        refreshBrowser();
                        Display display = Display.getDisplay(this);
                        display.setCurrent(browserList);
                    } else
                    if(selectedPath.toLowerCase().endsWith(".class"))
                        loadConstantPool();
                    break;

                case 1:
                    // At a root, currentPath ends ":/" or has no earlier slash, and both cases
                    // lead back to the root list.
                    if(currentPath.length() > 0)
                    {
                        if(currentPath.endsWith(":/"))
                            currentPath = "";
                        else
                            currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
                        refreshBrowser();
                        try
                        {
                            // Failure to select, such as a row that no longer exists, is ignored
                            // and the default selection is kept.
                            browserList.setSelectedIndex(dirStack[dirDepth - 1], true);
                        }
                        catch(Exception exception)
                        {}
                        // Pops the entry just used and clears it.
                        dirStack[--dirDepth] = 0;
                        Display display1 = Display.getDisplay(this);
                        display1.setCurrent(browserList);
                        break;
                    }
                    // With an empty currentPath the same command exits the MIDlet.
                    destroyApp(false);
                    break;

                case 2:
                    // Help always opens at its first text.
                    helpIndex = 0;
                    showHelp();
                    break;

                case 3:
                    Display.getDisplay(this).setCurrent( new Alert("Th\u00f4ng tin ta\u0301c gia\u0309", "Vi\u00ea\u0323t hoa\u0301 b\u01a1\u0309i Van Nam \nhttp ://support-site.example\nhotlite: 0123456789", null, AlertType.INFO), browserList);
                    break;
            }
        else
        if(displayable == editList)
            switch(command.getPriority())
            {
                case 0:
                    selectedIndex = editList.getSelectedIndex();
                    // An empty list has no selection and getSelectedIndex returns -1.
                    if(selectedIndex < 0)
                        return;
                    editBox.setMaxSize(Math.max(512, poolStrings[classIndices[selectedIndex]].length()));
                    editBox.setString(poolStrings[classIndices[selectedIndex]]);
                    Display.getDisplay(this).setCurrent(editBox);
                    break;

                case 1:
                    saveClassFile();
                    break;

                case 2:
                    // Unsaved edits lead to exitScreen first; otherwise the backup question is
                    // asked right away.
                    if(changeCount == 0)
                    {
                        Display.getDisplay(this).setCurrent(keepBackupScreen);
                        break;
                    } else
                    {
                        Display.getDisplay(this).setCurrent(exitScreen);
                        break;
                    }
            }
        if(displayable == editBox)
            switch(command.getPriority())
            {
                case 1:
                    // OK keeps the text only if it differs from the pool entry, so pressing OK on
                    // unchanged text does not count as an edit.
                    if(!editBox.getString().equals(poolStrings[classIndices[selectedIndex]]))
                    {
                        // One assignment stores the new text in poolStrings and in the list row,
                        // which keeps both showing the same value.
                        editList.set(editList.getSelectedIndex(), poolStrings[classIndices[selectedIndex]] = editBox.getString(), null);
                        changeCount++;
                    }
                    Display.getDisplay(this).setCurrent(editList);
                    break;

                case 2:
                    // Cancel asks first only when the text was changed; otherwise it goes straight
                    // back to the list.
                    if(!editBox.getString().equals(poolStrings[classIndices[selectedIndex]]))
                    {
                        Display.getDisplay(this).setCurrent(cancelEditScreen);
                        break;
                    }
                    Display.getDisplay(this).setCurrent(editList);
                    break;
            }
        if(displayable == cancelEditScreen)
            switch(command.getPriority())
            {
                // Priority 2 keeps editing; priority 1 drops the typed text, which was never
                // stored in poolStrings.
                case 2:
                    Display.getDisplay(this).setCurrent(editBox);
                    break;

                case 1:
                    Display.getDisplay(this).setCurrent(editList);
                    break;
            }
        if(displayable == exitScreen)
            switch(command.getPriority())
            {
                case 2:
                    Display.getDisplay(this).setCurrent(editList);
                    break;

                case 1:
                    // the changes are saved first; a failed save stays in the editor with its alert
                    saveClassFile();
                    if(changeCount == 0)
                        Display.getDisplay(this).setCurrent(keepBackupScreen);
                    break;
            }
        // Priority 1 keeps the backup and priority 2 deletes it; either way the edit data is
        // dropped and the browser is shown again.
        if(displayable == keepBackupScreen)
        {
            switch(command.getPriority())
            {
                case 2:
                    deleteFile(selectedPath + ".bak");
                    break;
            }
            // Clears the pool data so that the next class starts fresh.
            poolStrings = null;
            classIndices = null;
            // The browser is rebuilt so a new or deleted backup file appears in the listing.
            refreshBrowser();
            try
            {
                // dirStack was not popped on opening a file, so its top still holds the row of the
                // selected entry's folder.
                browserList.setSelectedIndex(dirStack[dirDepth - 1], true);
            }
            catch(Exception exception1) { }
            Display.getDisplay(this).setCurrent(browserList);
        }
        if(displayable == helpForm)
            switch(command.getPriority())
            {
                case 1:
                    Display.getDisplay(this).setCurrent(browserList);
                    break;

                case 2:
                    // Advancing past the last text wraps round to the first.
                    helpIndex = (helpIndex + 1) % sHelpText.length;
                    showHelp();
                    break;
            }
        // Any command on the error form ends the MIDlet.
        if(displayable == errorForm)
            destroyApp(false);
    }
}
