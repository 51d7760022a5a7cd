package brilato.workspace.command;

import brilato.gdmp.GDMP;
import brilato.workspace.service.IWorkspaceService;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Stores a GDMP read from outside the workspace under a new name.
 */
public class ImportGDMP {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.import_gdmp";

	@Execute
	public Boolean execute(@Named("gdmp") GDMP gdmp, @Named("file") String file, IWorkspaceService workspaceService) {
		gdmp.setFile(file);
		return workspaceService.store(gdmp);
	}

	@CanExecute
	public boolean canExecute(IWorkspaceService workspaceService) {
		return workspaceService.writableWorkspace();
	}
}
