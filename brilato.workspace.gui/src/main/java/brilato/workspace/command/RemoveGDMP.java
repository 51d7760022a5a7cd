/*
 * Removes the GDMP in the context; the command is enabled only when GDMP.checkCanRemove accepts
 * it, the workspace is writable and its file is not a preloaded problem.
 */
package brilato.workspace.command;

import brilato.gdmp.GDMP;
import brilato.workspace.service.IWorkspaceService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

/**
 * Removes the selected GDMP from the workspace; preloaded ones are never removed.
 */
public class RemoveGDMP {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.remove_gdmp";

	@Execute
	public Boolean execute(GDMP item, IWorkspaceService workspaceService) {
		return workspaceService.remove(item);
	}

	@CanExecute
	public boolean canExecute(@Optional GDMP item, IWorkspaceService workspaceService) {
		// checkCanRemove already rejects null and preloaded files, comparing folders; that guards
		// the getFile call that follows, which also compares the exact path against the listed
		// preloaded problems.
		return GDMP.checkCanRemove(item) && workspaceService.writableWorkspace()
				&& !workspaceService.getWorkspace().getPreloadedProblems().contains(item.getFile());
	}
}
