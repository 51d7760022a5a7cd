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
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A command to edit existing snippets in the active workspace.
 */
public class EditSnippet {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.gui.command.edit_snippet";

	/** To perform logging. */
	private Logger logger;

	/*
	 * To avoid logging canExecute result if it is equal to the previous.
	 */
	private Boolean lastCheckCanExecute;

	/** Command services. */
	@Inject
	private EHandlerService handlerService;

	/**
	 * Builds the parameterized commands by identifier; the handler service above runs them and
	 * returns their results.
	 */
	@Inject
	private ECommandService commandService;

	/** To provide localized messages. */
	@Inject @Translation
	private Messages messages;

	/**
	 * Creates an instance.
	 */
	public EditSnippet() { /* empty */ }

	/**
	 * Instantiates the logger for this class.
	 *
	 * @param loggerProvider the logger provider.
	 */
	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		this.logger = loggerProvider.getClassLogger(getClass());
	}

	/**
	 * Executes the command.
	 *
	 * @param shell the active shell.
	 * @param snippet the selected snippet.
	 * @param workspaceService the Workspace Service.
	 */
	@Execute
	public void execute(@Named("activeShell") Shell shell,
			Snippet snippet,
			IWorkspaceService workspaceService) {

		this.logger.info(this.messages.command_executed, EditSnippet.ID);

		// The injected selection is replaced by the edited copy returned from the dialog. Null
		// means the user dismissed it or it failed, and nothing is saved.
		if((snippet = editSnippet(snippet, workspaceService)) != null) {

			// Kept for the error dialog before the snippet is handed to the save command.
			String name = snippet.getName();
			// The edit is stored through the same command that creates new snippets, under a file
			// named after the snippet's simple name.
			snippet.setFile(snippet.getSimpleName());

			// False both when that command cannot execute and when it reports a failed write.
			if(! executeNewSnippetCommand(snippet))
				displayEditErrorDialog(shell, name);
		}
	}

	/**
	 * Obtains, from the user, the new critical and functional conditions
	 * for the provided snippet.
	 *
	 * @param snippet the snippet to edit.
	 * @param service the Workspace Service.
	 * @return the snippet with the new critical and functional conditions
	 * or <code>null</code> if the user has dismissed the operation or an
	 * error occurred.
	 */
	private Snippet editSnippet(Snippet snippet, IWorkspaceService service) {

		// Any exception from the dialog command is logged by class name only and treated as a
		// dismissal, so execute just stops.
		try {
			return executeEditSnippetDialogCommand(snippet, service);
		}
		catch(Exception exception) {
			this.logger.error(this.messages.snippet_edit_fail_with_exception_x,
					exception.getClass().getName());

			return null;
		}
	}

	/**
	 * Executes the command to edit a snippet using a dialog.
	 *
	 * @param snippet the snippet to edit.
	 * @param service the Workspace Service.
	 * @return the edited snippet or <code>null</code> if the command execution
	 * was cancelled.
	 */
	private Snippet executeEditSnippetDialogCommand(Snippet snippet,
			IWorkspaceService service) {

		Map<String, Object> parameters = new HashMap<String, Object>();
		// Every workspace snippet name, with no filtering, so the set also holds the edited
		// snippet's own name when it is listed.
		parameters.put("reserved.snippet.names", obtainSnippetsNames(service));
		parameters.put("repository.names", obtainRepositoriesNames(service));
		// Editing is allowed only in a writable workspace and for snippets whose file is not among
		// the preloaded ones. This reads the file before execute resets it.
		parameters.put("editable", service.writableWorkspace()
				&& ! service.getWorkspace().getPreloadedSnippets().contains(snippet.getFile()));

		ParameterizedCommand command = this.commandService.createCommand(
				"brilato.ase.gui.command.edit_snippet", parameters);

		// A result that is not a Snippet fails the cast; editSnippet catches that and returns
		// null.
		return (Snippet) this.handlerService.executeHandler(command);
	}

	/**
	 * Obtains the names of all the snippets in the workspace to be
	 * passed to the request snippet dialog creation.
	 *
	 * @param service the Workspace Service.
	 * @return a non-<code>null</code> set containing the name of all the
	 * snippets currently defined in the workspace.
	 */
	private Set<String> obtainSnippetsNames(IWorkspaceService service) {

		Set<String> result = new HashSet<String>();
		service.listWorkspaceSnippets().forEach(s -> result.add(s.getName()));

		return result;
	}

	/**
	 * Obtains the names of all the repositories in the workspace to be
	 * passed to the access methods snippet dialog creation.
	 *
	 * @param service the Workspace Service.
	 * @return a non-<code>null</code> set containing the name of all the
	 * repositories currently defined in the workspace.
	 */
	private Set<String> obtainRepositoriesNames(IWorkspaceService service) {

		Set<String> result = new HashSet<String>();
		service.listWorkspaceRepositories().forEach(r -> result.add(r.getName()));

		return result;
	}

	/**
	 * Executes the command to create a new snippet.
	 *
	 * @param snippet the snippet to be created.
	 * @return <code>true</code> if the snippet was written to the disk
	 * correctly and <code>false</code> otherwise.
	 */
	private boolean executeNewSnippetCommand(Snippet snippet) {

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("snippet", snippet);

		ParameterizedCommand command = this.commandService.createCommand(
				"brilato.workspace.command.new_snippet", parameters);

		// When the handler cannot execute, false is returned without running it. Otherwise its
		// result is unboxed, so it must be a Boolean.
		return (this.handlerService.canExecute(command)) ?
			(boolean) this.handlerService.executeHandler(command) : false;
	}

	/**
	 * Displays the dialog to warn the user a snippet could not be edited
	 * to the disk.
	 *
	 * @param shell the command active shell.
	 * @param name the name of the snippet that could not be edited.
	 */
	private void displayEditErrorDialog(Shell shell, String name) {

		String title = this.messages.edit_snippet_fail,
				message = MessageFormat.format(
						this.messages.edit_snippet_x_fail, name);

		MessageDialog.openError(shell, title, message);
	}

	/**
	 * Determines whether the command can be executed or not.
	 *
	 * @param snippet the selected snippet.
	 */
	@CanExecute
	public boolean canExecute(@Optional Snippet snippet) {

		// @Optional lets a null snippet be injected when nothing is selected, which disables the
		// command instead of failing injection.
		boolean can = snippet != null;
		tryToLogCanExecute(can);
		return can;
	}

	/**
	 * Tries to log the result of a can execute call.
	 *
	 * @param can the result of the call.
	 */
	private void tryToLogCanExecute(boolean can) {

		/*
		 * Try to avoid logging the result if it is the same one returned
		 * in the last call.
		 */
		boolean log = (this.lastCheckCanExecute != null) ?
				this.lastCheckCanExecute ^ can : true;

		// Updated after the comparison above, so the next call compares against this result.
		this.lastCheckCanExecute = can;

		// Logs the first result and every change only: for results true, true, false, the first
		// and third calls are logged.
		if(log)
			this.logger.info(this.messages.command_can_executed_result,
					EditSnippet.ID, can);
	}
}
