/*
 * Reads, from a MySQL database named mantis, which repository revisions are linked to a bug and
 * groups them by branch. The constructor loads the JDBC driver and opens one connection, and any
 * driver or SQL failure becomes a ConnectionException. revisionMap can then be called any number
 * of times on that connection, and close releases it.
 */
package com.torravio.fitpatch;

import com.torravio.util.Debug;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MantisQueries {

    /**
     * A checked wrapper, so callers catch a single type whether the driver class was missing or
     * the connection failed.
     */
    public static class ConnectionException extends Exception {

        public ConnectionException(Throwable cause) {
            super(cause);
        }
    }
    /**
     * Opened once in the constructor and shared by every revisionMap call until close.
     */
    private Connection con;

    public MantisQueries(String dbServer, String user, String pass) throws ConnectionException {
        try {
            Debug.info("Abriendo conexion a mantis...");
            Class.forName("com.mysql.jdbc.Driver");
            con = DriverManager.getConnection("jdbc:mysql://" + dbServer + "/mantis", user, pass);
            Debug.info("Conexion abierta con exito.");
        } catch (SQLException e) {
            throw new ConnectionException(e);
        } catch (ClassNotFoundException e) {
            throw new ConnectionException(e);
        }
    }
    
    public void close() throws SQLException {
        con.close();
    }

    /**
     * Maps each branch to the revision numbers linked to the given bug in the repository with the
     * given name.
     */
    public Map<String, Set<Integer>> revisionMap(long pBug, String pRepo) {
        try {
            PreparedStatement pst = con.prepareStatement("select branch," +
                    " revision from mantis_plugin_Source_bug_table b join" +
                    " mantis_plugin_Source_changeset_table c on" +
                    " b.change_id=c.id join mantis_plugin_Source_repository_table r" +
                    " on r.id=c.repo_id where bug_id=? and name=? order by revision");
            ResultSet rst = null;
            Map<String, Set<Integer>> revisiones = new HashMap<String, Set<Integer>>();
            try {
                pst.setLong(1, pBug);
                pst.setString(2, pRepo);
                rst = pst.executeQuery();
                while (rst.next()) {
                    String branch = rst.getString(1);
                    // Any branch other than trunk gets the "branches/" prefix: rows (feature,
                    // 120), (trunk, 90) and (feature, 118) give {"branches/feature": [118, 120],
                    // "trunk": [90]}.
                    if (!branch.equals("trunk")) {
                        branch = "branches/" + branch;
                    }
                    String rev = rst.getString(2);
                    if (!revisiones.containsKey(branch)) {
                        // A TreeSet keeps each branch's revisions in ascending order and drops
                        // repeats.
                        revisiones.put(branch, new TreeSet<Integer>());
                    }
                    // A revision that is not an integer throws NumberFormatException out of the
                    // method, since only SQLException is caught.
                    revisiones.get(branch).add(Integer.parseInt(rev));
                }
            } finally {
                if (rst != null) {
                    rst.close();
                }
                pst.close();
            }
            return revisiones;
        } catch (SQLException e) {
            // A SQL error is logged and an empty map is returned, the same result as a bug with no
            // linked changesets.
            Debug.error(e);
            return new HashMap<String, Set<Integer>>();
        }
    }
}
