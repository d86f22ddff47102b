package com.torravio.util;

import java.awt.Color;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.JTextComponent;

/**
 * Swing helpers: program output shown in a text pane, and form fields kept in Preferences under
 * their component names.
 */
public final class SwingUtils {

    private SwingUtils() {
    }

    /**
     * From now on System.out is appended to the console in the colour out, and System.err in the
     * colour err. Safe from any thread: the text is added on the event dispatch thread.
     */
    public static void setupOutput(JTextPane console, Color out, Color err) {
        System.setOut(new PrintStream(new ConsoleStream(console, out), true));
        System.setErr(new PrintStream(new ConsoleStream(console, err), true));
    }

    /**
     * Reads each component's setting, named by the component's name, from the Preferences node of
     * the class. A component with nothing stored keeps what it shows.
     */
    public static void load(Class<?> c, JComponent[] components) {
        final Preferences preferences = Preferences.userNodeForPackage(c);
        for (JComponent component : components) {
            final String value = preferences.get(component.getName(), null);
            if (value == null) {
                continue;
            }
            if (component instanceof JSpinner) {
                ((JSpinner) component).setValue(Integer.valueOf(value));
            } else {
                ((JTextComponent) component).setText(value);
            }
        }
    }

    /**
     * Stores each component's value under its name in the Preferences node of the class: text
     * fields as text, spinners as int. They are written out at once, for other processes.
     */
    public static void save(Class<?> c, JComponent[] components) {
        final Preferences preferences = Preferences.userNodeForPackage(c);
        for (JComponent component : components) {
            if (component instanceof JSpinner) {
                preferences.putInt(component.getName(),
                        ((Number) ((JSpinner) component).getValue()).intValue());
            } else {
                preferences.put(component.getName(), ((JTextComponent) component).getText());
            }
        }
        try {
            preferences.flush();
        } catch (BackingStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static class ConsoleStream extends OutputStream {

        private final JTextPane console;
        private final SimpleAttributeSet style = new SimpleAttributeSet();

        ConsoleStream(JTextPane console, Color color) {
            this.console = console;
            StyleConstants.setForeground(style, color);
        }

        @Override
        public void write(int b) {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            final String text = new String(b, off, len);
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    final StyledDocument doc = console.getStyledDocument();
                    try {
                        doc.insertString(doc.getLength(), text, style);
                    } catch (BadLocationException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            });
        }
    }
}
