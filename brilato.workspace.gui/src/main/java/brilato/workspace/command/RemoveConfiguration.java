package brilato.workspace.command;

import brilato.consensusmodel.Configuration;
import brilato.workspace.service.IWorkspaceService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

/**
 * Removes the selected configuration (the defaults are preloaded) from the workspace; preloaded ones are never removed.
 */
public class RemoveConfiguration {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.remove_configuration";

	@Execute
	public Boolean execute(Configuration item, IWorkspaceService workspaceService) {
		return workspaceService.remove(item);
	}

	@CanExecute
	public boolean canExecute(@Optional Configuration item, IWorkspaceService workspaceService) {
		return item != null && workspaceService.writableWorkspace()
				&& !workspaceService.getWorkspace().getPreloadedConfigurations().contains(item.getFile());
	}
}
