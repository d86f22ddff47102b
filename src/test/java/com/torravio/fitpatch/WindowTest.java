/*
 * Builds the preferences dialog and the main window on the event dispatch thread and drives them
 * through their buttons and fields, found by type, name, text or editability. Work started by a
 * click ends later, so each step polls its visible result with waitFor before checking it. The
 * window shows the program's output in its console pane, so the streams captured when the test
 * object is made are put back after each test.
 */
package com.torravio.fitpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torravio.util.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/** The window and the preferences dialog, driven under Xvfb as a user drives them. */
public class WindowTest {

    /**
     * JUnit makes a new instance for each test, so these hold the streams in place before that
     * test opened any window.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;

    @After
    public void restoreOutput() {
        System.setOut(out);
        System.setErr(err);
    }

    /**
     * task.get returns the call's result or rethrows its exception wrapped, so failures on the
     * event thread reach the test.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /**
     * Polls every 100 ms up to 600 times, about a minute, then asserts, so a condition never met
     * fails the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth first: a matching component is returned before its children are searched; null when
     * nothing matches.
     */
    private static <T extends Component> T find(Container in, Class<T> type, Predicate<T> which) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && which.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T inside = find((Container) c, type, which);
                if (inside != null) {
                    return inside;
                }
            }
        }
        return null;
    }

    private static <T extends Component> T named(Container in, Class<T> type, String name) {
        return find(in, type, c -> name.equals(c.getName()));
    }

    private static JButton button(Container in, String text) {
        return find(in, JButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Foreground of the first character of the first occurrence of text; the text must be present.
     */
    private static Color colorAt(StyledDocument doc, String text) throws Exception {
        int at = text(doc).indexOf(text);
        assertTrue(text, at >= 0);
        return StyleConstants.getForeground(doc.getCharacterElement(at).getAttributes());
    }

    /**
     * A showing window that holds a JOptionPane, that is a message dialog; null when none is open.
     */
    private static Window notice() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && find(w, JOptionPane.class, p -> true) != null) {
                return w;
            }
        }
        return null;
    }

    @Test
    public void preferencesAreSavedWherePatchHandlerReadsThem() throws Exception {
        PreferencesDialog dialog = onEdt(() -> new PreferencesDialog(null, false));
        SwingUtilities.invokeAndWait(() -> {
            named(dialog, JTextField.class, "username").setText("ana");
            named(dialog, JSpinner.class, "port").setValue(2022);
        });
        // invokeLater leaves this thread free to wait for the message the save shows and to close
        // it.
        SwingUtilities.invokeLater(() -> button(dialog, "Guardar").doClick());
        waitFor(() -> notice() != null);
        // The separate JVM reads the stored preferences, so the values must already be written out
        // when the message appears.
        String list = Servers.fitpatch("config", "list")[1];
        assertTrue(list, list.contains("username=ana\n") && list.contains("port=2022\n"));
        SwingUtilities.invokeAndWait(notice()::dispose);

        // A new dialog reloads both fields from the stored preferences.
        PreferencesDialog again = onEdt(() -> new PreferencesDialog(null, false));
        assertEquals("ana", named(again, JTextField.class, "username").getText());
        assertEquals(2022, named(again, JSpinner.class, "port").getValue());
    }

    @Test
    public void windowSyncsMergesCommitsAndCleansUp() throws Exception {
        File wc = Servers.checkout(Servers.svnRoot() + "/trunk", "window-wc");
        Servers.branch("w1");
        Servers.branch("w2");
        int first = Servers.put("branches/w1/w.txt", "ventana\n");
        int second = Servers.put("branches/w1/w.txt", "ventana\ndos\n");
        int other = Servers.put("branches/w2/x.txt", "otra rama\n");
        Servers.unlink(4210);
        Servers.link(4210, "torravio", "w1", String.valueOf(second));
        Servers.link(4210, "torravio", "w1", String.valueOf(first));
        // Linking a revision of w2 as well makes the branch list an empty entry plus two branches,
        // three items.
        Servers.link(4210, "torravio", "w2", String.valueOf(other));
        Servers.PREFS.put("controlSources", wc.getPath());
        Main main = onEdt(Main::new);
        // The issue number is the editable field; the revisions field is read-only.
        JTextField number = find(main, JTextField.class, JTextField::isEditable);
        JTextField revisions = find(main, JTextField.class, f -> !f.isEditable());
        JComboBox<?> branches = find(main, JComboBox.class, c -> true);
        JButton merge = button(main, "Merge");
        JButton commit = button(main, "Commit");

        SwingUtilities.invokeAndWait(() -> {
            number.setText("4210");
            button(main, "Sinc. Mantis").doClick();
        });
        waitFor(() -> branches.getItemCount() == 3);
        // Syncing pads the typed number to seven digits.
        assertEquals("0004210", number.getText());
        assertEquals("", branches.getItemAt(0));
        SwingUtilities.invokeAndWait(() -> branches.setSelectedItem("branches/w1"));
        // The revisions show ascending and comma separated, though they were linked newest first.
        assertEquals(first + "," + second, revisions.getText());

        SwingUtilities.invokeAndWait(merge::doClick);
        // Commit becomes enabled only once the merge has finished on its own thread.
        waitFor(commit::isEnabled);
        assertEquals("ventana\ndos\n", FileUtils.readFileToString(new File(wc, "w.txt"), StandardCharsets.UTF_8));
        SwingUtilities.invokeAndWait(commit::doClick);
        // .fitpatch disappears when the commit has finished.
        waitFor(() -> !new File(wc, ".fitpatch").exists());
        assertTrue(Servers.log().contains("Paso a control de la incidencia #0004210"));

        // Goes through System.err into the console, where text is queued with invokeLater, so its
        // arrival is awaited.
        Debug.error("linea de error");
        StyledDocument console = find(main, JTextPane.class, p -> true).getStyledDocument();
        waitFor(() -> text(console).contains("linea de error"));
        // Read on the event thread, where the text is inserted: elsewhere the text can be seen
        // before its styled element is.
        assertEquals(Color.WHITE, onEdt(() -> colorAt(console, "Haciendo commit...")));
        assertEquals(Color.RED, onEdt(() -> colorAt(console, "linea de error")));

        // An unversioned file that Cleanup must delete.
        File junk = new File(wc, "basura.txt");
        FileUtils.write(junk, "x", StandardCharsets.UTF_8);
        SwingUtilities.invokeAndWait(button(main, "Cleanup")::doClick);
        waitFor(() -> !junk.exists());
        SwingUtilities.invokeAndWait(main::dispose);
    }

    /**
     * Whole document text; 0 to getLength is always a valid range, so the exception is not
     * expected.
     */
    private static String text(StyledDocument doc) {
        try {
            return doc.getText(0, doc.getLength());
        } catch (javax.swing.text.BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }
}
