/*
 * Removes a snippet from the GUI: execute asks the user to confirm, then runs a separate workspace
 * remove command and reports failure in an error dialog naming the snippet. canExecute allows
 * removal only for a non-null snippet in a writable workspace whose file is not a preloaded
 * snippet. Each check passes through tryToLogCanExecute, which compares with lastCheckCanExecute
 * so only result changes are logged.
 */
package brilato.workspace.gui.command;

import brilato.ase.Snippet;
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

public class RemoveSnippet {

	public static final String ID = "brilato.workspace.gui.command.remove_snippet";

	private Logger logger;
	/**
	 * Last canExecute result; null until the first check, so that check is always logged.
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
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, Snippet snippet) {
		logger.info(messages.command_executed, ID);

		// Only a confirmed removal that returns false shows the error; cancelling does nothing.
		if (requestConfirm(shell, snippet))
			if (!executeRemoveCommand())
				MessageDialog.openError(shell, messages.remove_snippet_fail, MessageFormat.format(messages.remove_snippet_x_fail, snippet.getName()));		

	}	

	private boolean requestConfirm(Shell shell, Snippet snippet) {
		String title = messages.remove_snippet_confirm_title;
		String message = MessageFormat.format(messages.remove_snippet_confirm_body, snippet.getName());
		return MessageDialog.openConfirm(shell, title, message);
	}

	private boolean executeRemoveCommand() {
		// The command is built without parameters; the snippet is not passed to it from here.
		ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.remove_snippet", null); 
		// False when no handler can execute; otherwise the handler's boolean result decides.
		return (handlerService.canExecute(command) ? (boolean) handlerService.executeHandler(command) : false);
	}

	@CanExecute
	public boolean canExecute(@Optional Snippet snippet, 
			IWorkspaceService workspaceService) {
		// Order keeps getFile() off a null snippet; a snippet whose file is among the preloaded
		// snippets keeps the command disabled.
		boolean can = snippet != null && workspaceService.writableWorkspace()
				&& !workspaceService.getWorkspace().getPreloadedSnippets().contains(snippet.getFile());
		tryToLogCanExecute(can);
		return can;
	}

	private void tryToLogCanExecute(boolean can) {
		// XOR with the previous result, e.g. checks false, true, true log the first two only.
		boolean log = (lastCheckCanExecute != null ? lastCheckCanExecute ^ can : true);
		lastCheckCanExecute = can;
		if (log)
			logger.info(messages.command_can_executed_result, ID, can);
	}

}
