/*
 * Removes a repository from the GUI: execute shows a confirmation naming the repository, then runs
 * a separate workspace remove command and shows an error dialog when that command cannot run or
 * returns false. canExecute requires a repository in the context, a writable workspace and a
 * repository file not listed among the preloaded repositories. tryToLogCanExecute tracks the
 * previous result in lastCheckCanExecute and logs only on the first check or a change.
 */
package brilato.workspace.gui.command;

import brilato.ase.Repository;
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

public class RemoveRepository {

	public static final String ID = "brilato.workspace.gui.command.remove_repository";

	private Logger logger;
	/**
	 * Previous enablement result; null before the first check.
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
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, Repository repository) {
		logger.info(messages.command_executed, ID);

		// Declining the confirmation skips removal silently.
		if (requestConfirm(shell, repository))
			if (!executeRemoveCommand())
				MessageDialog.openError(shell, messages.remove_repository_fail, MessageFormat.format(messages.remove_repository_x_fail, repository.getName()));		

	}	

	private boolean requestConfirm(Shell shell, Repository repository) {
		String title = messages.remove_repository_confirm_title;
		String message = MessageFormat.format(messages.remove_repository_confirm_body, repository.getName());
		return MessageDialog.openConfirm(shell, title, message);
	}

	private boolean executeRemoveCommand() {
		// Created with no parameters, so the repository itself is not handed to the workspace
		// command.
		ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.remove_repository", null); 
		// A command with no executable handler counts as a failed removal rather than raising an
		// error.
		return (handlerService.canExecute(command) ? (boolean) handlerService.executeHandler(command) : false);
	}

	@CanExecute
	public boolean canExecute(@Optional Repository repository, 
			IWorkspaceService workspaceService) {
		// The null test comes first, so repository.getFile() is never called on null; preloaded
		// repositories, matched by file, keep the command disabled.
		boolean can = repository != null && workspaceService.writableWorkspace()
				&& !workspaceService.getWorkspace().getPreloadedRepositories().contains(repository.getFile());
		tryToLogCanExecute(can);
		return can;
	}

	private void tryToLogCanExecute(boolean can) {
		// True only for the first check or a changed result, e.g. true then false logs both, true
		// then true logs once.
		boolean log = (lastCheckCanExecute != null ? lastCheckCanExecute ^ can : true);
		lastCheckCanExecute = can;
		if (log)
			logger.info(messages.command_can_executed_result, ID, can);
	}

}
