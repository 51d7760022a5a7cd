/*
 * E4 handler that removes the injected repository through the workspace service once canExecute
 * allows it.
 */
package brilato.workspace.command;

import brilato.ase.Repository;
import brilato.workspace.service.IWorkspaceService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

/**
 * Removes the selected repository from the workspace; preloaded ones are never removed.
 */
public class RemoveRepository {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.remove_repository";

	@Execute
	public Boolean execute(Repository item, IWorkspaceService workspaceService) {
		return workspaceService.remove(item);
	}

	@CanExecute
	public boolean canExecute(@Optional Repository item, IWorkspaceService workspaceService) {
		// The command is enabled only for a non-null selection in a writable workspace whose
		// preloaded repositories do not include this repository's file. The && order skips the
		// later checks when item is null.
		return item != null && workspaceService.writableWorkspace()
				&& !workspaceService.getWorkspace().getPreloadedRepositories().contains(item.getFile());
	}
}
