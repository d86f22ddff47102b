/*
 * Merges into a trunk working copy the Subversion revisions that Mantis lists for one issue, then
 * commits them, all driven from the command line. Settings live in a per-user Preferences node.
 * connect() must run before merge, commit or cleanup, because it builds the SVN client manager and
 * the Mantis query object they use. merge() refuses to start while a .fitpatch marker sits in the
 * control folder, and it writes that marker once the merges are applied. commit() reads the marker
 * back for the message and deletes it only after the commit succeeds.
 */
package com.torravio.fitpatch;

import com.torravio.util.Debug;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import org.apache.commons.beanutils.WrapDynaBean;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitPacket;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNRevisionRange;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public final class PatchHandler {

	/**
	 * Names accepted by config set and printed by config list. Each must match a getter on this
	 * class, because list reads them through a bean wrapper: "port" is read through getPort().
	 */
	public static final List<String> PROPERTIES = Arrays.asList(
			"controlSources", "mantis", "username", "privateKey", "passphrase",
			"port");
	/**
	 * A single node shared by all instances. Every getter reads it on each call, so the next read
	 * picks up a value stored by config set.
	 */
	private static Preferences preferences = Preferences
			.userNodeForPackage(PatchHandler.class);
	private MantisQueries mq;
	private SVNClientManager SVN;
	/**
	 * Maps a branch path, relative to the repository root, to the revision numbers on that branch
	 * that belong to the current issue. It stays null until query() runs.
	 */
	private Map<String, Set<Integer>> revisionMap;
	/**
	 * Check run before merging. Any entry other than normal, ignored or external (modified, added,
	 * unversioned and so on) ends the status walk with an Error naming that file, so merges only
	 * land on an unchanged tree.
	 */
	private final ISVNStatusHandler CLEAN_HANDLER = new ISVNStatusHandler() {
		@Override
		public void handleStatus(SVNStatus status) throws SVNException {
			final SVNStatusType st = status.getCombinedNodeAndContentsStatus();
			if (st != SVNStatusType.STATUS_NORMAL
					&& st != SVNStatusType.STATUS_IGNORED
					&& st != SVNStatusType.STATUS_EXTERNAL) {
				throw new Error("Tiene cambios en su copia local, por favor reviertalos y limpiela antes de continuar: "
						+ status.getFile().toString());
			}
		}
	};
	/**
	 * Check run after merging. Only conflicted, incomplete, name-conflicted or obstructed entries
	 * stop the walk, because the ordinary modifications a merge makes are expected.
	 */
	private final ISVNStatusHandler READY_HANDLER = new ISVNStatusHandler() {
		@Override
		public void handleStatus(SVNStatus status) throws SVNException {
			final SVNStatusType st = status.getCombinedNodeAndContentsStatus();
			if (st == SVNStatusType.STATUS_CONFLICTED
					|| st == SVNStatusType.STATUS_INCOMPLETE
					|| st == SVNStatusType.STATUS_NAME_CONFLICT
					|| st == SVNStatusType.STATUS_OBSTRUCTED) {
				throw new Error("Tiene conflictos en su copia de trabajo, resuelvalos y haga commit: "
						+ status.getFile().toString());
			}
		}
	};

	/**
	 * Left-pads with zeros to seven characters, so 42 becomes "0000042"; a number with seven or
	 * more digits comes back unchanged. merge() receives this padded form, and it appears in the
	 * commit message.
	 */
	public static String pad(Integer patchInt) {
		return StringUtils.leftPad(patchInt.toString(), 7, "0");
	}

	/**
	 * Esta clase esta pensada para usarse como comando de consola
	 * 
	 * @param args
	 *            [comando] [argumentos]
	 * @throws SVNException
	 * @throws MantisQueries.ConnectionException
	 */
	public static void main(String[] args) throws NumberFormatException,
			SVNException, MantisQueries.ConnectionException {
		final PatchHandler patchHandler = new PatchHandler();
		// The usage text is printed, with exit status 1, both when help is asked for and when no
		// command is given.
		if (args.length < 1 || args[0].equals("help")) {
			System.err.println("Uso: fitpatch [comando]");
			System.err.println("");
			System.err.println("Comandos:");
			System.err.println("\thelp: muestra esta ayuda");
			System.err.println("\tconfig list: muestra las propiedades");
			System.err
					.println("\tconfig set [propiedad] [valor]: cambia un valor de propiedad");
			System.err.println("\tmerge [incidencia]: hace merge de la incidencia");
			System.err.println("\tcommit: hace commit de la incidencia actual");
			System.err.println("\tcleanup: limpia la copia de trabajo");
			System.exit(1);
		}

		final String comando = args[0];

		// config is handled before connect(), so settings can be listed or changed without
		// reaching SVN or Mantis.
		if ("config".equals(comando)) {
			patchHandler.config(args);
			System.exit(0);
		}

		// An unrecognised command still connects, then matches none of the branches below and ends
		// without doing anything.
		patchHandler.connect();

		if ("merge".equals(comando)) {
			// The argument is parsed and padded again, so "42" and "0042" both become "0000042". A
			// non-numeric value throws NumberFormatException before merge runs.
			patchHandler.merge(pad(Integer.parseInt(args[1])));
		} else if ("commit".equals(comando)) {
			patchHandler.commit();
		} else if ("cleanup".equals(comando)) {
			patchHandler.cleanup();
		}
	}

	private void config(String[] args) {
		final String action = args[1];

		if ("list".equals(action)) {
			// The wrapper calls each name's getter, so an unset value prints that getter's
			// default.
			final WrapDynaBean bean = new WrapDynaBean(this);
			for (String s : PROPERTIES) {
				System.out.println(s + "=" + bean.get(s));
			}
		} else if ("set".equals(action)) {
			final String key = args[2];
			final String value = args[3];
			if (!PROPERTIES.contains(key)) {
				System.err.println("Propiedad no encontrada: " + key);
				System.exit(1);
			}
			// Only port is stored as an int. A non-numeric value throws here, and nothing is
			// stored.
			if ("port".equals(key)) {
				preferences.putInt(key, Integer.parseInt(value));
			} else {
				preferences.put(key, value);
			}
		} else {
			System.err.println("Comando de configuración incorrecto: "+action);
			System.exit(1);
		}
	}

	/**
	 * Acceso a la carpeta de control
	 * 
	 * @return Obtiene la ruta absoluta de la carpeta de control
	 */
	public final String getControlSources() {
		return preferences.get("controlSources", "");
	}

	/**
	 * Base de datos de Mantis
	 * 
	 * @return Nombre del servidor y puerto de la base de datos de mantis:
	 *         hostname:port
	 */
	public final String getMantis() {
		return preferences.get("mantis", "192.168.1.13:3306");
	}

	/**
	 * Nombre de usuario para acceso SSH al servidor SVN.
	 */
	public final String getUsername() {
		return preferences.get("username", "");
	}

	/**
	 * Ruta absoluta de la llave privada para acceso SSH
	 * 
	 * @return ruta de la llave
	 */
	public final String getPrivateKey() {
		return preferences.get("privateKey", "");
	}

	/**
	 * Frase de la llave
	 * 
	 * @return clave de encriptación de la llave
	 */
	public final String getPassphrase() {
		return preferences.get("passphrase", "");
	}

	/**
	 * Puerto sobre el que se conecta el servidor SSH
	 */
	public final int getPort() {
		return preferences.getInt("port", 22);
	}

	/**
	 * Wraps the map from the latest query(). A later query() replaces the field, so a view taken
	 * earlier keeps showing the old map.
	 */
	public Map<String, Set<Integer>> getRevisionMap() {
		return Collections.unmodifiableMap(revisionMap);
	}

	/**
	 * Abre conexion con mantis y con subversion
	 * 
	 * @throws MantisQueries.ConnectionException
	 */
	public void connect() throws MantisQueries.ConnectionException {
		// SSH key-file login is the only credential handed to the SVN client. The Apache SSHD
		// client speaks to current OpenSSH servers, which the older default one cannot.
		System.setProperty("svnkit.ssh.client", "apache");
		final SVNSSHAuthentication auth = SVNSSHAuthentication.newInstance(
				getUsername(), new File(getPrivateKey()),
				getPassphrase().toCharArray(), getPort(), true, null, false);
		final BasicAuthenticationManager authMgr = new BasicAuthenticationManager(
				new SVNAuthentication[] { auth });

		// Connections are not kept between operations: an svn+ssh session
		// breaks once the thread that opened it ends, and the window runs each
		// operation on a thread of its own.
		SVN = SVNClientManager.newInstance(
				SVNWCUtil.createDefaultOptions(false),
				new DefaultSVNRepositoryPool(authMgr, null, 0, false));
		SVNRepositoryFactoryImpl.setup();

		// The Mantis target is the host:port string from getMantis(). If this throws
		// ConnectionException, the SVN client above has already been created.
		mq = new MantisQueries(getMantis(), "fitpatch", "MANTIS_PASSWORD");
	}

	/**
	 * Hace la consulta en mantis por revisiones
	 * 
	 * @param incidencia
	 *            incidencia de mantis
	 */
	public void query(String incidencia) {
		Debug.info("Usando incidencia #" + incidencia);
		// The issue id is parsed as a long, so a null or non-numeric value throws
		// NumberFormatException here, before any SVN work.
		revisionMap = mq.revisionMap(Long.parseLong(incidencia), "torravio");
	}

	/**
	 * Hace merge de todas las revisiones relacionadas a la incidencia de Mantis
	 *
	 * @param incidencia
	 *            incidencia de Mantis
	 * @throws SVNException
	 */
	public void merge(final String incidencia) throws SVNException {

		// The marker means a merge was applied but not yet committed. Starting another merge would
		// mix two issues in one working copy.
		if (loadIncidencia() != null) {
			throw new RuntimeException(
					"Actualmente se está trabajando en otra incidencia");
		}

		query(incidencia);
		File controlDir = new File(getControlSources());

		Debug.info("Revisando url de copia de trabajo...");
		SVNInfo info = SVN.getWCClient().doInfo(controlDir,
				SVNRevision.WORKING);
		// Only a working copy whose URL path ends in /trunk is accepted, so a branch checkout or a
		// subfolder of trunk is rejected.
		if (!info.getURL().getPath().endsWith("/trunk")) {
			throw new Error("Carpeta seleccionada no corresponde con trunk");
		}
		Debug.info("OK");

		Debug.info("Revisando cambios en copia de trabajo...");
		// reportAll and includeIgnored are both on, so every entry passes through CLEAN_HANDLER,
		// even unchanged and ignored ones. The handler throws at the first entry that is not
		// clean.
		SVN.getStatusClient().doStatus(controlDir,
				SVNRevision.HEAD, SVNDepth.INFINITY, false, true, true, false,
				CLEAN_HANDLER, Collections.EMPTY_LIST);
		Debug.info("OK");

		Debug.info("Actualizando a la última revisión...");
		// Bringing the copy to HEAD first puts the merged changes on top of the newest trunk.
		SVN.getUpdateClient().doUpdate(controlDir, SVNRevision.HEAD,
				SVNDepth.INFINITY, true, true);
		Debug.info("OK");

		for (final String branch : revisionMap.keySet()) {
			Collection<SVNRevisionRange> revisions = CollectionUtils.collect(
					revisionMap.get(branch), new Transformer() {
						@Override
						public Object transform(Object input) {
							// Each revision n becomes the range n-1 to n, which is just that one
							// changeset. For example, 1500 merges only the change made in revision
							// 1500, not the history before it.
							int n = (Integer) input;
							return new SVNRevisionRange(
									SVNRevision.create(n - 1), SVNRevision
											.create(n));
						}
					});
			// The URL is the repository root plus the map key, so keys must be paths relative to
			// the root.
			SVNURL branchURL = SVN.getWCClient()
					.doInfo(controlDir, SVNRevision.WORKING)
					.getRepositoryRootURL().appendPath(branch, true);
			Debug.info(String.format("Haciendo merge de %s...", branch));
			// Ancestry is used, and force, dry run and record-only are all off, so the changes are
			// written into the working copy.
			SVN.getDiffClient().doMerge(branchURL, SVNRevision.HEAD,
					revisions, controlDir, SVNDepth.INFINITY, true, false,
					false, false);
			Debug.info("OK");
		}

		// The marker is saved before the conflict check. If that check throws, the issue stays
		// recorded, and both a later commit and a later merge see it.
		saveIncidencia(incidencia);

		Debug.info("Revisando conflictos...");
		// A second walk, this time with READY_HANDLER, blocks the user until conflicts are
		// resolved.
		SVN.getStatusClient().doStatus(controlDir, SVNRevision.HEAD,
				SVNDepth.INFINITY, false, true, true, false, READY_HANDLER,
				Collections.EMPTY_LIST);
		Debug.info("OK");

	}

	public void commit() throws SVNException {
		// Depends on the marker left by merge(). Without it the value is null, and query() throws
		// before anything is committed.
		final String incidencia = loadIncidencia();

		query(incidencia);
		File controlDir = new File(getControlSources());

		Debug.info("Haciendo commit...");
		// Gathers every change under the control folder at full depth, with keepLocks and force
		// both off.
		SVNCommitPacket cp = SVN.getCommitClient().doCollectCommitItems(
				new File[] { controlDir }, false, false, SVNDepth.INFINITY,
				null);
		SVNCommitInfo info = SVN
				.getCommitClient()
				.doCommit(cp, false,
						String.format("Paso a control de la incidencia #%s",
								incidencia));
		// A commit that returns an error message aborts here. The marker is kept, so the same
		// issue can be committed again.
		if (info.getErrorMessage() != null) {
			throw new Error("Error al hacer commit: "
					+ info.getErrorMessage());
		}
		Debug.info("OK");

		// Removing the marker last means merge() accepts a new issue only after a successful
		// commit.
		deleteIncidencia();
	}

	public void cleanup() throws SVNException {
		Debug.info("Limpiando copia de trabajo...");
		File controlDir = new File(getControlSources());

		SVNWCClient wc = SVN.getWCClient();
		// Lets the revert below restore versioned directories that are missing on disk.
		wc.setRevertMissingDirectories(true);
		// Cleanup runs before the revert, so locks left by an interrupted operation do not stop
		// it.
		wc.doCleanup(controlDir, true);
		wc.doRevert(new File[] { controlDir }, SVNDepth.INFINITY,
				Collections.EMPTY_LIST);

		// includeIgnored is off, so ignored entries never reach CleanStatusHandler and survive.
		// Unversioned entries are deleted, including the .fitpatch marker if it is unversioned.
		SVN.getStatusClient().doStatus(controlDir, SVNRevision.WORKING,
				SVNDepth.INFINITY, false, true, false, false,
				new CleanStatusHandler(), Collections.EMPTY_LIST);
	}

	/**
	 * Overwrites any earlier content with the padded issue number. An I/O failure is rethrown
	 * unchecked.
	 */
	private void saveIncidencia(String incidencia) {
		File file = new File(getControlSources(), ".fitpatch");

		try {
			FileWriter writer = new FileWriter(file);
			IOUtils.write(incidencia, writer);
			writer.close();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns the trimmed issue number, or null when the marker is absent or cannot be read. A
	 * read error therefore looks the same as having no issue in progress.
	 */
	private String loadIncidencia() {
		File file = new File(getControlSources(), ".fitpatch");

		if (!file.exists()) {
			return null;
		}

		try (FileReader reader = new FileReader(file)) {
			return IOUtils.toString(reader).trim();
		} catch (IOException ex) {
			return null;
		}
	}

	private void deleteIncidencia() {
		File file = new File(getControlSources(), ".fitpatch");

		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Borra los archivos no versionados de la copia de trabajo.
	 */
	private static class CleanStatusHandler implements ISVNStatusHandler {

		public CleanStatusHandler() {
			super();
		}

		@Override
		public void handleStatus(SVNStatus status) throws SVNException {
			// deleteQuietly removes directories recursively and ignores failures, so one
			// undeletable entry does not stop the walk.
			if (status.getCombinedNodeAndContentsStatus() == SVNStatusType.STATUS_UNVERSIONED) {
				FileUtils.deleteQuietly(status.getFile());
			}
		}
	}
}
