package com.torravio.fitpatch;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Test helper: the servers the jobs reach, run for real from Debian's packages. Subversion
 * (svnserve) and OpenSSH (sshd) are started here on free ports of 127.0.0.1 with their files
 * under target/it; MariaDB is the one the README starts, with stubs/mantis.sql loaded.
 */
final class Servers {

    static final File DIR = new File("target/it").getAbsoluteFile();
    static final Preferences PREFS = Preferences.userNodeForPackage(PatchHandler.class);
    static final String PASSPHRASE = "frase secreta";
    private static String svnRoot;
    private static boolean writer;

    static {
        // Every test reaches the Mantis stand-in on this machine, never the built-in default.
        PREFS.put("mantis", "127.0.0.1:3306");
    }

    private Servers() {
    }

    static String run(File dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(Arrays.toString(command) + ": " + out);
        }
        return out;
    }

    /** Runs the program as a user does, in its own JVM sharing this test's preferences root. */
    static String[] fitpatch(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).start();
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
        String err = IOUtils.toString(p.getErrorStream(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(p.waitFor()), out, err };
    }

    private static Process start(int port, String... command) throws Exception {
        final Process p = new ProcessBuilder(command).directory(DIR).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("not listening: " + Arrays.toString(command));
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** svn:// URL of a repository with trunk/a.txt and branches/, served by svnserve. */
    static synchronized String svnRoot() throws Exception {
        if (svnRoot == null) {
            FileUtils.deleteDirectory(DIR);
            DIR.mkdirs();
            run(DIR, "svnadmin", "create", "repo");
            FileUtils.write(new File(DIR, "repo/conf/svnserve.conf"),
                    "[general]\nanon-access = write\n", StandardCharsets.UTF_8);
            int port = freePort();
            start(port, "svnserve", "-d", "--foreground", "-r", DIR.getPath(),
                    "--listen-host", "127.0.0.1", "--listen-port", String.valueOf(port));
            svnRoot = "svn://127.0.0.1:" + port + "/repo";
            FileUtils.write(new File(DIR, "a.txt"), "uno\n", StandardCharsets.UTF_8);
            run(DIR, "svnmucc", "-m", "estructura", "mkdir", svnRoot + "/trunk", "mkdir", svnRoot + "/branches",
                    "put", "a.txt", svnRoot + "/trunk/a.txt", "propset", "svn:ignore", "*.log", svnRoot + "/trunk");
        }
        return svnRoot;
    }

    /** Commits text to a path of the repository and returns the new revision. */
    static int put(String path, String text) throws Exception {
        File file = File.createTempFile("put", ".txt", DIR);
        FileUtils.write(file, text, StandardCharsets.UTF_8);
        String out = run(DIR, "svnmucc", "-m", "put " + path, "put",
                file.getPath(), svnRoot() + "/" + path);
        return Integer.parseInt(out.replaceAll("(?s)^r(\\d+) .*", "$1").trim());
    }

    static void branch(String name) throws Exception {
        run(DIR, "svn", "copy", "-q", "-m", "rama", svnRoot() + "/trunk", svnRoot() + "/branches/" + name);
    }

    static File checkout(String url, String name) throws Exception {
        File wc = new File(DIR, name);
        run(DIR, "svn", "checkout", "-q", url, wc.getPath());
        return wc;
    }

    static String log() throws Exception {
        return run(DIR, "svn", "log", "-l", "1", svnRoot());
    }

    /**
     * Starts sshd on a free port with a key file protected by PASSPHRASE for this user, checks
     * out trunk over svn+ssh into wcName, and gives PatchHandler's settings the key to reach it.
     */
    static File sshCheckout(String wcName) throws Exception {
        svnRoot();
        String user = System.getProperty("user.name");
        File key = new File(DIR, "user_key");
        run(DIR, "ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "host_key");
        run(DIR, "ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", key.getPath());
        FileUtils.copyFile(new File(DIR, "user_key.pub"), new File(DIR, "authorized_keys"));
        int port = freePort();
        FileUtils.write(new File(DIR, "sshd_config"), "Port " + port
                + "\nListenAddress 127.0.0.1\nHostKey " + DIR + "/host_key\nAuthorizedKeysFile "
                + DIR + "/authorized_keys\nPidFile " + DIR + "/sshd.pid\nStrictModes no\nUsePAM no\n",
                StandardCharsets.UTF_8);
        start(port, "/usr/sbin/sshd", "-D", "-e", "-f", DIR + "/sshd_config");
        File wc = new File(DIR, wcName);
        ProcessBuilder co = new ProcessBuilder("svn", "checkout", "-q",
                "svn+ssh://" + user + "@127.0.0.1" + DIR + "/repo/trunk", wc.getPath());
        co.environment().put("SVN_SSH", "ssh -i " + key + " -p " + port
                + " -o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null -o BatchMode=yes");
        if (co.inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("svn+ssh checkout failed");
        }
        // Only now the key gets its passphrase, which the program has to use.
        run(DIR, "ssh-keygen", "-q", "-p", "-P", "", "-N", PASSPHRASE, "-f", key.getPath());
        PREFS.put("username", user);
        PREFS.put("privateKey", key.getPath());
        PREFS.put("passphrase", PASSPHRASE);
        PREFS.putInt("port", port);
        return wc;
    }

    /** A write account on the Mantis stand-in, for putting the tests' rows in. */
    private static synchronized Connection mantis() throws Exception {
        if (!writer) {
            run(DIR.getParentFile(), "mariadb", "-e", "CREATE USER IF NOT EXISTS 'fitpatch_test'@'127.0.0.1'"
                    + " IDENTIFIED BY 'test'; GRANT SELECT, INSERT, DELETE ON mantis.* TO 'fitpatch_test'@'127.0.0.1'");
            writer = true;
        }
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/mantis?useSSL=false",
                "fitpatch_test", "test");
    }

    /** Removes what earlier runs linked to the bug. */
    static void unlink(long bug) throws Exception {
        try (Connection c = mantis();
                PreparedStatement st = c.prepareStatement(
                        "delete from mantis_plugin_Source_bug_table where bug_id=?")) {
            st.setLong(1, bug);
            st.executeUpdate();
        }
    }

    /** Links a revision of a branch of the named repository to the bug. */
    static void link(long bug, String repo, String branch, String revision) throws Exception {
        try (Connection c = mantis()) {
            PreparedStatement st = c.prepareStatement(
                    "insert into mantis_plugin_Source_repository_table (name) select ? from dual where not exists"
                            + " (select 1 from mantis_plugin_Source_repository_table where name=?)");
            st.setString(1, repo);
            st.setString(2, repo);
            st.executeUpdate();
            st = c.prepareStatement("insert into mantis_plugin_Source_changeset_table (repo_id, revision, branch)"
                    + " select min(id), ?, ? from mantis_plugin_Source_repository_table where name=?",
                    Statement.RETURN_GENERATED_KEYS);
            st.setString(1, revision);
            st.setString(2, branch);
            st.setString(3, repo);
            st.executeUpdate();
            ResultSet keys = st.getGeneratedKeys();
            keys.next();
            st = c.prepareStatement("insert into mantis_plugin_Source_bug_table (change_id, bug_id) values (?, ?)");
            st.setLong(1, keys.getLong(1));
            st.setLong(2, bug);
            st.executeUpdate();
        }
    }
}
