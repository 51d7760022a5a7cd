/*
 * E4 handler that removes the injected module through the workspace service once canExecute allows
 * it.
 */
package brilato.workspace.command;

import brilato.ase.Module;
import brilato.workspace.service.IWorkspaceService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

/**
 * Removes the selected module from the workspace; preloaded ones are never removed.
 */
public class RemoveModule {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.remove_module";

	@Execute
	public Boolean execute(Module item, IWorkspaceService workspaceService) {
		return workspaceService.remove(item);
	}

	@CanExecute
	public boolean canExecute(@Optional Module item, IWorkspaceService workspaceService) {
		// The command is disabled when nothing is selected, when the workspace is read-only, or
		// when the module's file is in the preloaded list. The check compares files, not module
		// objects.
		return item != null && workspaceService.writableWorkspace()
				&& !workspaceService.getWorkspace().getPreloadedModules().contains(item.getFile());
	}
}
