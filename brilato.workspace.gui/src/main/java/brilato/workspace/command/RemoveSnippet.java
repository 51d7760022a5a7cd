/*
 * E4 handler that removes the injected snippet through the workspace service once canExecute
 * allows it.
 */
package brilato.workspace.command;

import brilato.ase.Snippet;
import brilato.workspace.service.IWorkspaceService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

/**
 * Removes the selected snippet from the workspace; preloaded ones are never removed.
 */
public class RemoveSnippet {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.remove_snippet";

	@Execute
	public Boolean execute(Snippet item, IWorkspaceService workspaceService) {
		return workspaceService.remove(item);
	}

	@CanExecute
	public boolean canExecute(@Optional Snippet item, IWorkspaceService workspaceService) {
		// Null is checked first, so item.getFile() is never called without a selection. A
		// read-only workspace or a preloaded snippet file also disables the command.
		return item != null && workspaceService.writableWorkspace()
				&& !workspaceService.getWorkspace().getPreloadedSnippets().contains(item.getFile());
	}
}
