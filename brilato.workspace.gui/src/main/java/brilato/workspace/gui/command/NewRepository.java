/*
 * Runs the GUI flow that adds a repository to the workspace. A dialog command builds the
 * repository, with the names already in use passed in as reserved. A second command asks for the
 * file name, and a workspace command stores the repository with that file set. An exception in the
 * dialog or file-name step is logged and ends the flow with no message. A refused or failed save
 * opens an error dialog naming the file. Each enablement check reads only whether the workspace is
 * writable, and a change in that result is logged.
 */
package brilato.workspace.gui.command;

import brilato.ase.Repository;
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
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class NewRepository {

	/**
	 * Id of this GUI command, used in its log lines.
	 */
	public static final String					ID = "brilato.workspace.gui.command.new_repository";

	private Logger								logger;

	/**
	 * Last enablement result; null before the first check, so the first check always logs.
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
		// Injected after construction, so logging works in execute and canExecute.
		logger = loggerProvider.getClassLogger(getClass());
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, IWorkspaceService workspaceService) {
		logger.info(messages.command_executed, ID);
		// A null repository from this step makes getName throw inside requestFile; the exception
		// is logged there and gives a null file name, so no save follows.
		Repository repository = createRepository(workspaceService);
		String fileName = requestFile(repository);
		// Null here means the file-name step failed or returned nothing, and the flow stops
		// silently.
		if (fileName != null) {
			// The file is set on the repository before it is handed to the save command.
			repository.setFile(fileName);
			if (!executeNewRepositoryCommand(repository)) {
				displaySaveErrorDialog(shell, fileName);
			}
		}
	}

	private Repository createRepository(IWorkspaceService workspaceService) {
		Repository result;
		try {
			result = executeCreateRepositoryDialogCommand(workspaceService);
		}
		catch (Exception exception) {
			// Exceptions become null after their class name is logged.
			logger.error(messages.repository_new_fail_with_exception_x, exception.getClass().getName());
			result = null;
		}
		return result;
	}

	private Repository executeCreateRepositoryDialogCommand(IWorkspaceService workspaceService) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// The reserved names are rebuilt from the workspace on every run, never cached.
		parameters.put("reserved.repository.names", obtainCurrentNames(workspaceService));
		ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.new_repository",
				parameters);
		// Cast of the handler result; null passes through unchanged.
		return (Repository) handlerService.executeHandler(command);
	}

	private Set<String> obtainCurrentNames(IWorkspaceService workspaceService) {
		Set<String> result = new HashSet<String>();
		// A set, so repositories with equal names are listed once.
		workspaceService.listWorkspaceRepositories().forEach(repository -> {
			result.add(repository.getName());
		});
		return result;
	}

	private String requestFile(Repository repository) {
		String result;
		try {
			result = executeRequestRepositoryNameCommand(repository);
		}
		catch (Exception exception) {
			logger.error(messages.request_repository_file_name_fail_with_exception_x,
					exception.getClass().getName());
			result = null;
		}
		return result;
	}

	private String executeRequestRepositoryNameCommand(Repository repository) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// The repository's name is offered as both the default file and the name.
		parameters.put("file", repository.getName());
		parameters.put("name", repository.getName());
		ParameterizedCommand command = commandService
				.createCommand("brilato.workspace.gui.command.request_repository_file_name", parameters);
		return (String) handlerService.executeHandler(command);
	}

	private boolean executeNewRepositoryCommand(Repository repository) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("repository", repository);
		ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.new_repository",
				parameters);
		boolean result;
		// If the save handler cannot run, the result is false, just as for a failed save, and
		// execute shows the error dialog.
		if (handlerService.canExecute(command)) {
			result = (boolean) handlerService.executeHandler(command);
		} else {
			result = false;
		}
		return result;
	}

	private void displaySaveErrorDialog(Shell shell, String fileName) {
		String title = messages.new_repository_fail;
		String message = MessageFormat.format(messages.new_repository_x_fail, fileName);
		MessageDialog.openError(shell, title, message);
	}

	@CanExecute
	public boolean canExecute(IWorkspaceService workspaceService) {
		// Depends on nothing but a writable workspace.
		boolean result = workspaceService.writableWorkspace();
		tryToLogCanExecute(result);
		return result;
	}

	private void tryToLogCanExecute(boolean canExecute) {
		boolean log;
		if (lastCheckCanExecute != null) {
			// Logs only on a change: results true, true, false log on the first and third calls.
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
