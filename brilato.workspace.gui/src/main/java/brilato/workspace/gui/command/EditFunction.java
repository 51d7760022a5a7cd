package brilato.workspace.gui.command;

import brilato.ase.Function;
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
 * Edits a {@link Function}.<P>
 * 
 * Parameters: Workspace {@link Function} to edit.
 */
public class EditFunction {

	public static final String ID = "brilato.workspace.gui.command.edit_function";
	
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
			Function function,
			IWorkspaceService workspaceService) {
		logger.info(messages.command_executed, ID);
		
		// The original function is replaced by the result. null, from a cancel or an exception,
		// ends the command with no dialog.
		function = editFunction(function, workspaceService);
		// Edited function returned?
		if (function != null) {
			// Saves original name.
			String name = function.getName();
			// Changes the file to match the original file name.
			function.setFile(function.getSimpleName());
			// The edited function is stored through the new-function command. If that handler is
			// disabled or returns false, the dialog shows the name read before the file was reset.
			if (!executeNewFunctionCommand(function)) {
				displayEditErrorDialog(shell, name);
			}
		}
	}

	
	/**
	 * Edits a {@link Function}.
	 * 
	 * @param function the original {@link Function}.
	 * @param workspaceService the workspace service.
	 * 
	 * @return The edited {@link Function} or <b>null</b> if it was not created.
	 */
	private Function editFunction(Function function, IWorkspaceService workspaceService) {
		try {
			return executeEditFunctionDialogCommand(function, workspaceService);
		}
		catch (Exception e) {
			// Only the exception class name is logged. The exception itself is not rethrown.
			logger.error(messages.function_edit_fail_with_exception_x, e.getClass().getName());
			return null;
		}
	}
	
	private Function executeEditFunctionDialogCommand(Function function, IWorkspaceService workspaceService) {
		// -----------------------------------------------------------------------------------------
		// Parameters.
		// -----------------------------------------------------------------------------------------
		final Map<String, Object> parameters = new HashMap<>();
		// Function names.
		parameters.put("reserved.function.names", obtainFunctionsNames(workspaceService));
		// Module names.
		parameters.put("module.names", obtainModulesNames(workspaceService));
		// Editable function?
		parameters.put("editable", workspaceService.writableWorkspace() && !workspaceService.getWorkspace().getPreloadedFunctions().contains(function.getFile()));

		// editable is false when the workspace is read-only or the function's file is preloaded.
		// The reserved names include the edited function's own name, because every workspace
		// function is listed.
		final ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.edit_function", parameters);
		// A result of another type throws ClassCastException, which editFunction catches.
		return (Function) handlerService.executeHandler(command);
	}

	
	private Set<String> obtainFunctionsNames(IWorkspaceService workspaceService) {
		Set<String> result = new HashSet<>();
		// The set keeps names only, so duplicate names across functions collapse into one entry.
		workspaceService.listWorkspaceFunctions().forEach(f -> result.add(f.getName()));
		return result;
	}

	private Set<String> obtainModulesNames(IWorkspaceService workspaceService) {
		final Set<String> result = new HashSet<>();
		workspaceService.listWorkspaceModules().forEach(m -> result.add(m.getName()));
		return result;
	}

	/**
	 * Executes the new function command.
	 * 
	 * @param function the new {@link Function}.
	 * 
	 * @return true if the new {@link Function} is created.
	 */
	private boolean executeNewFunctionCommand(Function function) {
		// -----------------------------------------------------------------------------------------
		// Parameters
		// -----------------------------------------------------------------------------------------
		final Map<String, Object> parameters = new HashMap<>();
		// ASE model.
		parameters.put("function", function);
		
		final ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.new_function", parameters);

		// A null handler result fails on unboxing. This runs outside editFunction's try, so its
		// exceptions are not caught here.
		return handlerService.canExecute(command) ? (boolean) handlerService.executeHandler(command) : false;
	}

	private void displayEditErrorDialog(Shell shell, String name) {
		final String title = messages.edit_function_fail;
		final String message = MessageFormat.format(messages.edit_function_x_fail, name);
		MessageDialog.openError(shell, title, message);
	}
	

	@CanExecute
	public boolean canExecute(@Optional Function function) {
		// Writability is not checked here. A read-only workspace only turns the editable parameter
		// off.
		boolean can = function != null;
		tryToLogCanExecute(can);
		return can;
	}
	
	/**
	 * Tries the log the can execute call if it has produced a change of state.
	 * 
	 * @param can the check result.
	 */
	private void tryToLogCanExecute(boolean can) {
		// Logs on the first call and then only on changes. For example, false, false, true logs
		// the first and third calls.
		boolean log = (lastCheckCanExecute != null) ? lastCheckCanExecute ^ can : true;
		lastCheckCanExecute = can;
		if (log) {
			logger.info(messages.command_can_executed_result, ID, can);
		}
	}
}
