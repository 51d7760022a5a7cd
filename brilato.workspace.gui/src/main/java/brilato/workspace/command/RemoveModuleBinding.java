/*
 * E4 handler that removes the injected module binding through the workspace service once
 * canExecute allows it.
 */
package brilato.workspace.command;

import brilato.ase.ModuleBinding;
import brilato.workspace.service.IWorkspaceService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

/**
 * Removes the selected module binding from the workspace; preloaded ones are never removed.
 */
public class RemoveModuleBinding {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.remove_module_binding";

	@Execute
	public Boolean execute(ModuleBinding item, IWorkspaceService workspaceService) {
		return workspaceService.remove(item);
	}

	@CanExecute
	public boolean canExecute(@Optional ModuleBinding item, IWorkspaceService workspaceService) {
		// @Optional lets injection pass null when no binding is selected, which disables the
		// command. A read-only workspace, or a binding whose file is listed as preloaded, disables
		// it too.
		return item != null && workspaceService.writableWorkspace()
				&& !workspaceService.getWorkspace().getPreloadedModuleBindings().contains(item.getFile());
	}
}
