package brilato.workspace.command;

import brilato.behavior.Attitude;
import brilato.workspace.service.IWorkspaceService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

/**
 * Removes the selected attitude (the defaults are preloaded) from the workspace; preloaded ones are never removed.
 */
public class RemoveAttitude {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.remove_attitude";

	@Execute
	public Boolean execute(Attitude item, IWorkspaceService workspaceService) {
		return workspaceService.remove(item);
	}

	@CanExecute
	public boolean canExecute(@Optional Attitude item, IWorkspaceService workspaceService) {
		return item != null && workspaceService.writableWorkspace()
				&& !workspaceService.getWorkspace().getPreloadedAttitudes().contains(item.getFile());
	}
}
