/*
 * Removes the function in the context through the workspace service. The command is enabled only
 * when a function is present, the workspace is writable and the function's file is not one of the
 * preloaded functions.
 */
package brilato.workspace.command;

import brilato.ase.Function;
import brilato.workspace.service.IWorkspaceService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

/**
 * Removes the selected function from the workspace; preloaded ones are never removed.
 */
public class RemoveFunction {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.remove_function";

	@Execute
	public Boolean execute(Function item, IWorkspaceService workspaceService) {
		return workspaceService.remove(item);
	}

	@CanExecute
	public boolean canExecute(@Optional Function item, IWorkspaceService workspaceService) {
		// The null test comes first so that getFile is never called on a missing item; the
		// preloaded test is an exact match against the path strings the workspace lists.
		return item != null && workspaceService.writableWorkspace()
				&& !workspaceService.getWorkspace().getPreloadedFunctions().contains(item.getFile());
	}
}
