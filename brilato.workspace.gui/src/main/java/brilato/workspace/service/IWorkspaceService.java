package brilato.workspace.service;

import brilato.ase.Function;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.Snippet;
import brilato.behavior.Attitude;
import brilato.consensusmodel.Configuration;
import brilato.gdmp.GDMP;
import brilato.workspace.Workspace;
import brilato.workspace.WorkspaceItem;

import java.util.List;

/**
 * The workspace of the program: lists its items, read afresh from disk, and writes them, posting
 * WORKSPACE/&lt;KIND&gt;/NEW, UPDATED or DELETED with the item's "file".
 */
public interface IWorkspaceService {

	/** @return the current workspace. */
	Workspace getWorkspace();

	/** @return whether the workspace can be written. */
	boolean writableWorkspace();

	/**
	 * Writes an item in the workspace under its simple name, and sets its file there.
	 *
	 * @param item the item.
	 * @return whether it was written.
	 */
	boolean store(WorkspaceItem item);

	/**
	 * Removes an item from the workspace; preloaded items are never removed.
	 *
	 * @param item the item.
	 * @return whether it was removed.
	 */
	boolean remove(WorkspaceItem item);

	List<GDMP> listWorkspaceGDMPs();

	List<String> listWorkspaceGDMPFiles();

	List<Configuration> listWorkspaceConfigurations(String consensusModel);

	List<String> listWorkspaceConfigurationsFiles();

	List<Attitude> listWorkspaceAttitudes(String behavior);

	List<String> listWorkspaceAttitudesFiles();

	List<Module> listWorkspaceModules();

	List<String> listWorkspaceModuleFiles();

	List<Function> listWorkspaceFunctions();

	List<Function> listWorkspaceFunctions(String module);

	List<String> listWorkspaceFunctionFiles();

	List<ModuleBinding> listWorkspaceModuleBindings();

	List<ModuleBinding> listWorkspaceModuleBindings(String module);

	List<String> listWorkspaceModuleBindingsFiles();

	List<Repository> listWorkspaceRepositories();

	List<String> listWorkspaceRepositoryFiles();

	List<Snippet> listWorkspaceSnippets();

	List<Snippet> listWorkspaceSnippets(String repository);

	List<String> listWorkspaceSnippetFiles();

	/**
	 * Stores a copy of a configuration under a new name, and selects it.
	 *
	 * @return whether it was stored.
	 */
	boolean importConfiguration(Configuration configuration, String name);

	/**
	 * Stores a copy of an attitude under a new name, and selects it.
	 *
	 * @return whether it was stored.
	 */
	boolean importAttitude(Attitude attitude, String name);

	/** @return whether the selected configuration was written to its file. */
	boolean recordSelectedConfigurationChanges();

	/** @return whether the selected attitude was written to its file. */
	boolean recordSelectedAttitudeChanges();

	/** @return whether the selected configuration was read back from its file. */
	boolean restoreSelectedConfiguration();

	/** @return whether the selected attitude was read back from its file. */
	boolean restoreSelectedAttitude();

	/** @return whether the selected configuration differs from its file. */
	boolean selectedConfigurationHasChanges();

	/** @return whether the selected attitude differs from its file. */
	boolean selectedAttitudeHasChanges();

	/** @return whether there is a selected configuration and the workspace can be written. */
	boolean selectedConfigurationCanBeRecorded();

	/** @return whether there is a selected attitude and the workspace can be written. */
	boolean selectedAttitudeCanBeRecorded();
}
