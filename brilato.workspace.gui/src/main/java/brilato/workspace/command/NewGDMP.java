package brilato.workspace.command;

import brilato.gdmp.GDMP;
import brilato.workspace.service.IWorkspaceService;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Stores a new GDMP in the workspace under its simple name, replacing the one of the same name.
 */
public class NewGDMP {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.new_gdmp";

	@Execute
	public Boolean execute(@Named("gdmp") GDMP item, IWorkspaceService workspaceService) {
		return workspaceService.store(item);
	}

	@CanExecute
	public boolean canExecute(IWorkspaceService workspaceService) {
		return workspaceService.writableWorkspace();
	}
}
