package brilato.workspace.command;

import brilato.ase.Snippet;
import brilato.workspace.service.IWorkspaceService;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Stores a snippet in the workspace under its simple name, replacing the one of the same name.
 */
public class NewSnippet {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.new_snippet";

	@Execute
	public Boolean execute(@Named("snippet") Snippet item, IWorkspaceService workspaceService) {
		return workspaceService.store(item);
	}

	@CanExecute
	public boolean canExecute(IWorkspaceService workspaceService) {
		return workspaceService.writableWorkspace();
	}
}
