/*
 * Keeps one Workspace object for the folder the preference names, and runs every read and write of
 * items through it. Items are saved as Properties files; the kind, found by exact class in KINDS,
 * and the simple name select the file, and each successful store or remove posts a WORKSPACE topic
 * whose data comes from event. Each listing reads every file of a kind again, and the variants
 * taking a module, repository, behavior or consensus model filter that fresh list. The selected
 * configuration and attitude belong to services fetched from the context on each call, and are
 * recorded, restored or compared against their files here.
 */
package brilato.workspace.service;

import brilato.ase.Function;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.Snippet;
import brilato.behavior.Attitude;
import brilato.behavior.service.IBehaviorService;
import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.gdmp.GDMP;
import brilato.workspace.Workspace;
import brilato.workspace.WorkspaceItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;

/**
 * The workspace service over the folder of the preference node {@value #NODE}, key
 * {@value #FOLDER}, where "@user.dir" stands for the user.dir system property. It follows the
 * preference: a new folder is created when it can be, read, and announced with WORKSPACE/CHANGED.
 */
public class WorkspaceService implements IWorkspaceService {

	/** The preference node and key of the workspace folder. */
	public static final String NODE = "brilato.workspace", FOLDER = "folder";

	/** The kind of each item class. */
	private static final Map<Class<?>, String> KINDS = Map.of(GDMP.class, Workspace.GDMP, Configuration.class,
			Workspace.CONFIGURATION, Attitude.class, Workspace.ATTITUDE, Module.class, Workspace.MODULE,
			Function.class, Workspace.FUNCTION, ModuleBinding.class, Workspace.MODULE_BINDING, Repository.class,
			Workspace.REPOSITORY, Snippet.class, Workspace.SNIPPET);

	/**
	 * Carries the topics posted by setFolder, store and remove.
	 */
	@Inject
	private IEventBroker eventBroker;

	/**
	 * Source of the consensus model and behavior services, which are fetched on demand rather than
	 * held in fields.
	 */
	@Inject
	private IEclipseContext context;

	private Logger logger;

	/**
	 * Null until the first setFolder call; each later call replaces it.
	 */
	private Workspace workspace;

	/** Takes the logger first: the injector runs the constructor before any injected method, such as setFolder. */
	@Inject
	public WorkspaceService(ILoggerProvider loggerProvider) {
		logger = loggerProvider.getClassLogger(getClass());
	}

	/**
	 * Opens the workspace folder; injected again whenever the preference changes.
	 *
	 * @param folder the folder, as the preference holds it.
	 */
	@Inject
	public void setFolder(@Optional @Preference(nodePath = NODE, value = FOLDER) String folder) {
		// Every occurrence of the placeholder is replaced, so with user.dir set to /opt/app the
		// value @user.dir/ws becomes /opt/app/ws.
		File file = new File(folder.replace("@user.dir", System.getProperty("user.dir")));
		// Creates the folder and any missing parents; an existing folder is left as it is.
		file.mkdirs();
		// Read before the field is replaced: only a switch away from an already open workspace is
		// announced, so the first injection posts nothing.
		boolean changed = workspace != null;
		workspace = new Workspace(file);
		logger.info("Workspace folder: {0}", file);
		if (changed) {
			eventBroker.post("WORKSPACE/CHANGED", event(file.getPath()));
		}
	}

	/**
	 * The data of an event: a map holding "file", under the key that {@code @UIEventTopic} reads.
	 *
	 * @param file the file the event is about, or <code>null</code>.
	 * @return the data to post.
	 */
	public static Map<String, Object> event(String file) {
		return Collections.singletonMap(IEventBroker.DATA, Collections.singletonMap("file", file));
	}

	@Override
	public Workspace getWorkspace() {
		return workspace;
	}

	@Override
	public boolean writableWorkspace() {
		return workspace.isWritable();
	}

	@Override
	public boolean store(WorkspaceItem item) {
		// Looked up by the item's exact runtime class, and the kind feeds both the file lookup and
		// the event topic.
		String kind = KINDS.get(item.getClass());
		File file = workspace.getFile(kind, item.getSimpleName());
		// Taken before writing, because after a successful write the file exists either way; it
		// chooses between the UPDATED and NEW topics.
		boolean exists = file.exists();
		// A read-only workspace is refused before anything is written, and on either failure the
		// item's file is not touched.
		if (!writableWorkspace() || !write(item.getProperties(), file)) {
			return false;
		}
		// Set only after a successful write, so the item then points at the path the workspace
		// derived from its simple name.
		item.setFile(file.getPath());
		// For a kind "x" whose file already existed, the topic is WORKSPACE/X/UPDATED; for a new
		// file it is WORKSPACE/X/NEW.
		eventBroker.post("WORKSPACE/" + kind.toUpperCase() + (exists ? "/UPDATED" : "/NEW"), event(item.getFile()));
		return true;
	}

	private boolean write(Properties properties, File file) {
		// Missing parent folders are made first, so that opening the stream does not fail for a
		// folder not yet created.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// A null comment adds no comment line of its own; Properties.store still writes its
			// date line.
			properties.store(out, null);
			return true;
		} catch (IOException e) {
			// The exception is logged with the path as its message and reported to the caller as
			// false rather than thrown.
			logger.error(e, file.getPath());
			return false;
		}
	}

	@Override
	public boolean remove(WorkspaceItem item) {
		String kind = KINDS.get(item.getClass());
		// The checks run in order, so the delete is tried only on a writable workspace and for an
		// item that is not preloaded; a delete that fails, such as for a missing file, returns
		// false and posts nothing.
		if (!writableWorkspace() || Workspace.isPreloaded(item.getFile()) || !new File(item.getFile()).delete()) {
			return false;
		}
		eventBroker.post("WORKSPACE/" + kind.toUpperCase() + "/DELETED", event(item.getFile()));
		return true;
	}

	private <T extends WorkspaceItem> List<T> list(String kind, java.util.function.Function<Properties, T> factory) {
		// Each listed file of the kind is read from disk through the factory, so every call
		// returns new objects and nothing is cached.
		return workspace.listFiles(kind).stream().map(file -> Workspace.read(file, factory)).collect(Collectors.toList());
	}

	@Override
	public List<GDMP> listWorkspaceGDMPs() {
		return list(Workspace.GDMP, GDMP::new);
	}

	@Override
	public List<String> listWorkspaceGDMPFiles() {
		return workspace.listFiles(Workspace.GDMP);
	}

	@Override
	public List<Configuration> listWorkspaceConfigurations(String consensusModel) {
		// The filter calls equals on the item's own value, so a null argument matches no
		// configuration.
		return list(Workspace.CONFIGURATION, Configuration::new).stream()
				.filter(c -> c.getConsensusModel().equals(consensusModel)).collect(Collectors.toList());
	}

	@Override
	public List<String> listWorkspaceConfigurationsFiles() {
		return workspace.listFiles(Workspace.CONFIGURATION);
	}

	@Override
	public List<Attitude> listWorkspaceAttitudes(String behavior) {
		return list(Workspace.ATTITUDE, Attitude::new).stream().filter(a -> a.getBehavior().equals(behavior))
				.collect(Collectors.toList());
	}

	@Override
	public List<String> listWorkspaceAttitudesFiles() {
		return workspace.listFiles(Workspace.ATTITUDE);
	}

	@Override
	public List<Module> listWorkspaceModules() {
		return list(Workspace.MODULE, Module::new);
	}

	@Override
	public List<String> listWorkspaceModuleFiles() {
		return workspace.listFiles(Workspace.MODULE);
	}

	@Override
	public List<Function> listWorkspaceFunctions() {
		return list(Workspace.FUNCTION, Function::new);
	}

	@Override
	public List<Function> listWorkspaceFunctions(String module) {
		// Builds on the full listing: every function file is read, then those of the given module
		// are kept.
		return listWorkspaceFunctions().stream().filter(f -> f.getModule().equals(module)).collect(Collectors.toList());
	}

	@Override
	public List<String> listWorkspaceFunctionFiles() {
		return workspace.listFiles(Workspace.FUNCTION);
	}

	@Override
	public List<ModuleBinding> listWorkspaceModuleBindings() {
		return list(Workspace.MODULE_BINDING, ModuleBinding::new);
	}

	@Override
	public List<ModuleBinding> listWorkspaceModuleBindings(String module) {
		return listWorkspaceModuleBindings().stream().filter(b -> b.getModule().equals(module))
				.collect(Collectors.toList());
	}

	@Override
	public List<String> listWorkspaceModuleBindingsFiles() {
		return workspace.listFiles(Workspace.MODULE_BINDING);
	}

	@Override
	public List<Repository> listWorkspaceRepositories() {
		return list(Workspace.REPOSITORY, Repository::new);
	}

	@Override
	public List<String> listWorkspaceRepositoryFiles() {
		return workspace.listFiles(Workspace.REPOSITORY);
	}

	@Override
	public List<Snippet> listWorkspaceSnippets() {
		return list(Workspace.SNIPPET, Snippet::new);
	}

	@Override
	public List<Snippet> listWorkspaceSnippets(String repository) {
		return listWorkspaceSnippets().stream().filter(s -> s.getRepository().equals(repository))
				.collect(Collectors.toList());
	}

	@Override
	public List<String> listWorkspaceSnippetFiles() {
		return workspace.listFiles(Workspace.SNIPPET);
	}

	/**
	 * Fetched from the context on each call, so it resolves whatever service the context holds at
	 * that moment.
	 */
	private IConsensusModelService consensusModelService() {
		return context.get(IConsensusModelService.class);
	}

	private IBehaviorService behaviorService() {
		return context.get(IBehaviorService.class);
	}

	private static Properties copy(WorkspaceItem item) {
		Properties properties = new Properties();
		// A fresh Properties receives every entry, so the imported copy and its source no longer
		// share one Properties object.
		properties.putAll(item.getProperties());
		return properties;
	}

	@Override
	public boolean importConfiguration(Configuration configuration, String name) {
		Configuration copy = new Configuration(copy(configuration));
		// The given name is set as the file first; store then sets the file to the path it wrote,
		// and only a stored copy becomes the selected configuration.
		copy.setFile(name);
		if (!store(copy)) {
			return false;
		}
		consensusModelService().setConfiguration(copy);
		return true;
	}

	@Override
	public boolean importAttitude(Attitude attitude, String name) {
		Attitude copy = new Attitude(copy(attitude));
		copy.setFile(name);
		if (!store(copy)) {
			return false;
		}
		behaviorService().setAttitude(copy);
		return true;
	}

	/** Writes an item back to its own file, unless it is preloaded. */
	private boolean record(WorkspaceItem item) {
		// A missing selection and a preloaded file both give false before store is reached, so
		// neither writes anything.
		return item != null && !Workspace.isPreloaded(item.getFile()) && store(item);
	}

	@Override
	public boolean recordSelectedConfigurationChanges() {
		return record(consensusModelService().getConfiguration());
	}

	@Override
	public boolean recordSelectedAttitudeChanges() {
		return record(behaviorService().getAttitude());
	}

	@Override
	public boolean restoreSelectedConfiguration() {
		Configuration configuration = consensusModelService().getConfiguration();
		if (configuration == null) {
			return false;
		}
		// The selection is replaced by a new object read from its file; the method returns true
		// whenever there was a selection.
		consensusModelService().setConfiguration(Workspace.read(configuration.getFile(), Configuration::new));
		return true;
	}

	@Override
	public boolean restoreSelectedAttitude() {
		Attitude attitude = behaviorService().getAttitude();
		if (attitude == null) {
			return false;
		}
		behaviorService().setAttitude(Workspace.read(attitude.getFile(), Attitude::new));
		return true;
	}

	private static boolean hasChanges(WorkspaceItem item) {
		// Properties equality compares all keys and values, so any edited, added or removed entry
		// counts as a change; no selection counts as no change.
		return item != null && !item.getProperties().equals(Workspace.read(item.getFile()));
	}

	@Override
	public boolean selectedConfigurationHasChanges() {
		return hasChanges(consensusModelService().getConfiguration());
	}

	@Override
	public boolean selectedAttitudeHasChanges() {
		return hasChanges(behaviorService().getAttitude());
	}

	@Override
	public boolean selectedConfigurationCanBeRecorded() {
		return writableWorkspace() && consensusModelService().getConfiguration() != null;
	}

	@Override
	public boolean selectedAttitudeCanBeRecorded() {
		return writableWorkspace() && behaviorService().getAttitude() != null;
	}
}
