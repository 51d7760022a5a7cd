package brilato.workspace.command;

import brilato.ase.Module;
import brilato.workspace.service.IWorkspaceService;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Stores a module in the workspace under its simple name, replacing the one of the same name.
 */
public class NewModule {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.new_module";

	@Execute
	public Boolean execute(@Named("module") Module item, IWorkspaceService workspaceService) {
		return workspaceService.store(item);
	}

	@CanExecute
	public boolean canExecute(IWorkspaceService workspaceService) {
		return workspaceService.writableWorkspace();
	}
}
