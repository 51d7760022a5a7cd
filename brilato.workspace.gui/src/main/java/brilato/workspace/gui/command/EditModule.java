package brilato.workspace.gui.command;

import brilato.ase.Module;
import brilato.workspace.gui.l10n.Messages;
import brilato.workspace.service.IWorkspaceService;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits a {@link Module}.<P>
 * 
 * Parameters: Workspace {@link Module} to edit.
 */
public class EditModule {

	public static final String ID = "brilato.workspace.gui.command.edit_module";
	
	/**
	 * The logger.
	 */
	private Logger logger;
	
	/**
	 * Last result can execute check. Used to log only the changes of state. 
	 */
	private Boolean lastCheckCanExecute;
	
	@Inject
	private EHandlerService handlerService;
	
	@Inject
	private ECommandService commandService;
	
	@Inject
	@Translation
	private Messages messages;
	
	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		this.logger = loggerProvider.getClassLogger(getClass());	
	}
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			Module module,
			IWorkspaceService workspaceService) {
		logger.info(messages.command_executed, ID);
		
		// null, from a cancel or an exception, ends the command silently.
		module = editModule(module, workspaceService);
		// Edited module returned?
		if (module != null) {
			// Saves original name.
			String name = module.getName();
			// Changes the file to match the original file name.
			module.setFile(module.getSimpleName());
			// The edited module is stored through the new-module command. A disabled handler or a
			// false result shows the dialog with the name read before the file was reset.
			if (!executeNewModuleCommand(module)) {
				displayEditErrorDialog(shell, name);
			}
		}
	}

	
	/**
	 * Edits a {@link Module}.
	 * 
	 * @param module the original {@link Module}.
	 * @param workspaceService the workspace service.
	 * 
	 * @return The edited {@link Module} or <b>null</b> if it was not created.
	 */
	private Module editModule(Module module, IWorkspaceService workspaceService) {
		try {
			return executeEditModuleDialogCommand(module, workspaceService);
		}
		catch (Exception e) {
			// Only the exception class name is logged.
			logger.error(messages.module_edit_fail_with_exception_x, e.getClass().getName());
			return null;
		}
	}
	
	private Module executeEditModuleDialogCommand(Module module, IWorkspaceService workspaceService) {
		// -----------------------------------------------------------------------------------------
		// Parameters.
		// -----------------------------------------------------------------------------------------
		final Map<String, Object> parameters = new HashMap<>();
		// Module names.
		parameters.put("reserved.module.names", obtainCurrentNames(workspaceService));
		// Editable module?
		parameters.put("editable", workspaceService.writableWorkspace() && !workspaceService.getWorkspace().getPreloadedModules().contains(module.getFile()));

		// editable is false for a read-only workspace or a preloaded module file. The reserved
		// names include the edited module's own name.
		final ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.edit_module", parameters);
		// A result of another type throws ClassCastException, which editModule catches.
		return (Module) handlerService.executeHandler(command);
	}
	
	private Set<String> obtainCurrentNames(IWorkspaceService workspaceService) {
		Set<String> result = new HashSet<>();
		// Duplicate module names collapse into one set entry.
		workspaceService.listWorkspaceModules().forEach(m -> result.add(m.getName()));
		return result;
	}

	/**
	 * Executes the new module command.
	 * 
	 * @param module the new {@link Module}.
	 * 
	 * @return true if the new {@link Module} is created.
	 */
	private boolean executeNewModuleCommand(Module module) {
		// -----------------------------------------------------------------------------------------
		// Parameters
		// -----------------------------------------------------------------------------------------
		final Map<String, Object> parameters = new HashMap<>();
		// ASE model.
		parameters.put("module", module);
		
		final ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.new_module", parameters);

		// A null result fails on unboxing. Exceptions here are not caught by editModule.
		return handlerService.canExecute(command) ? (boolean) handlerService.executeHandler(command) : false;
	}

	private void displayEditErrorDialog(Shell shell, String name) {
		final String title = messages.edit_module_fail;
		final String message = MessageFormat.format(messages.edit_module_x_fail, name);
		MessageDialog.openError(shell, title, message);
	}
	

	@CanExecute
	public boolean canExecute(@Optional Module module) {
		// No writability check here. Read-only only clears the editable flag passed to the dialog.
		boolean can = module != null;
		tryToLogCanExecute(can);
		return can;
	}
	
	/**
	 * Tries the log the can execute call if it has produced a change of state.
	 * 
	 * @param can the check result.
	 */
	private void tryToLogCanExecute(boolean can) {
		// Logs the first call and then only changes: true, true, false logs calls one and three.
		boolean log = (lastCheckCanExecute != null) ? lastCheckCanExecute ^ can : true;
		lastCheckCanExecute = can;
		if (log) {
			logger.info(messages.command_can_executed_result, ID, can);
		}
	}
}
