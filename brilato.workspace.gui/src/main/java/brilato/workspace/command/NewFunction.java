package brilato.workspace.command;

import brilato.ase.Function;
import brilato.workspace.service.IWorkspaceService;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Stores a function in the workspace under its simple name, replacing the one of the same name.
 */
public class NewFunction {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.new_function";

	@Execute
	public Boolean execute(@Named("function") Function item, IWorkspaceService workspaceService) {
		return workspaceService.store(item);
	}

	@CanExecute
	public boolean canExecute(IWorkspaceService workspaceService) {
		return workspaceService.writableWorkspace();
	}
}
