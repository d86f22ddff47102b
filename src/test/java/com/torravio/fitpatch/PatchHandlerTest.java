/*
 * Runs PatchHandler's merge, commit and cleanup against the Subversion repository from Servers,
 * with issue links in the Mantis database. connected stores a working copy as controlSources
 * before the handler is built and connected. merge leaves the padded issue number in .fitpatch
 * inside the working copy, and commit then commits trunk and removes that file. The other tests
 * check what merge refuses, commit without a prior merge, and cleanup of local changes.
 */
package com.torravio.fitpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** merge, commit and cleanup on trunk working copies of a real repository. */
public class PatchHandlerTest {

    /**
     * The setting is put before construction and connect, so the returned handler works on wc.
     */
    private static PatchHandler connected(File wc) throws Exception {
        Servers.PREFS.put("controlSources", wc.getPath());
        PatchHandler patchHandler = new PatchHandler();
        patchHandler.connect();
        return patchHandler;
    }

    private interface Job {
        void run() throws Exception;
    }

    /**
     * Waits for the thread to end; task.get rethrows anything the job threw, wrapped in an
     * ExecutionException, so the failure reaches the test instead of ending only that thread.
     */
    private static void onItsOwnThread(Job job) throws Exception {
        FutureTask<Void> task = new FutureTask<Void>(() -> {
            job.run();
            return null;
        });
        Thread thread = new Thread(task);
        thread.start();
        thread.join();
        task.get();
    }

    @Test
    public void mergeThenCommitOverSsh() throws Exception {
        // Creates the repository and starts svnserve before the branch is copied.
        Servers.svnRoot();
        Servers.branch("ssh");
        int first = Servers.put("branches/ssh/b.txt", "rama\n");
        Servers.put("branches/ssh/c.txt", "sin enlazar\n");
        // b.txt is committed twice and its revisions linked newest first; c.txt is never linked,
        // so it must not reach trunk.
        int second = Servers.put("branches/ssh/b.txt", "rama\ncambio\n");
        Servers.unlink(42);
        Servers.link(42, "torravio", "ssh", String.valueOf(second));
        Servers.link(42, "torravio", "ssh", String.valueOf(first));
        // Checks trunk out over svn+ssh and stores the user, key, passphrase and sshd port for the
        // handler.
        File wc = Servers.sshCheckout("ssh-wc");
        PatchHandler patchHandler = connected(wc);

        // Each on a thread of its own that ends before the next starts, as the window runs them.
        onItsOwnThread(() -> patchHandler.merge("0000042"));
        assertEquals("0000042", FileUtils.readFileToString(new File(wc, ".fitpatch"), StandardCharsets.UTF_8));
        onItsOwnThread(patchHandler::commit);

        // The last log entry is also the assertion message, shown when the commit message is
        // missing.
        assertTrue(Servers.log(), Servers.log().contains("Paso a control de la incidencia #0000042"));
        // Trunk now holds the content of the second revision, not the first.
        assertEquals("rama\ncambio\n", Servers.run(wc, "svn", "cat", Servers.svnRoot() + "/trunk/b.txt"));
        assertFalse(new File(wc, "c.txt").exists());
        assertFalse(new File(wc, ".fitpatch").exists());
    }

    @Test
    public void mergeRefusals() throws Exception {
        File wc = Servers.checkout(Servers.svnRoot() + "/trunk", "refusals-wc");
        Servers.unlink(4230);
        PatchHandler patchHandler = connected(wc);
        // build.log matches the svn:ignore pattern *.log set on trunk, so only the edited a.txt
        // counts as a local change.
        FileUtils.write(new File(wc, "build.log"), "ignorado", StandardCharsets.UTF_8);
        FileUtils.write(new File(wc, "a.txt"), "cambio local\n", StandardCharsets.UTF_8);
        Error changes = assertThrows(Error.class, () -> patchHandler.merge("0004230"));
        assertTrue(changes.getMessage(), changes.getMessage().startsWith("Tiene cambios en su copia local"));

        Servers.run(wc, "svn", "revert", "a.txt");
        // With a.txt reverted, merge goes through even though issue 4230 has no links; a second
        // merge on the same copy is then refused.
        patchHandler.merge("0004230");
        assertThrows(RuntimeException.class, () -> patchHandler.merge("0004230"));

        Servers.branch("refusals");
        // A working copy of a branch is refused, whatever the issue.
        PatchHandler onBranch = connected(Servers.checkout(Servers.svnRoot() + "/branches/refusals", "branch-wc"));
        Error notTrunk = assertThrows(Error.class, () -> onBranch.merge("0004230"));
        assertEquals("Carpeta seleccionada no corresponde con trunk", notTrunk.getMessage());
    }

    @Test
    public void commitWithNoIssueInProgressFails() throws Exception {
        PatchHandler patchHandler = connected(Servers.checkout(Servers.svnRoot() + "/trunk", "no-issue-wc"));
        String before = Servers.log();
        // With no .fitpatch left by a merge, commit fails before any revision is made, so the
        // latest log entry is unchanged.
        assertThrows(NumberFormatException.class, patchHandler::commit);
        assertEquals(before, Servers.log());
    }

    @Test
    public void cleanupRevertsAndDeletesUnversioned() throws Exception {
        File wc = Servers.checkout(Servers.svnRoot() + "/trunk", "cleanup-wc");
        FileUtils.write(new File(wc, "a.txt"), "cambio local\n", StandardCharsets.UTF_8);
        FileUtils.write(new File(wc, "nuevo.txt"), "x", StandardCharsets.UTF_8);
        // An unversioned folder with a file inside must go as a whole.
        FileUtils.write(new File(wc, "carpeta/dentro.txt"), "x", StandardCharsets.UTF_8);

        connected(wc).cleanup();

        // a.txt is back to the text svnRoot first committed.
        assertEquals("uno\n", FileUtils.readFileToString(new File(wc, "a.txt"), StandardCharsets.UTF_8));
        assertFalse(new File(wc, "nuevo.txt").exists());
        assertFalse(new File(wc, "carpeta").exists());
        // svn status with --no-ignore prints nothing only when no modified, unversioned or ignored
        // item is left.
        assertEquals("", Servers.run(wc, "svn", "status", "--no-ignore"));
    }
}
