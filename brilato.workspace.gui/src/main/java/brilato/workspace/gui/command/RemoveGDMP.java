/*
 * Removes a GDMP from the GUI: execute asks the user to confirm, then runs a separate workspace
 * command and shows an error dialog if that command cannot run or returns false. canExecute
 * enables the command only when GDMP.checkCanRemove accepts the injected GDMP and the workspace is
 * writable. tryToLogCanExecute keeps lastCheckCanExecute across calls, so only changes in that
 * result reach the log.
 */
package brilato.workspace.gui.command;

import brilato.gdmp.GDMP;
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

public class RemoveGDMP {
	
	public static final String ID = "brilato.workspace.gui.command.remove_gdmp";
	
	private Logger logger;
	/**
	 * Previous enablement result; it stays null until the first check, so the first result is
	 * always logged.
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
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, GDMP gdmp) {
		logger.info(messages.command_executed, ID);
		
		// A cancelled confirmation ends here with no message; the error dialog appears only when a
		// confirmed removal reports false.
		if (requestConfirm(shell, gdmp))
			if (!executeRemoveCommand())
				MessageDialog.openError(shell, messages.remove_gdmp_fail, MessageFormat.format(messages.remove_gdmp_x_fail, gdmp.getFile()));		
		
	}	
	
	private boolean requestConfirm(Shell shell, GDMP gdmp) {
		String title = messages.remove_gdmp_confirm_title;
		String message = MessageFormat.format(messages.remove_gdmp_confirm_body, gdmp.getSimpleName());
		return MessageDialog.openConfirm(shell, title, message);
	}
	
	private boolean executeRemoveCommand() {
		// The command is created without parameters, so the GDMP chosen here is not handed to the
		// workspace command.
		ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.remove_gdmp", null); 
		// Yields false without running anything when no handler can execute; otherwise the
		// handler's return value is unboxed as the success flag.
		return (handlerService.canExecute(command) ? (boolean) handlerService.executeHandler(command) : false);
	}
	
	@CanExecute
	public boolean canExecute(@Optional GDMP gdmp, 
			IWorkspaceService workspaceService) {
		boolean can = GDMP.checkCanRemove(gdmp) && workspaceService.writableWorkspace();
		tryToLogCanExecute(can);
		return can;
	}
	
	private void tryToLogCanExecute(boolean can) {
		// XOR is true only when the result changed, e.g. checks true, true, false log the first
		// and third only.
		boolean log = (lastCheckCanExecute != null ? lastCheckCanExecute ^ can : true);
		lastCheckCanExecute = can;
		if (log)
			logger.info(messages.command_can_executed_result, ID, can);
	}

}
