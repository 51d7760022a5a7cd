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
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits a {@link Repository}.<P>
 * 
 * Parameters: Workspace {@link Repository} to edit.
 */
public class EditRepository {

	public static final String ID = "brilato.workspace.gui.command.edit_repository";
	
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
			Repository repository,
			IWorkspaceService workspaceService) {
		logger.info(messages.command_executed, ID);
		
		// null, from a cancel or an exception, ends the command with no dialog.
		repository = editRepository(repository, workspaceService);
		// Edited repository returned?
		if (repository != null) {
			// Saves original name.
			String name = repository.getName();
			// Changes the file to match the original file name.
			repository.setFile(repository.getSimpleName());
			// The edited repository is stored through the new-repository command. A disabled
			// handler or false result shows the dialog with the name read before the file was
			// reset.
			if (!executeNewRepositoryCommand(repository)) {
				displayEditErrorDialog(shell, name);
			}
		}
	}

	
	/**
	 * Edits a {@link Repository}.
	 * 
	 * @param repository the original {@link Repository}.
	 * @param workspaceService the workspace service.
	 * 
	 * @return The edited {@link Repository} or <b>null</b> if it was not created.
	 */
	private Repository editRepository(Repository repository, IWorkspaceService workspaceService) {
		try {
			return executeEditRepositoryDialogCommand(repository, workspaceService);
		}
		catch (Exception e) {
			// Only the exception class name is logged. The exception is not rethrown.
			logger.error(messages.repository_edit_fail_with_exception_x, e.getClass().getName());
			return null;
		}
	}
	
	private Repository executeEditRepositoryDialogCommand(Repository repository, IWorkspaceService workspaceService) {
		// -----------------------------------------------------------------------------------------
		// Parameters.
		// -----------------------------------------------------------------------------------------
		final Map<String, Object> parameters = new HashMap<>();
		// Repository names.
		parameters.put("reserved.repository.names", obtainCurrentNames(workspaceService));
		// Editable repository?
		parameters.put("editable", workspaceService.writableWorkspace() && !workspaceService.getWorkspace().getPreloadedRepositories().contains(repository.getFile()));

		// editable is false for a read-only workspace or a preloaded repository file. The reserved
		// names include the edited repository's own name.
		final ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.edit_repository", parameters);
		// A result of another type throws ClassCastException, which editRepository catches.
		return (Repository) handlerService.executeHandler(command);
	}
	
	private Set<String> obtainCurrentNames(IWorkspaceService workspaceService) {
		Set<String> result = new HashSet<>();
		// Duplicate repository names collapse into one set entry.
		workspaceService.listWorkspaceRepositories().forEach(r -> result.add(r.getName()));
		return result;
	}

	/**
	 * Executes the new repository command.
	 * 
	 * @param repository the new {@link Repository}.
	 * 
	 * @return true if the new {@link Repository} is created.
	 */
	private boolean executeNewRepositoryCommand(Repository repository) {
		// -----------------------------------------------------------------------------------------
		// Parameters
		// -----------------------------------------------------------------------------------------
		final Map<String, Object> parameters = new HashMap<>();
		// ASE model.
		parameters.put("repository", repository);
		
		final ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.new_repository", parameters);

		// A null result fails on unboxing. This call is outside editRepository's try.
		return handlerService.canExecute(command) ? (boolean) handlerService.executeHandler(command) : false;
	}

	private void displayEditErrorDialog(Shell shell, String name) {
		final String title = messages.edit_repository_fail;
		final String message = MessageFormat.format(messages.edit_repository_x_fail, name);
		MessageDialog.openError(shell, title, message);
	}
	

	@CanExecute
	public boolean canExecute(@Optional Repository repository) {
		// Writability is not checked here. A read-only workspace only clears the editable flag.
		boolean can = repository != null;
		tryToLogCanExecute(can);
		return can;
	}
	
	/**
	 * Tries the log the can execute call if it has produced a change of state.
	 * 
	 * @param can the check result.
	 */
	private void tryToLogCanExecute(boolean can) {
		// Logs the first call and then only changes: true, true, false logs calls one and three.
		boolean log = (lastCheckCanExecute != null) ? lastCheckCanExecute ^ can : true;
		lastCheckCanExecute = can;
		if (log) {
			logger.info(messages.command_can_executed_result, ID, can);
		}
	}
}
