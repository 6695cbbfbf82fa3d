/*
 * Drives the installer dialog end to end and checks what it leaves on disk, in its text area and
 * in its log. Before each test the applications folder is emptied and a fresh dialog is shown.
 * Tests then click buttons with synthetic mouse events on the event thread and poll with waitUntil
 * until flag files in /tmp, the OK button's state or log text show that the background work has
 * ended. The /tmp flag and log paths are shared by every test, and tearDown waits for spawned
 * child processes so that none outlives its test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.MediaTracker;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the installer as the program joins it: a real FileOpenInstaller dialog whose OK click
 * starts Installer with a GUIUpdater, against the lsregister stand-in and the applications folder
 * that APPLICATIONS_DIR names.
 */
public class InstallerTest {
    /**
     * new File(null) throws NullPointerException, so APPLICATIONS_DIR must be set or the class
     * fails to load; setUp wipes this folder, so it must point at a folder that can be thrown
     * away.
     */
    private static final File APPS = new File(System.getenv("APPLICATIONS_DIR"));
    private static final String PLUGINS = "Contents/Plug-ins";
    /**
     * The installer's scripts create these flags, and checkFile reads them; the error flag can
     * also carry text that changes checkFile's answer.
     */
    private static final File ERROR_FLAG = new File("/tmp/foPIFail.txt");
    private static final File COMPLETE_FLAG = new File("/tmp/focomplete.txt");
    private static final File LOG = new File("/tmp/FileOpenLog.txt");

    private FileOpenInstaller dialog;

    /**
     * Empties the applications folder and shows the dialog, modal as the program shows it.
     */
    @Before
    public void setUp() throws Exception {
        deleteTree(APPS.toPath());
        APPS.mkdirs();
        // invokeAndWait makes sure the field is assigned before the next line queues setVisible
        // with invokeLater; a modal setVisible(true) blocks its caller until the dialog closes, so
        // the test thread must not wait on it.
        EventQueue.invokeAndWait(() -> dialog = new FileOpenInstaller());
        EventQueue.invokeLater(() -> dialog.setVisible(true));
        waitUntil(() -> dialog.isShowing(), "the dialog shows");
    }

    /**
     * Closes the dialog and waits for the installer's scripts to end, so that none of them writes
     * a flag into the next test.
     */
    @After
    public void tearDown() throws Exception {
        EventQueue.invokeAndWait(() -> dialog.dispose());
        // ProcessHandle.children counts only the JVM's direct children, so this waits for the
        // scripts the installer started directly.
        waitUntil(() -> ProcessHandle.current().children().count() == 0, "the scripts end");
    }

    @Test
    public void dialogStartsAndIgnoresADisabledOk() throws Exception {
        // The title is expected to be the content pane's first component; a layout change makes
        // this cast fail.
        JLabel title = (JLabel) dialog.getContentPane().getComponent(0);
        assertEquals("FileOpen Plug-in Installer", title.getText());
        assertEquals(MediaTracker.COMPLETE, ((ImageIcon) title.getIcon()).getImageLoadStatus());
        assertTrue(dialog.infoTextArea.getText().endsWith("Please click OK to continue."));
        assertTrue(dialog.okButton.isEnabled());
        assertTrue(dialog.cancelButton.isEnabled());

        // click sends a raw mouse event, so the unchanged "OK" label shows that the handler itself
        // declines to start an install while the button is disabled.
        EventQueue.invokeAndWait(() -> dialog.okButton.setEnabled(false));
        click(dialog.okButton);
        assertEquals("OK", dialog.okButton.getText());
    }

    @Test
    public void installsTheRightBundleIntoEachAcrobatAndReader() throws Exception {
        File reader9 = app("Adobe Reader 9/Adobe Reader.app", PLUGINS);
        new File(reader9, "FileOpen_old").mkdir();
        File acrobat8 = app("Adobe Acrobat 8 Professional/Adobe Acrobat 8 Professional.app", PLUGINS);
        File acrobat7 = app("Adobe Acrobat 7.0 Professional/Adobe Acrobat 7.0 Professional.app", PLUGINS);
        File reader6 = app("Adobe Reader 6.0/Adobe Reader 6.0.app", PLUGINS);
        File reader5 = app("Acrobat Reader 5.0/Acrobat Reader 5.0.app", "Contents/MacOS/Plug-ins");
        // The quote and $HOME in this folder name must reach the plug-ins path literally, with no
        // shell expansion, or no bundle appears there.
        File quoted = app("Adobe Reader 9 \"$HOME\"/Adobe Reader.app", PLUGINS);
        File distiller = app("Adobe Acrobat 7.0 Professional/Acrobat Distiller 7.0.app", PLUGINS);
        File helper = app("Adobe Reader 9/Adobe Reader.app/Contents/Adobe Reader Helper.app", PLUGINS);
        // An application with no plug-ins folder, which the log is expected to report as missing.
        app("Adobe Reader 7.0/Adobe Reader 7.0.app", null);

        click(dialog.okButton);
        // Both are needed, since the flag and the re-enabled button may not appear at the same
        // moment.
        waitUntil(() -> COMPLETE_FLAG.exists() && dialog.okButton.isEnabled(), "the install ends");

        assertBundle(reader9, "FileOpen8.acroplugin");
        assertFalse(new File(reader9, "FileOpen_old").exists());
        assertBundle(acrobat8, "FileOpen8.acroplugin");
        assertBundle(acrobat7, "FileOpen7.acroplugin");
        assertBundle(reader6, "FileOpen.acroplugin");
        assertBundle(reader5, "FileOpen.acroplugin");
        assertBundle(quoted, "FileOpen8.acroplugin");
        assertEquals(0, distiller.list().length);
        assertEquals(0, helper.list().length);

        String text = dialog.infoTextArea.getText();
        // Six are Reader 9, Acrobat 8, Acrobat 7, Reader 6, Reader 5 and the quoted Reader;
        // Distiller, the Helper and Reader 7.0 with no plug-ins folder are not counted.
        assertTrue(text, text.contains("Acrobat\u00ae or Reader\u00aes found: 6"));
        assertTrue(text, text.contains(".   Adobe Acrobat 7.0 Professional.app"));
        assertTrue(text, text.contains(".   Acrobat Reader 5.0.app"));
        assertTrue(text, text.contains("Plug-in installed for 6 Acrobat"));
        assertEquals("Finish", dialog.okButton.getText());
        assertFalse(dialog.cancelButton.isEnabled());

        // The log file is polled because it may still be written after the button is enabled; read
        // gives "" until the file can be read.
        waitUntil(() -> read(LOG).contains("Directory does not exists: " + APPS
                + "/Adobe Reader 7.0/Adobe Reader 7.0.app/Contents/Plug-ins"), "the missing folder is logged");
        // Two levels up from the plug-ins folder is the .app folder, for example ".../Acrobat
        // Distiller 7.0.app".
        assertTrue(read(LOG).contains("Directory skiped (non acrobat/reader): " + distiller.getParentFile().getParent()));
        assertTrue(read(LOG).contains("Directory skiped (non acrobat/reader): " + helper.getParentFile().getParent()));
    }

    @Test
    public void findingNoneSaysSoAndIgnoresTheDisabledCancel() throws Exception {
        click(dialog.okButton);
        waitUntil(() -> dialog.okButton.isEnabled(), "the install ends");

        assertTrue(dialog.infoTextArea.getText().contains("No Acrobat\u00ae or Reader\u00ae found."));
        assertEquals("Finish", dialog.okButton.getText());
        assertFalse(dialog.cancelButton.isEnabled());
        assertTrue(ERROR_FLAG.exists());
        // A handler that still acted would end this JVM here.
        click(dialog.cancelButton);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aRunningReaderIsClosedWhenTheUserSaysYes() throws Exception {
        // Copying /bin/sleep gives a process whose executable name is "Adobe Reader", which runs
        // for 60 seconds unless it is stopped.
        Path reader = Files.createTempDirectory("running").resolve("Adobe Reader");
        Files.copy(Paths.get("/bin/sleep"), reader);
        // Files.copy without COPY_ATTRIBUTES need not keep the execute bit.
        reader.toFile().setExecutable(true);
        Process running = new ProcessBuilder(reader.toString(), "60").start();
        try {
            click(dialog.okButton);
            waitUntil(() -> yesButton() != null, "the installer asks to close the reader");
            EventQueue.invokeAndWait(() -> yesButton().doClick());

            // waitFor returns true only if the process exited within 10 seconds, meaning the
            // installer ended it after Yes.
            assertTrue(running.waitFor(10, TimeUnit.SECONDS));
            waitUntil(() -> dialog.okButton.isEnabled(), "the install goes on to its end");
            assertTrue(dialog.infoTextArea.getText().contains("Acrobat\u00ae or Reader\u00aes found: 0"));
        } finally {
            // This runs even on failure, so the process cannot keep tearDown's child-count wait
            // from ever ending.
            running.destroyForcibly();
        }
    }

    @Test
    public void checkFileFollowsTheFlagPrecedenceAndEachEntryIsLoggedWithItsTime() throws Exception {
        // The flags accumulate, so each answer shows that the newest flag outranks all those
        // before it: no flag gives 4, complete 3, foacclose 2, foacrorunning 1, the error flag 0,
        // and the error flag holding "error 5" gives 55.
        Installer installer = new Installer(new GUIUpdater(dialog));
        installer.initLogFile();
        assertEquals(4, installer.checkFile());
        COMPLETE_FLAG.createNewFile();
        assertEquals(3, installer.checkFile());
        new File("/tmp/foacclose.txt").createNewFile();
        assertEquals(2, installer.checkFile());
        new File("/tmp/foacrorunning.txt").createNewFile();
        assertEquals(1, installer.checkFile());
        ERROR_FLAG.createNewFile();
        assertEquals(0, installer.checkFile());
        Files.writeString(ERROR_FLAG.toPath(), "error 5");
        assertEquals(55, installer.checkFile());
        installer.closeLogFile();

        List<String> lines = Files.readAllLines(LOG.toPath());
        // One start line plus one line for each of the six checkFile calls.
        assertEquals(7, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith(" Log for FileOpen Plug-in Installer started. "));
        String time = "\\d\\d:\\d\\d:\\d\\d \\S+   ";
        assertTrue(lines.get(0), lines.get(0).matches(time + ".*"));
        assertTrue(lines.get(1), lines.get(1).matches(time + "Checking file: no file"));
        assertTrue(lines.get(4), lines.get(4).matches(time + "Checking file: Acro running file"));
        assertTrue(lines.get(6), lines.get(6).matches(time + "Checking file: Error file"));

        // A log name this run cannot take over, as another account's log, leaves the log off and
        // the checks still answer.
        Files.delete(LOG.toPath());
        // A directory at the log's path with a file inside cannot be opened or replaced as a log
        // file.
        new File(LOG, "kept").mkdirs();
        try {
            Installer unlogged = new Installer(new GUIUpdater(dialog));
            unlogged.initLogFile();
            assertEquals(4, unlogged.checkFile());
            unlogged.closeLogFile();
        } finally {
            // Removing the directory lets later runs write the log again.
            deleteTree(LOG.toPath());
        }
    }

    /**
     * Makes an application folder under APPS, with the given plug-ins folder inside it.
     *
     * @return the plug-ins folder, or the application folder when there is none
     */
    private static File app(String path, String plugins) {
        File app = new File(APPS, path);
        File folder = plugins == null ? app : new File(app, plugins);
        folder.mkdirs();
        return folder;
    }

    /**
     * Asserts that the named stand-in bundle was copied into the plug-ins folder, and only it.
     */
    private static void assertBundle(File plugins, String bundle) {
        // Comparing whole lists requires exactly one entry, so leftovers such as FileOpen_old fail
        // the check; list() gives null for a missing folder, which makes List.of throw.
        assertEquals(List.of(bundle), List.of(plugins.list()));
        assertTrue(new File(plugins, bundle + "/README.txt").isFile());
    }

    /**
     * Clicks a button as the mouse does, through its mouse listeners.
     */
    private static void click(JButton button) throws Exception {
        // A lone MOUSE_CLICKED at (5,5) with button 1 does not press the button model, so only
        // listeners that handle mouse clicks react and no action event fires.
        EventQueue.invokeAndWait(() -> button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
    }

    /**
     * Returns the Yes button of the showing "Active" question, or null.
     */
    private static JButton yesButton() {
        // getWindows also returns option-pane dialogs, so a question raised by the installer is
        // found by its title ending in "Active".
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JDialog
                    && ((JDialog) window).getTitle().endsWith("Active")) {
                return findButton(window, "Yes");
            }
        }
        return null;
    }

    /**
     * Finds a button by its text below a container.
     */
    private static JButton findButton(Container container, String text) {
        // Depth-first search; the first matching button in component order wins.
        for (Component component : container.getComponents()) {
            if (component instanceof JButton && text.equals(((JButton) component).getText())) {
                return (JButton) component;
            }
            if (component instanceof Container) {
                JButton found = findButton((Container) component, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits up to 30 seconds for a condition.
     */
    private static void waitUntil(BooleanSupplier condition, String what) throws InterruptedException {
        // The deadline is checked only while the condition is false, and the condition runs on the
        // test thread, not the event thread.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * Reads a file, or gives "" when it cannot be read.
     */
    private static String read(File file) {
        try {
            // A missing log reads as "", so a waiting condition keeps polling instead of failing
            // with an exception.
            return Files.readString(file.toPath());
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Deletes a folder and everything in it, if it exists.
     */
    private static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order puts every path before its parent, so each folder is already empty
                // when its turn comes; File.delete's result is ignored.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
