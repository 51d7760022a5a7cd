/*
 * Runs the GUI flow that adds a snippet to the workspace. A dialog command builds the snippet from
 * the workspace's existing snippet names and its repository names, a second command asks for a
 * file name, and a workspace command saves the snippet with that file set. An exception in the
 * first two steps is logged and the flow ends quietly; a refused or failed save opens an error
 * dialog naming the file. Enablement requires at least one repository and a writable workspace,
 * and each change in that result is logged.
 */
package brilato.workspace.gui.command;

import brilato.ase.Snippet;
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

public class NewSnippet {

	/**
	 * Id of this GUI command, written into its log lines.
	 */
	public static final String					ID = "brilato.workspace.gui.command.new_snippet";

	private Logger								logger;

	/**
	 * Previous enablement result; null until the first check, which therefore always logs.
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
		// Set by method injection, before any call to execute or canExecute.
		logger = loggerProvider.getClassLogger(getClass());
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, IWorkspaceService workspaceService) {
		logger.info(messages.command_executed, ID);
		// If this yields null, getName throws inside requestFile; that exception is caught and
		// logged and gives a null file name, so nothing is saved.
		Snippet snippet = createSnippet(workspaceService);
		String fileName = requestFile(snippet);
		// Null means the file-name step failed or returned nothing; no save and no dialog follow.
		if (fileName != null) {
			// The file has to be on the snippet before the save command receives it.
			snippet.setFile(fileName);
			if (!executeNewSnippetCommand(snippet)) {
				displaySaveErrorDialog(shell, fileName);
			}
		}
	}

	private Snippet createSnippet(IWorkspaceService workspaceService) {
		Snippet result;
		try {
			result = executeCreateSnippetDialogCommand(workspaceService);
		}
		catch (Exception exception) {
			// Only the exception's class name is logged; the step then yields null.
			logger.error(messages.snippet_new_fail_with_exception_x, exception.getClass().getName());
			result = null;
		}
		return result;
	}

	private Snippet executeCreateSnippetDialogCommand(IWorkspaceService workspaceService) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Snippet names go in as reserved and repository names as a second set; both are read from
		// the workspace on each run.
		parameters.put("reserved.snippet.names", obtainCurrentNames(workspaceService));
		parameters.put("repository.names", obtainCurrentRepositoriesNames(workspaceService));
		ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.new_snippet", parameters);
		// The handler result is cast to Snippet, so null stays null.
		return (Snippet) handlerService.executeHandler(command);
	}

	private Set<String> obtainCurrentNames(IWorkspaceService workspaceService) {
		Set<String> result = new HashSet<String>();
		// Names in a set, so duplicates collapse to one entry.
		workspaceService.listWorkspaceSnippets().forEach(snippet -> {
			result.add(snippet.getName());
		});
		return result;
	}

	private Set<String> obtainCurrentRepositoriesNames(IWorkspaceService workspaceService) {
		Set<String> result = new HashSet<String>();
		// Also used by canExecute, where an empty set disables the command.
		workspaceService.listWorkspaceRepositories().forEach(repository -> {
			result.add(repository.getName());
		});
		return result;
	}

	private String requestFile(Snippet snippet) {
		String result;
		try {
			result = executeRequestSnippetNameCommand(snippet);
		}
		catch (Exception exception) {
			logger.error(messages.request_snippet_file_name_fail_with_exception_x, exception.getClass().getName());
			result = null;
		}
		return result;
	}

	private String executeRequestSnippetNameCommand(Snippet snippet) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("file", snippet.getName());
		// The snippet's name is the default for both the file and the name parameters.
		parameters.put("name", snippet.getName());
		ParameterizedCommand command = commandService
				.createCommand("brilato.workspace.gui.command.request_snippet_file_name", parameters);
		return (String) handlerService.executeHandler(command);
	}

	private boolean executeNewSnippetCommand(Snippet snippet) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("snippet", snippet);
		ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.new_snippet",
				parameters);
		boolean result;
		// When the save handler cannot run, false is returned, the same as a failed save, and
		// execute shows the error dialog.
		if (handlerService.canExecute(command)) {
			result = (boolean) handlerService.executeHandler(command);
		} else {
			result = false;
		}
		return result;
	}

	private void displaySaveErrorDialog(Shell shell, String fileName) {
		String title = messages.new_snippet_fail;
		String message = MessageFormat.format(messages.new_snippet_x_fail, fileName);
		MessageDialog.openError(shell, title, message);
	}

	@CanExecute
	public boolean canExecute(IWorkspaceService workspaceService) {
		// The repository list is read first; when it is empty the && skips the writableWorkspace
		// call.
		boolean result = !obtainCurrentRepositoriesNames(workspaceService).isEmpty()
				&& workspaceService.writableWorkspace();
		tryToLogCanExecute(result);
		return result;
	}

	private void tryToLogCanExecute(boolean canExecute) {
		boolean log;
		if (lastCheckCanExecute != null) {
			// XOR is true only on a change: results true, true, false log on the first and third
			// checks.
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
