/*
 * Runs the program's command line in separate JVMs through Servers.fitpatch and checks the exit
 * codes and output of config set, config list and help. Each run returns its exit status as text
 * at index 0, stdout at 1 and stderr at 2. The runs share one preferences root, so a value set by
 * one command is what a later list shows.
 */
package com.torravio.fitpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The config and help commands, run through Main as a user runs the jar. */
public class CommandLineTest {

    /** Settings changed in this JVM by other tests are written now, not over the commands' own. */
    @BeforeClass
    public static void writeOutOtherSettings() throws Exception {
        // Reading Servers.PREFS also runs Servers' static block, so the mantis address it puts is
        // flushed here too.
        Servers.PREFS.flush();
    }

    @Test
    public void setThenListShowsTheValue() throws Exception {
        assertEquals("0", Servers.fitpatch("config", "set", "mantis", "127.0.0.1:3306")[0]);
        assertEquals("0", Servers.fitpatch("config", "set", "port", "2222")[0]);
        String[] list = Servers.fitpatch("config", "list");
        assertEquals("0", list[0]);
        // The trailing newline keeps a longer value such as port=22220 from matching.
        assertTrue(list[1], list[1].contains("mantis=127.0.0.1:3306\n"));
        assertTrue(list[1], list[1].contains("port=2222\n"));
        // Only the key is checked, because its value depends on what other tests stored.
        assertTrue(list[1], list[1].contains("controlSources="));
    }

    @Test
    public void portMustBeANumber() throws Exception {
        // A known valid value goes in first, so the list can show the rejected "abc" left it
        // untouched.
        Servers.fitpatch("config", "set", "port", "2200");
        assertNotEquals("0", Servers.fitpatch("config", "set", "port", "abc")[0]);
        assertTrue(Servers.fitpatch("config", "list")[1].contains("port=2200\n"));
    }

    @Test
    public void unknownNameExitsOne() throws Exception {
        // An unknown property name exits 1 and names the property on stderr.
        String[] run = Servers.fitpatch("config", "set", "color", "rojo");
        assertEquals("1", run[0]);
        assertTrue(run[2], run[2].contains("Propiedad no encontrada: color"));
        // An unknown config subcommand exits 1 as well.
        assertEquals("1", Servers.fitpatch("config", "borrar")[0]);
    }

    @Test
    public void helpPrintsTheUsage() throws Exception {
        // help also exits 1, printing the usage to stderr.
        String[] run = Servers.fitpatch("help");
        assertEquals("1", run[0]);
        assertTrue(run[2], run[2].startsWith("Uso: fitpatch [comando]"));
    }
}
