/*
 * Removes a module binding from the GUI: execute asks for confirmation, then runs a separate
 * workspace remove command and, if it cannot run or returns false, shows an error naming the
 * binding. canExecute allows this only for a non-null binding in a writable workspace whose file
 * is not one of the preloaded module bindings. tryToLogCanExecute remembers the previous result so
 * repeated identical checks are logged once.
 */
package brilato.workspace.gui.command;

import brilato.ase.ModuleBinding;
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

public class RemoveModuleBinding {

	public static final String ID = "brilato.workspace.gui.command.remove_module_binding";

	private Logger logger;
	/**
	 * Holds the last canExecute result across calls; stays null until the first check.
	 */
	private Boolean lastCheckCanExecute;

	@Inject
	private EHandlerService handlerService;
	@Inject
	private ECommandService commandService;
	@Inject @Translation
	private Messages messages;


	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		logger = loggerProvider.getClassLogger(this.getClass());
	}


	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, ModuleBinding moduleBinding) {
		logger.info(messages.command_executed, ID);

		// Nothing happens if the user cancels; only a confirmed removal that fails shows the
		// error.
		if (requestConfirm(shell, moduleBinding))
			if (!executeRemoveCommand())
				MessageDialog.openError(shell, messages.remove_module_binding_fail, MessageFormat.format(messages.remove_module_binding_x_fail, moduleBinding.getName()));		

	}	

	private boolean requestConfirm(Shell shell, ModuleBinding moduleBinding) {
		String title = messages.remove_module_binding_confirm_title;
		String message = MessageFormat.format(messages.remove_module_binding_confirm_body, moduleBinding.getName());
		return MessageDialog.openConfirm(shell, title, message);
	}

	private boolean executeRemoveCommand() {
		// The command carries no parameters; the binding to remove is not passed along from here.
		ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.remove_module_binding", null); 
		// When no handler can execute the command, false is returned without running anything.
		return (handlerService.canExecute(command) ? (boolean) handlerService.executeHandler(command) : false);
	}

	@CanExecute
	public boolean canExecute(@Optional ModuleBinding moduleBinding, 
			IWorkspaceService workspaceService) {
		// A null binding fails the first test, so getFile() is never reached on null; a binding
		// whose file is preloaded keeps the command disabled.
		boolean can = moduleBinding != null && workspaceService.writableWorkspace()
				&& !workspaceService.getWorkspace().getPreloadedModuleBindings().contains(moduleBinding.getFile());
		tryToLogCanExecute(can);
		return can;
	}

	private void tryToLogCanExecute(boolean can) {
		// Logs on the first check and on every flip, e.g. true, true, false, false, true logs
		// three times.
		boolean log = (lastCheckCanExecute != null ? lastCheckCanExecute ^ can : true);
		lastCheckCanExecute = can;
		if (log)
			logger.info(messages.command_can_executed_result, ID, can);
	}

}
