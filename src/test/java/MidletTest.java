import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The jobs of the MIDlet, run in MicroEmulator as the phone runs them, on a phone folder of its own. */
public class MidletTest {
    static final String BROWSER = "Ch\u1ecdn * File .Class";
    static final String EDITOR = "S\u01b0\u0309a file.class";
    static final String TEXT_BOX = "Ch\u1ec9nh s\u1eeda";
    static final String HELP = "Tr\u1ee3 gi\u00fap";
    static final String KEEP_BACKUP = "\u0110\u1ec3 l\u1ea1i m\u1ed9t File ph\u1ee5";
    static final String EXIT = "Tho\u00e1t ra l\u01b0u File m\u01a1\u0301i?";
    static final String CANCEL_EDIT = "Hu\u1ef7 chi\u0309nh s\u01b0\u0309a ?";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private File drive;
    private File sample;
    private Midlet midlet;

    @Before
    public void start() throws Exception {
        drive = new File(home.getRoot(), ".microemulator/filesystem/c");
        assertTrue(new File(drive, "dir").mkdirs());
        assertTrue(new File(drive, "more").mkdirs());
        new File(drive, "dir/notes.txt").createNewFile();
        sample = new File(drive, "dir/Sample.class");
        Files.copy(new File(Sample.class.getResource("Sample.class").toURI()).toPath(), sample.toPath());
        System.setProperty("user.home", home.getRoot().getPath());
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "Midlet"});
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        settle();
    }

    /** The user's key for a command of this priority on the current screen; 0 selects a row. */
    private void press(int priority) throws Exception {
        press(priority == 0 ? List.SELECT_COMMAND : new Command("", Command.SCREEN, priority));
    }

    /** Delivers the command as the emulator window does for a soft key, and waits for the screens it sets. */
    private void press(Command command) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, current());
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            settle();
        }
    }

    /** Waits until the phone's event thread has shown the screens set so far. */
    private void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** What tells the screens apart: an alert's text, else the title. */
    private String screen() {
        Displayable d = current();
        return d instanceof Alert ? ((Alert) d).getString() : d.getTitle();
    }

    private String[] rows() {
        List list = (List) current();
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /** A folder's rows, whose order is the file system's. */
    private String[] sortedRows() {
        String[] rows = rows();
        java.util.Arrays.sort(rows);
        return rows;
    }

    private String selectedRow() {
        List list = (List) current();
        return list.getString(list.getSelectedIndex());
    }

    private void select(String row) throws Exception {
        ((List) current()).setSelectedIndex(java.util.Arrays.asList(rows()).indexOf(row), true);
        press(0);
    }

    private void openSample() throws Exception {
        if (rows()[0].equals("c/")) {
            select("c/");
            select("dir/");
        }
        select("Sample.class");
        assertEquals(EDITOR, screen());
    }

    @Test
    public void startListsTheRoots() {
        assertEquals(BROWSER, screen());
        assertArrayEquals(new String[] {"c/"}, rows());
    }

    @Test
    public void browseEntersFoldersAndGoesBack() throws Exception {
        for (int i = 0; i < 300; i++) {
            new File(drive, "more/" + i).createNewFile();
        }
        select("c/");
        assertArrayEquals(new String[] {"dir/", "more/"}, sortedRows());
        select("dir/");
        assertArrayEquals(new String[] {"Sample.class", "notes.txt"}, sortedRows());
        press(1);
        assertEquals("dir/", selectedRow());
        select("more/");
        assertEquals(300, rows().length);
        press(1);
        assertEquals("more/", selectedRow());
        press(1);
        assertArrayEquals(new String[] {"c/"}, rows());
        select("c/");
        select("dir/");
        // the memory card is taken out: its folders can no longer be listed
        Files.walk(drive.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        press(1);
        assertEquals(BROWSER, screen());
        assertEquals(0, rows().length);
        press(1);
        press(1);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void helpPagesWrapAndReturn() throws Exception {
        press(2);
        assertEquals(HELP, screen());
        String first = ((StringItem) ((Form) current()).get(0)).getText();
        press(2);
        assertNotEquals(first, ((StringItem) ((Form) current()).get(0)).getText());
        for (int page = 2; page <= 11; page++) {
            press(2);
        }
        assertEquals(first, ((StringItem) ((Form) current()).get(0)).getText());
        press(1);
        assertEquals(BROWSER, screen());
    }

    @Test
    public void authorInfoIsShownOverTheBrowser() throws Exception {
        press(3);
        assertEquals(AlertType.INFO, ((Alert) current()).getType());
        press(Alert.DISMISS_COMMAND);
        assertEquals(BROWSER, screen());
    }

    @Test
    public void openListsTheStringConstantsFromABackup() throws Exception {
        openSample();
        assertArrayEquals(new String[] {"hello", "goodbye"}, rows());
        assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(new File(drive, "dir/Sample.class.bak").toPath()));
    }

    @Test
    public void otherFilesOpenNothingAndBadClassesShowAnError() throws Exception {
        select("c/");
        select("dir/");
        select("notes.txt");
        assertEquals(BROWSER, screen());
        assertFalse(new File(drive, "dir/notes.txt.bak").exists());
        Files.write(new File(drive, "dir/Bad.CLASS").toPath(), new byte[] {(byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe, 0, 0, 0, 52, 0, 2, 1, 0, 9, 'x'});
        press(1);
        select("dir/");
        select("Bad.CLASS");
        assertEquals(AlertType.ERROR, ((Alert) current()).getType());
        press(Alert.DISMISS_COMMAND);
        assertArrayEquals(new String[] {"Bad.CLASS", "Sample.class", "notes.txt"}, sortedRows());
    }

    @Test
    public void editStoresOnlyChangedTextAndAsksBeforeDiscarding() throws Exception {
        openSample();
        select("hello");
        TextBox box = (TextBox) current();
        assertEquals("hello", box.getString());
        press(2);
        assertEquals(EDITOR, screen());
        select("hello");
        press(1);
        press(2);
        assertEquals(KEEP_BACKUP, screen());
        press(1);

        openSample();
        select("hello");
        box.setString("hi");
        press(2);
        assertEquals(CANCEL_EDIT, screen());
        press(2);
        assertEquals(TEXT_BOX, screen());
        assertEquals("hi", box.getString());
        press(2);
        press(1);
        assertArrayEquals(new String[] {"hello", "goodbye"}, rows());
        select("hello");
        box.setString("hi");
        press(1);
        assertArrayEquals(new String[] {"hi", "goodbye"}, rows());
        press(2);
        assertEquals(EXIT, screen());
    }

    @Test
    public void saveWritesTheEditedStringsAndTheRestAsItWas() throws Exception {
        openSample();
        select("hello");
        ((TextBox) current()).setString("hello, wide world");
        press(1);
        press(1);
        final byte[] saved = Files.readAllBytes(sample.toPath());
        Class<?> loaded = new ClassLoader(null) {
            protected Class<?> findClass(String name) {
                return defineClass(name, saved, 0, saved.length);
            }
        }.loadClass("Sample");
        assertEquals("hello, wide world", loaded.getMethod("greeting").invoke(null));
        assertEquals("goodbye", loaded.getMethod("farewell").invoke(null));
        assertEquals(Sample.numbers(), loaded.getMethod("numbers").invoke(null));
        assertEquals(EDITOR, screen());

        // a failed save keeps the changes counted, so leaving still asks
        select("hello, wide world");
        ((TextBox) current()).setString("hi");
        press(1);
        new File(drive, "dir/Sample.class.bak").delete();
        press(1);
        assertEquals(AlertType.ERROR, ((Alert) current()).getType());
        press(Alert.DISMISS_COMMAND);
        press(2);
        assertEquals(EXIT, screen());
    }

    @Test
    public void leaveAsksToKeepTheBackup() throws Exception {
        File backup = new File(drive, "dir/Sample.class.bak");
        openSample();
        press(2);
        assertEquals(KEEP_BACKUP, screen());
        press(2);
        assertEquals(BROWSER, screen());
        assertFalse(backup.exists());

        openSample();
        select("hello");
        ((TextBox) current()).setString("hi");
        press(1);
        press(2);
        assertEquals(EXIT, screen());
        press(2);
        assertEquals(EDITOR, screen());
        press(2);
        press(1);
        assertEquals(KEEP_BACKUP, screen());
        press(1);
        assertEquals(BROWSER, screen());
        assertTrue(backup.exists());
        assertTrue(new String(Files.readAllBytes(sample.toPath()), "ISO-8859-1").contains("\u0001\u0000\u0002hi"));
    }
}
