/*
 * Window for editing the six settings that PatchHandler reads through its getters: two path fields
 * with choosers, plain text fields and a spinner for the SSH port. The constructor first builds
 * and lays out the components in initComponents(). It then passes the six fields to
 * SwingUtils.load under the PatchHandler class, and okButtonActionPerformed passes the same
 * fields, in the same order, to SwingUtils.save. Each field's component name is identical to one
 * of the keys in PatchHandler.PROPERTIES. Nothing is stored until Guardar is pressed.
 */
package com.torravio.fitpatch;

import com.torravio.util.SwingUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Built on JDialog, so the parent frame and the modal flag given to the constructor decide whether
 * the caller blocks while it is shown.
 */
public class PreferencesDialog extends JDialog {

	/**
	 * Set to directories only, because its result becomes the control folder that PatchHandler
	 * treats as a working copy.
	 */
	private JFileChooser controlFileChooser;
	private JTextField controlSources;
	private JButton controlSourcesBrowse;
	private JLabel controlSourcesLabel;
	private JTextField mantis;
	private JLabel mantisLabel;
	private JButton okButton;
	private JPasswordField passphrase;
	private JLabel passphraseLabel;
	/**
	 * Starts at 22, and the layout fixes its width at 91 pixels.
	 */
	private JSpinner port;
	private JLabel portLabel;
	private JPanel preferencesPanel;
	private JTextField privateKey;
	private JButton privateKeyBrowse;
	/**
	 * Left in Swing's default files-only mode, so a key file is picked, not a folder.
	 */
	private JFileChooser privateKeyFileChooser;
	private JLabel privateKeyLabel;
	private JTextField username;
	private JLabel usernameLabel;

	/**
	 * Creates new form PreferencesDialog
	 */
	public PreferencesDialog(Frame parent, boolean modal) {
		super(parent, modal);
		// Components must exist before load runs, since load is handed the field objects
		// themselves; called earlier, it would receive nulls.
		initComponents();
		// With nothing stored, the port spinner keeps the 22 set in initComponents.
		SwingUtils.load(PatchHandler.class, new JComponent[] { controlSources,
				mantis, username, privateKey, passphrase, port });
	}

	/**
	 * Crea los componentes del formulario y su distribución.
	 */
	private void initComponents() {

		controlFileChooser = new JFileChooser();
		privateKeyFileChooser = new JFileChooser();
		preferencesPanel = new JPanel();
		mantisLabel = new JLabel();
		mantis = new JTextField();
		controlSourcesLabel = new JLabel();
		controlSources = new JTextField();
		controlSourcesBrowse = new JButton();
		usernameLabel = new JLabel();
		username = new JTextField();
		passphraseLabel = new JLabel();
		passphrase = new JPasswordField();
		privateKeyLabel = new JLabel();
		privateKey = new JTextField();
		privateKeyBrowse = new JButton();
		portLabel = new JLabel();
		port = new JSpinner();
		okButton = new JButton();

		// With directories only, the approve button returns a folder, never a single file.
		controlFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		controlFileChooser.setName("controlFileChooser"); // NOI18N

		privateKeyFileChooser.setName("privateKeyFileChooser"); // NOI18N

		// Closing the window disposes it without saving, so the stored values stay as they were.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setName("Form"); // NOI18N
		// The size is fixed and is worked out from the layout by pack() at the end of this method.
		setResizable(false);

		// A 1-pixel empty border carries the title, so the panel is labelled without drawing a
		// frame line.
		preferencesPanel.setBorder(BorderFactory
				.createTitledBorder(BorderFactory
						.createEmptyBorder(1, 1, 1, 1), "Preferencias"));
		preferencesPanel.setName("preferencesPanel"); // NOI18N

		mantisLabel.setText("Base de datos Mantis:"); // NOI18N
		mantisLabel.setName("mantisLabel"); // NOI18N

		// Same text as the default that getMantis() returns, so both show the same target when
		// nothing is stored.
		mantis.setText("192.168.1.13:3306"); // NOI18N
		mantis.setName("mantis"); // NOI18N

		controlSourcesLabel.setText("Fuentes control:"); // NOI18N
		controlSourcesLabel.setName("controlSourcesLabel"); // NOI18N

		controlSources.setName("controlSources"); // NOI18N

		controlSourcesBrowse.setText("Examinar..."); // NOI18N
		controlSourcesBrowse.setName("controlSourcesBrowse"); // NOI18N
		controlSourcesBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				controlSourcesBrowseActionPerformed(evt);
			}
		});

		usernameLabel.setText("Usuario"); // NOI18N
		usernameLabel.setName("usernameLabel"); // NOI18N

		username.setName("username"); // NOI18N

		passphraseLabel.setText("Contraseña de la llave:"); // NOI18N
		passphraseLabel.setName("passphraseLabel"); // NOI18N

		passphrase.setName("passphrase"); // NOI18N

		privateKeyLabel.setText("Llave privada:"); // NOI18N
		privateKeyLabel.setName("privateKeyLabel"); // NOI18N

		privateKey.setName("privateKey"); // NOI18N

		privateKeyBrowse.setText("Examinar..."); // NOI18N
		privateKeyBrowse.setName("privateKeyBrowse"); // NOI18N
		privateKeyBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				privateKeyBrowseActionPerformed(evt);
			}
		});

		portLabel.setText("Puerto:"); // NOI18N
		portLabel.setName("portLabel"); // NOI18N

		port.setName("port"); // NOI18N
		// Same value as getPort()'s default, so the spinner and the handler agree when no port is
		// stored.
		port.setValue(22);

		// GroupLayout needs every component in both the horizontal and the vertical groups, or
		// layout fails with an exception when pack() runs.
		GroupLayout preferencesPanelLayout = new GroupLayout(
				preferencesPanel);
		preferencesPanel.setLayout(preferencesPanelLayout);
		// Horizontally, a label column and a field column, both left-aligned, sit between
		// container gaps. A field paired with a browse button prefers 235 pixels and a single
		// field 325, and both stretch to Short.MAX_VALUE. The port spinner has its minimum and
		// maximum both set to its preferred size, so it keeps its 91 pixels. Order inside this
		// parallel group does not fix rows; the vertical group does.
		preferencesPanelLayout
				.setHorizontalGroup(preferencesPanelLayout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								preferencesPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												preferencesPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																passphraseLabel)
														.addComponent(
																mantisLabel)
														.addComponent(
																controlSourcesLabel)
														.addComponent(
																usernameLabel)
														.addComponent(
																privateKeyLabel)
														.addComponent(portLabel))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												preferencesPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																preferencesPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				controlSources,
																				GroupLayout.DEFAULT_SIZE,
																				235,
																				Short.MAX_VALUE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				controlSourcesBrowse))
														.addComponent(
																mantis,
																GroupLayout.DEFAULT_SIZE,
																325,
																Short.MAX_VALUE)
														.addComponent(
																username,
																GroupLayout.DEFAULT_SIZE,
																325,
																Short.MAX_VALUE)
														.addGroup(
																preferencesPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				privateKey,
																				GroupLayout.DEFAULT_SIZE,
																				235,
																				Short.MAX_VALUE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				privateKeyBrowse))
														.addComponent(
																passphrase,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																325,
																Short.MAX_VALUE)
														.addComponent(
																port,
																GroupLayout.PREFERRED_SIZE,
																91,
																GroupLayout.PREFERRED_SIZE))
										.addContainerGap()));
		// Vertically, six baseline-aligned rows are separated by related gaps, in the order
		// control folder, Mantis, user, private key, passphrase, port. The first row's browse
		// button lines up on the baseline with its field, and so does the private key row's, and
		// every text field keeps its preferred height.
		preferencesPanelLayout
				.setVerticalGroup(preferencesPanelLayout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								preferencesPanelLayout
										.createSequentialGroup()
										.addGroup(
												preferencesPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																controlSourcesLabel)
														.addComponent(
																controlSources,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																controlSourcesBrowse))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												preferencesPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																mantisLabel)
														.addComponent(
																mantis,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												preferencesPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																usernameLabel)
														.addComponent(
																username,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												preferencesPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																privateKeyLabel)
														.addComponent(
																privateKey,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																privateKeyBrowse))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												preferencesPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																passphraseLabel)
														.addComponent(
																passphrase,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												preferencesPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(portLabel)
														.addComponent(
																port,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addContainerGap()));

		// Guardar is the only control that stores anything. Every other path out of the dialog
		// discards the edits.
		okButton.setText("Guardar"); // NOI18N
		okButton.setName("okButton"); // NOI18N
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		// The outer layout places the preferences panel across the full width, with the button
		// right-aligned below it and a container gap after it.
		GroupLayout layout = new GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING)
										.addComponent(
												preferencesPanel,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addGroup(
												GroupLayout.Alignment.TRAILING,
												layout.createSequentialGroup()
														.addComponent(okButton)
														.addContainerGap()))));
		// The gap between panel and button is allowed to grow, but because the dialog cannot be
		// resized it stays at its preferred size after pack().
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap()
						.addComponent(preferencesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(okButton)
						.addContainerGap()));

		// Sizes the window from the preferred sizes of both layouts, so it must come after both
		// have been set.
		pack();
	}

	/**
	 * Stores the same six fields that the constructor loads. The dialog is hidden rather
	 * than disposed. The restart notice follows because PatchHandler builds its SVN and Mantis
	 * connections once, in connect().
	 */
	private void okButtonActionPerformed(ActionEvent evt) {
		SwingUtils.save(PatchHandler.class, new JComponent[] { controlSources,
				mantis, username, privateKey, passphrase, port });
		this.setVisible(false);
		JOptionPane.showMessageDialog(this,
				"Por favor reinicie fitpatch para aplicar los cambios");
	}

	/**
	 * Opens the chooser at the path already typed in the field. On cancel the text is untouched;
	 * on approve it is replaced with the chosen folder's absolute path.
	 */
	private void controlSourcesBrowseActionPerformed(ActionEvent evt) {
		controlFileChooser.setSelectedFile(new File(controlSources.getText()));
		if (controlFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			controlSources.setText(controlFileChooser.getSelectedFile()
					.getAbsolutePath());
		}
	}

	/**
	 * Works like the folder browse but for the key file, so the field always receives an absolute
	 * path when a file is approved.
	 */
	private void privateKeyBrowseActionPerformed(ActionEvent evt) {
		privateKeyFileChooser.setSelectedFile(new File(privateKey.getText()));
		if (privateKeyFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			privateKey.setText(privateKeyFileChooser.getSelectedFile()
					.getAbsolutePath());
		}
	}
}
