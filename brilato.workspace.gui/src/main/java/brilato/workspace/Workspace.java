package brilato.workspace;

import brilato.behavior.Attitude;
import brilato.consensusmodel.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.FrameworkUtil;

/**
 * A workspace folder: one sub-folder per kind of item, one file per item. Beside its own items,
 * every workspace has the preloaded ones, shipped with the program and never written.
 */
public class Workspace {

	/** The kinds of items; each is also the name of its sub-folder. */
	public static final String GDMP = "gdmp", CONFIGURATION = "configuration", ATTITUDE = "attitude",
			MODULE = "module", FUNCTION = "function", MODULE_BINDING = "module_binding",
			REPOSITORY = "repository", SNIPPET = "snippet";

	/** Folder of the bundle that holds the preloaded items, one sub-folder per kind. */
	private static final String PRELOADED = "preloaded/";

	private static File preloadedFolder;

	private final File folder;

	/**
	 * Creates a workspace.
	 *
	 * @param folder the workspace folder.
	 */
	public Workspace(File folder) {
		this.folder = folder;
	}

	/** @return the folder of the preloaded items, taken out of the bundle on first use. */
	private static synchronized File getPreloadedFolder() {
		if (preloadedFolder == null) {
			try {
				preloadedFolder = new File(FileLocator
						.toFileURL(FrameworkUtil.getBundle(Workspace.class).getEntry(PRELOADED)).getPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return preloadedFolder;
	}

	/**
	 * @param file the file of an item.
	 * @return whether the item is preloaded.
	 */
	public static boolean isPreloaded(String file) {
		return file != null && getPreloadedFolder().equals(new File(file).getParentFile().getParentFile());
	}

	/** @return the workspace folder. */
	public File getFolder() {
		return folder;
	}

	/** @return whether items can be written in the workspace folder. */
	public boolean isWritable() {
		return folder.isDirectory() && folder.canWrite();
	}

	/**
	 * @param kind a kind of item.
	 * @param name the simple name of an item.
	 * @return the file of the item in the workspace folder.
	 */
	public File getFile(String kind, String name) {
		return new File(new File(folder, kind), name + WorkspaceItem.EXTENSION);
	}

	/**
	 * @param kind a kind of item.
	 * @return the files of the items of that kind: the preloaded ones, then the workspace's.
	 */
	public List<String> listFiles(String kind) {
		List<String> files = getPreloaded(kind);
		files.addAll(listFiles(new File(folder, kind)));
		return files;
	}

	/**
	 * @param kind a kind of item.
	 * @return the files of the preloaded items of that kind.
	 */
	public List<String> getPreloaded(String kind) {
		return listFiles(new File(getPreloadedFolder(), kind));
	}

	private static List<String> listFiles(File kindFolder) {
		File[] files = kindFolder.listFiles((dir, name) -> name.endsWith(WorkspaceItem.EXTENSION));
		return files == null ? new ArrayList<>()
				: Arrays.stream(files).map(File::getPath).sorted().collect(Collectors.toList());
	}

	/**
	 * Reads the values of an item.
	 *
	 * @param file the file of the item.
	 * @return its values.
	 */
	public static Properties read(String file) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	/**
	 * Reads an item.
	 *
	 * @param file    the file of the item.
	 * @param factory makes the item from its values.
	 * @return the item, with its file set.
	 */
	public static <T extends WorkspaceItem> T read(String file, Function<Properties, T> factory) {
		T item = factory.apply(read(file));
		item.setFile(file);
		return item;
	}

	/** @return the files of the preloaded problems. */
	public List<String> getPreloadedProblems() {
		return getPreloaded(GDMP);
	}

	/** @return the files of the preloaded configurations. */
	public List<String> getPreloadedConfigurations() {
		return getPreloaded(CONFIGURATION);
	}

	/** @return the files of the preloaded attitudes. */
	public List<String> getPreloadedAttitudes() {
		return getPreloaded(ATTITUDE);
	}

	/** @return the files of the preloaded modules. */
	public List<String> getPreloadedModules() {
		return getPreloaded(MODULE);
	}

	/** @return the files of the preloaded functions. */
	public List<String> getPreloadedFunctions() {
		return getPreloaded(FUNCTION);
	}

	/** @return the files of the preloaded module bindings. */
	public List<String> getPreloadedModuleBindings() {
		return getPreloaded(MODULE_BINDING);
	}

	/** @return the files of the preloaded repositories. */
	public List<String> getPreloadedRepositories() {
		return getPreloaded(REPOSITORY);
	}

	/** @return the files of the preloaded snippets. */
	public List<String> getPreloadedSnippets() {
		return getPreloaded(SNIPPET);
	}

	/**
	 * The readable name of a dotted id: the text after its last dot.
	 *
	 * @param id an id such as "a.b.Walk".
	 * @return the readable name, such as "Walk".
	 */
	public static String getReadableName(String id) {
		return id.substring(id.lastIndexOf('.') + 1);
	}

	/**
	 * The default configuration of a consensus model is its preloaded configuration named after the
	 * model.
	 *
	 * @param consensusModel a consensus model.
	 * @return its default configuration, or <code>null</code> for an unknown model.
	 */
	public Configuration getDefaultConfiguration(String consensusModel) {
		return getPreloadedConfigurations().stream().map(file -> read(file, Configuration::new))
				.filter(c -> c.getConsensusModel().equals(consensusModel))
				.filter(c -> c.getSimpleName().equals(getReadableName(consensusModel))).findFirst().orElse(null);
	}

	/**
	 * The default attitude of a behaviour is its preloaded attitude named after the behaviour.
	 *
	 * @param behavior a behaviour.
	 * @return its default attitude, or <code>null</code> for an unknown behaviour.
	 */
	public Attitude getDefaultAttitude(String behavior) {
		return getPreloadedAttitudes().stream().map(file -> read(file, Attitude::new))
				.filter(a -> a.getBehavior().equals(behavior))
				.filter(a -> a.getSimpleName().equals(getReadableName(behavior))).findFirst().orElse(null);
	}

	/** @return the consensus models the program knows: those of the preloaded configurations. */
	public List<String> getConsensusModels() {
		return new ArrayList<>(getPreloadedConfigurations().stream()
				.map(file -> read(file, Configuration::new).getConsensusModel()).collect(Collectors.toCollection(TreeSet::new)));
	}

	/** @return the behaviours the program knows: those of the preloaded attitudes. */
	public List<String> getBehaviors() {
		return new ArrayList<>(getPreloadedAttitudes().stream()
				.map(file -> read(file, Attitude::new).getBehavior()).collect(Collectors.toCollection(TreeSet::new)));
	}
}
