/*
 * Confirms with the user, then removes a function through a workspace command, and shows an error
 * dialog naming the function if that command refuses or fails. The injected function is used for
 * the dialog texts and for the enablement test. The removal command carries no parameters, so its
 * handler resolves the target. Enablement needs a function in context, a writable workspace, and a
 * function file not among the workspace's preloaded functions. A change in that result is logged.
 */
package brilato.workspace.gui.command;

import brilato.ase.Function;
import brilato.workspace.gui.l10n.Messages;
import brilato.workspace.service.IWorkspaceService;

import java.text.MessageFormat;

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

public class RemoveFunction {

	public static final String					ID = "brilato.workspace.gui.command.remove_function";

	private Logger								logger;

	/**
	 * Last enablement result; null before the first check, so the first one always logs.
	 */
	private Boolean								lastCheckCanExecute;

	@Inject
	private EHandlerService						handlerService;

	@Inject
	private ECommandService						commandService;

	@Inject
	@Translation
	private Messages							messages;

	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		logger = loggerProvider.getClassLogger(getClass());
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, Function function) {
		logger.info(messages.command_executed, ID);
		// Declining the confirm dialog leaves the function in place, with no message.
		if (requestConfirm(shell, function)) {
			if (!executeRemoveCommand()) {
				String title = messages.remove_function_fail;
				// Unlike the other removals, the error text uses the function's name, not its
				// file.
				String message = MessageFormat.format(messages.remove_function_x_fail, function.getName());
				MessageDialog.openError(shell, title, message);
			}
		}
	}

	private boolean requestConfirm(Shell shell, Function function) {
		String title = messages.remove_function_confirm_title;
		String message = MessageFormat.format(messages.remove_function_confirm_body, function.getName());
		return MessageDialog.openConfirm(shell, title, message);
	}

	private boolean executeRemoveCommand() {
		boolean result;
		// No parameters; the workspace handler decides which function is removed.
		ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.remove_function", null);
		// Rechecked at run time; if the handler cannot run, false is returned and the error dialog
		// shows.
		if (handlerService.canExecute(command)) {
			result = (boolean) handlerService.executeHandler(command);
		} else {
			result = false;
		}
		return result;
	}

	@CanExecute
	public boolean canExecute(@Optional Function function, IWorkspaceService workspaceService) {
		// Function is optional, so it is null when none is in context; the null test comes first,
		// so function.getFile is never called on null. Functions whose file is listed as preloaded
		// cannot be removed.
		boolean result = function != null && workspaceService.writableWorkspace()
				&& !workspaceService.getWorkspace().getPreloadedFunctions().contains(function.getFile());
		tryToLogCanExecute(result);
		return result;
	}

	private void tryToLogCanExecute(boolean canExecute) {
		boolean log;
		if (lastCheckCanExecute != null) {
			// Logs only on a change: results true, true, false log on the first and third checks.
			log = lastCheckCanExecute ^ canExecute;
		} else {
			log = true;
		}
		lastCheckCanExecute = canExecute;
		if (log) {
			logger.info(messages.command_can_executed_result, ID, canExecute);
		}
	}

}
