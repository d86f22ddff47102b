/*
 * A Swing window for moving one issue's revisions from a branch: the user types an issue number,
 * and query pads it and, on a background thread, asks the PatchHandler for a map from branch name
 * to revisions, which fills the branch combo. Choosing a branch through select shows that branch's
 * revisions and enables Merge. Merge then enables Commit, while Commit and Cleanup disable both,
 * and Cleanup queries again. The revision map kept inside patchHandler is the shared state: select
 * reads it, so it only makes sense after query has filled it. With command-line arguments, main
 * skips the window and hands them to PatchHandler.main.
 */
package com.torravio.fitpatch;

import com.torravio.util.Debug;
import com.torravio.util.SwingUtils;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

import org.apache.commons.lang.StringUtils;
import org.tmatesoft.svn.core.SVNException;

/**
 * Main window; each long PatchHandler call runs on its own thread, and the Merge and Commit
 * buttons mark which step is allowed next.
 */
public class Main extends javax.swing.JFrame {

    /**
     * Built after initComponents, so the console and the rest of the form already exist when the
     * dialog may be shown at startup.
     */
    private final PreferencesDialog prefsDialog;
    /**
     * Holds the revision map from the last query; query, select, merge, commit and cleanup all
     * work on this one instance.
     */
    private final PatchHandler patchHandler = new PatchHandler();

    /** Creates new form Main */
    public Main() {
        initComponents();
        try {
            // A failed Mantis connection is only logged, so the window still opens, and the sync
            // button stays disabled.
            patchHandler.connect();
            mantisSync.setEnabled(true);
        } catch (MantisQueries.ConnectionException ex) {
            Debug.error(ex);
        }
        
        // The console pane is handed to SwingUtils.setupOutput with white and red, after
        // initComponents has created it.
        SwingUtils.setupOutput(console, Color.WHITE, Color.RED);
        
        prefsDialog = new PreferencesDialog(this, true);
        
        // With no control sources configured yet, the preferences dialog opens before the main
        // window is first shown.
        if (StringUtils.isBlank(patchHandler.getControlSources())) {
            prefsDialog.setVisible(true);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initComponents() {

        // Merge and Commit start disabled, and Sync starts disabled until the constructor
        // connects, so no step can run before an issue has been queried.
        mainToolbar = new javax.swing.JToolBar();
        patchLabel = new javax.swing.JLabel();
        patchNumber = new javax.swing.JTextField();
        mantisSync = new javax.swing.JButton();
        merge = new javax.swing.JButton();
        commit = new javax.swing.JButton();
        cleanup = new javax.swing.JButton();
        separador = new javax.swing.JToolBar.Separator();
        preferencesButton = new javax.swing.JButton();
        progreso = new javax.swing.JProgressBar();
        consoleScrollPane = new javax.swing.JScrollPane();
        console = new javax.swing.JTextPane();
        revisionsLabel = new javax.swing.JLabel();
        revisions = new javax.swing.JTextField();
        branchesLabel = new javax.swing.JLabel();
        branches = new javax.swing.JComboBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("FitPatch");

        mainToolbar.setRollover(true);

        patchLabel.setText("No. Parche:");
        mainToolbar.add(patchLabel);

        patchNumber.setMaximumSize(new java.awt.Dimension(100, 25));
        patchNumber.setMinimumSize(new java.awt.Dimension(100, 25));
        patchNumber.setPreferredSize(new java.awt.Dimension(100, 25));
        // Pressing Enter in the issue field does the same as the Sync button.
        patchNumber.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                patchNumberActionPerformed(evt);
            }
        });
        mainToolbar.add(patchNumber);

        mantisSync.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/freedesktop/tango/16x16/actions/view-refresh.png"))); // NOI18N
        mantisSync.setText("Sinc. Mantis");
        mantisSync.setEnabled(false);
        mantisSync.setFocusable(false);
        mantisSync.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        mantisSync.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        mantisSync.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mantisSyncActionPerformed(evt);
            }
        });
        mainToolbar.add(mantisSync);

        merge.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/freedesktop/tango/16x16/actions/edit-copy.png"))); // NOI18N
        merge.setText("Merge");
        merge.setEnabled(false);
        merge.setFocusable(false);
        merge.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        merge.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        merge.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mergeActionPerformed(evt);
            }
        });
        mainToolbar.add(merge);

        commit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/freedesktop/tango/16x16/actions/document-save.png"))); // NOI18N
        commit.setText("Commit");
        commit.setEnabled(false);
        commit.setFocusable(false);
        commit.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        commit.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        commit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                commitActionPerformed(evt);
            }
        });
        mainToolbar.add(commit);

        cleanup.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/freedesktop/tango/16x16/actions/edit-clear.png"))); // NOI18N
        cleanup.setText("Cleanup");
        cleanup.setFocusable(false);
        cleanup.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        cleanup.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        cleanup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cleanupActionPerformed(evt);
            }
        });
        mainToolbar.add(cleanup);
        mainToolbar.add(separador);

        preferencesButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/torravio/fitpatch/iconos/preferencias.png"))); // NOI18N
        preferencesButton.setText("Preferencias");
        preferencesButton.setFocusable(false);
        preferencesButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        preferencesButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        preferencesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                preferencesButtonActionPerformed(evt);
            }
        });
        mainToolbar.add(preferencesButton);

        // The console is read-only with a black background; text only reaches it through code,
        // such as the status line that query writes.
        console.setBackground(java.awt.Color.black);
        console.setEditable(false);
        consoleScrollPane.setViewportView(console);

        revisionsLabel.setText("Revisiones:");

        // Read-only: select fills it with the revisions of the chosen branch.
        revisions.setEditable(false);

        branchesLabel.setText("Branch:");

        // Starts empty; query replaces the whole model each time it finds revisions.
        branches.setModel(new javax.swing.DefaultComboBoxModel());
        branches.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                branchesActionPerformed(evt);
            }
        });

        // The toolbar is on top, then the branch row and the revisions row, then the console,
        // which takes the extra height, and the progress bar at the bottom.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainToolbar, GroupLayout.DEFAULT_SIZE, 635, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(progreso, GroupLayout.DEFAULT_SIZE, 611, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(revisionsLabel)
                    .addComponent(branchesLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(branches, 0, 528, Short.MAX_VALUE)
                    .addComponent(revisions, GroupLayout.DEFAULT_SIZE, 528, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(consoleScrollPane, GroupLayout.DEFAULT_SIZE, 611, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(mainToolbar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(branchesLabel)
                    .addComponent(branches, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(revisionsLabel)
                    .addComponent(revisions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(consoleScrollPane, GroupLayout.DEFAULT_SIZE, 219, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(progreso, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        pack();
    }

    private void preferencesButtonActionPerformed(java.awt.event.ActionEvent evt) {
        prefsDialog.setVisible(true);
    }

    private void patchNumberActionPerformed(java.awt.event.ActionEvent evt) {
        // Passes a null event, which the sync handler never reads.
        mantisSyncActionPerformed(null);
    }

    private void mantisSyncActionPerformed(java.awt.event.ActionEvent evt) {
        query();
    }

    private void branchesActionPerformed(java.awt.event.ActionEvent evt) {
        // Runs when the user picks an entry in the combo; the blank first entry that query adds
        // for several branches is passed through like any other.
        select((String) branches.getSelectedItem());
    }

    private void mergeActionPerformed(java.awt.event.ActionEvent evt) {
        // The merge runs off the event thread so the window keeps repainting; the progress bar
        // spins until it returns.
        new Thread() {

            public void run() {
                progreso.setIndeterminate(true);
                mainToolbar.setEnabled(false);
                try {
                    // Uses the issue field as query left it, already padded to seven digits.
                    patchHandler.merge(patchNumber.getText());
                } catch (SVNException ex) {
                    Debug.error(ex);
                } catch (Throwable t) {
                    Debug.error(t.getMessage());
                }
                // Commit is enabled and Merge disabled whether the merge succeeded or failed,
                // since both error cases are only logged.
                commit.setEnabled(true);
                merge.setEnabled(false);
                mainToolbar.setEnabled(true);
                progreso.setIndeterminate(false);
            }
        }.start();
    }

    private void commitActionPerformed(java.awt.event.ActionEvent evt) {
        // Like merge, runs on its own thread with the progress bar spinning.
        new Thread() {

            public void run() {
                progreso.setIndeterminate(true);
                mainToolbar.setEnabled(false);
                try {
                    patchHandler.commit();
                } catch (SVNException ex) {
                    Debug.error(ex);
                } catch (Throwable t) {
                    Debug.error(t.getMessage());
                }
                // After a commit, both steps are disabled; a new query and branch selection are
                // needed before merging again.
                commit.setEnabled(false);
                merge.setEnabled(false);
                mainToolbar.setEnabled(true);
                progreso.setIndeterminate(false);
            }
        }.start();
    }

    private void cleanupActionPerformed(java.awt.event.ActionEvent evt) {
        // Runs the cleanup on its own thread, then resets the buttons as commit does.
        new Thread() {

            public void run() {
                progreso.setIndeterminate(true);
                mainToolbar.setEnabled(false);
                try {
                    patchHandler.cleanup();
                } catch (SVNException ex) {
                    Debug.error(ex);
                } catch (Throwable t) {
                    Debug.error(t.getMessage());
                }
                commit.setEnabled(false);
                merge.setEnabled(false);
                mainToolbar.setEnabled(true);
                progreso.setIndeterminate(false);
                // Queries the same issue again, so the branch list and revisions reflect the state
                // after cleanup.
                query();
            }
        }.start();
    }

    private void query() {
        // leftPad only adds zeros up to seven characters and never cuts: "123" becomes "0000123",
        // while an eight-digit number is left as is.
        final String incidencia = StringUtils.leftPad(patchNumber.getText(), 7, '0');
        // Writing the padded value back means a later merge reads the same number that was
        // queried.
        patchNumber.setText(incidencia);
        console.setText("Sincronizando incidencia #" + incidencia);
        this.setTitle(String.format("Incidencia #%s", incidencia));
        // The lookup runs on a new thread; each call starts another, and nothing stops two from
        // overlapping.
        new Thread() {

            @Override
            public void run() {
                Debug.info("Obteniendo revisiones...");
                merge.setEnabled(false);
                commit.setEnabled(false);
                progreso.setIndeterminate(true);
                patchHandler.query(incidencia);
                // A "trunk" key means the issue already has revisions on trunk, so the branch list
                // is not filled and Merge stays disabled.
                if (patchHandler.getRevisionMap().containsKey("trunk")) {
                    progreso.setIndeterminate(false);
                    JOptionPane.showMessageDialog(Main.this, "Esta incidencia ya se pasó a control!");
                    return;
                }
                if (patchHandler.getRevisionMap().isEmpty()) {
                    progreso.setIndeterminate(false);
                    JOptionPane.showMessageDialog(Main.this, "Esta incidencia no tiene cambios para pasar a control!");
                    return;
                }
                // With several branches, a blank first entry keeps any branch from being
                // preselected, so the user has to choose one.
                List<String> branchesList = new LinkedList<String>();
                if (patchHandler.getRevisionMap().size() > 1) {
                    branchesList.add("");
                }
                branchesList.addAll(patchHandler.getRevisionMap().keySet());
                branches.setModel(new javax.swing.DefaultComboBoxModel(branchesList.toArray()));
                progreso.setIndeterminate(false);
                Debug.info("Listo.");
                // With exactly one branch, for example {branches/x: [10, 12]}, it is selected at
                // once and the revisions field shows "10,12".
                if (branchesList.size() == 1) {
                    select(branchesList.get(0));
                }
            }
        }.start();
    }

    /**
     * Shows the branch's revisions joined by commas, e.g. 101 and 105 give "101,105", and enables
     * Merge for that branch.
     */
    private void select(String branch) {
        revisions.setText(StringUtils.join(patchHandler.getRevisionMap().get(branch), ","));
        merge.setEnabled(true);
    }

    public static void main(String args[]) throws Exception {
        // Any argument starts command-line mode through PatchHandler.main, with no window.
        if (args.length > 0) {
            PatchHandler.main(args);
        } else {
            // Sets the system look and feel before any component exists; the window is then built
            // on the event dispatch thread.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            java.awt.EventQueue.invokeLater(new Runnable() {

                public void run() {
                    new Main().setVisible(true);
                }
            });
        }
    }

    // Variables declaration
    private javax.swing.JLabel branchesLabel;
    private javax.swing.JComboBox branches;
    private javax.swing.JButton cleanup;
    private javax.swing.JButton commit;
    private javax.swing.JTextPane console;
    private javax.swing.JScrollPane consoleScrollPane;
    private javax.swing.JToolBar mainToolbar;
    private javax.swing.JButton mantisSync;
    private javax.swing.JButton merge;
    private javax.swing.JLabel patchLabel;
    private javax.swing.JTextField patchNumber;
    private javax.swing.JButton preferencesButton;
    private javax.swing.JProgressBar progreso;
    private javax.swing.JTextField revisions;
    private javax.swing.JLabel revisionsLabel;
    private javax.swing.JToolBar.Separator separador;
    // End of variables declaration
}
