/*
 * Confirms with the user, then removes a configuration through a workspace command and reports a
 * refused or failed removal in an error dialog. The injected configuration serves only for the
 * confirm text (its simple name) and the error text (its file). The removal command carries no
 * parameters, so its handler picks the target on its own. This command is enabled exactly when
 * that removal command can execute, and each change in the result is logged.
 */
package brilato.workspace.gui.command;

import brilato.consensusmodel.Configuration;
import brilato.workspace.gui.l10n.Messages;

import java.text.MessageFormat;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class RemoveConfiguration {

	public static final String					ID = "brilato.workspace.gui.command.remove_configuration";

	private Logger								logger;

	/**
	 * Previous enablement result; null until the first check, which is therefore always logged.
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
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, Configuration configuration) {
		logger.info(messages.command_executed, ID);
		// A declined confirm ends the command without removing anything or showing a message.
		if (requestConfirm(shell, configuration)) {
			if (!executeRemoveCommand()) {
				String title = messages.remove_configuration_fail;
				String message = MessageFormat.format(messages.remove_configuration_x_fail, configuration.getFile());
				MessageDialog.openError(shell, title, message);
			}
		}
	}

	private boolean requestConfirm(Shell shell, Configuration configuration) {
		String title = messages.remove_configuration_confirm_title;
		String message = MessageFormat.format(messages.remove_configuration_confirm_body,
				configuration.getSimpleName());
		return MessageDialog.openConfirm(shell, title, message);
	}

	private boolean executeRemoveCommand() {
		boolean result;
		// Built without parameters; which configuration is removed is up to the workspace handler.
		ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.remove_configuration",
				null);
		// The handler's canExecute is checked again at run time; if it says no, the result is
		// false and execute shows the error dialog.
		if (handlerService.canExecute(command)) {
			result = (boolean) handlerService.executeHandler(command);
		} else {
			result = false;
		}
		return result;
	}

	@CanExecute
	public boolean canExecute() {
		// Delegates enablement to the workspace removal command, so both agree at the time of each
		// check.
		boolean result = checkCanExecute();
		tryToLogCanExecute(result);
		return result;
	}

	private boolean checkCanExecute() {
		return handlerService.canExecute(
				commandService.createCommand("brilato.workspace.command.remove_configuration", null));
	}

	private void tryToLogCanExecute(boolean canExecute) {
		boolean log;
		// XOR marks a change from the last result; true, true, false logs on the first and third
		// checks only.
		if (lastCheckCanExecute != null) {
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
