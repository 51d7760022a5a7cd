package brilato.workspace.gui.command;

import brilato.ase.ModuleBinding;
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
 * Edits a {@link ModuleBinding}.<P>
 * 
 * Parameters: Workspace {@link ModuleBinding} to edit.
 */
public class EditModuleBinding {

	public static final String ID = "brilato.workspace.gui.command.edit_module_binding";
	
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
			ModuleBinding moduleBinding,
			IWorkspaceService workspaceService) {
		logger.info(messages.command_executed, ID);
		
		// null, from a cancel or an exception, ends the command without a dialog.
		moduleBinding = editModuleBinding(moduleBinding, workspaceService);
		// Edited module binding returned?
		if (moduleBinding != null) {
			// Saves original name.
			String name = moduleBinding.getName();
			// Changes the file to match the original file name.
			moduleBinding.setFile(moduleBinding.getSimpleName());
			// The edited binding is stored through the new-module-binding command, under the key
			// "module.binding". If that fails or is disabled, the dialog shows the name read
			// before setFile.
			if (!executeNewModuleBindingCommand(moduleBinding)) {
				displayEditErrorDialog(shell, name);
			}
		}
	}

	
	/**
	 * Edits a {@link ModuleBinding}.
	 * 
	 * @param moduleBinding the original {@link ModuleBinding}.
	 * @param workspaceService the workspace service.
	 * 
	 * @return The edited {@link ModuleBinding} or <b>null</b> if it was not created.
	 */
	private ModuleBinding editModuleBinding(ModuleBinding moduleBinding, IWorkspaceService workspaceService) {
		try {
			return executeEditModuleBindingDialogCommand(moduleBinding, workspaceService);
		}
		catch (Exception e) {
			// Only the exception class name is logged. Message and stack trace are lost.
			logger.error(messages.module_binding_edit_fail_with_exception_x, e.getClass().getName());
			return null;
		}
	}
	
	private ModuleBinding executeEditModuleBindingDialogCommand(ModuleBinding moduleBinding, IWorkspaceService workspaceService) {
		// -----------------------------------------------------------------------------------------
		// Parameters.
		// -----------------------------------------------------------------------------------------
		final Map<String, Object> parameters = new HashMap<>();
		// Module binding names.
		parameters.put("reserved.module.binding.names", obtainModuleBindingsNames(workspaceService));
		// Module names
		parameters.put("module.names", obtainModulesNames(workspaceService));
		// Editable module binding?
		parameters.put("editable", workspaceService.writableWorkspace() && !workspaceService.getWorkspace().getPreloadedModuleBindings().contains(moduleBinding.getFile()));

		// The dialog gets two sets: binding names, reserved, including the edited binding's own
		// name, and module names. editable is false for a read-only workspace or a preloaded
		// binding file.
		final ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.edit_module_binding", parameters);
		// A result of another type throws ClassCastException, which editModuleBinding catches.
		return (ModuleBinding) handlerService.executeHandler(command);
	}
	
	
	private Set<String> obtainModuleBindingsNames(IWorkspaceService workspaceService) {
		Set<String> result = new HashSet<>();
		// Names only; bindings sharing a name collapse into one entry.
		workspaceService.listWorkspaceModuleBindings().forEach(mb -> result.add(mb.getName()));
		return result;
	}
	
	private Set<String> obtainModulesNames(IWorkspaceService workspaceService) {
		Set<String> result = new HashSet<>();
		// Lists all workspace modules, not only those used by this binding.
		workspaceService.listWorkspaceModules().forEach(m -> result.add(m.getName()));
		return result;
	}
	
	/**
	 * Executes the new module binding command.
	 * 
	 * @param moduleBinding the new {@link ModuleBinding}.
	 * 
	 * @return true if the new {@link ModuleBinding} is created.
	 */
	private boolean executeNewModuleBindingCommand(ModuleBinding moduleBinding) {
		// -----------------------------------------------------------------------------------------
		// Parameters
		// -----------------------------------------------------------------------------------------
		final Map<String, Object> parameters = new HashMap<>();
		// ASE model.
		parameters.put("module.binding", moduleBinding);
		
		final ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.new_module_binding", parameters);

		// A null result fails on unboxing. Exceptions here propagate out of execute.
		return handlerService.canExecute(command) ? (boolean) handlerService.executeHandler(command) : false;
	}

	private void displayEditErrorDialog(Shell shell, String name) {
		final String title = messages.edit_module_binding_fail;
		final String message = MessageFormat.format(messages.edit_module_binding_x_fail, name);
		MessageDialog.openError(shell, title, message);
	}
	

	@CanExecute
	public boolean canExecute(@Optional ModuleBinding moduleBinding) {
		// Only the presence of a binding is checked. Writability affects just the editable
		// parameter.
		boolean can = moduleBinding != null;
		tryToLogCanExecute(can);
		return can;
	}
	
	/**
	 * Tries the log the can execute call if it has produced a change of state.
	 * 
	 * @param can the check result.
	 */
	private void tryToLogCanExecute(boolean can) {
		// Logs the first call and then only changes: false, false, true logs calls one and three.
		boolean log = (lastCheckCanExecute != null) ? lastCheckCanExecute ^ can : true;
		lastCheckCanExecute = can;
		if (log) {
			logger.info(messages.command_can_executed_result, ID, can);
		}
	}
}
