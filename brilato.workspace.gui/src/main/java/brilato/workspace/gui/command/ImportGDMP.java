package brilato.workspace.gui.command;

import brilato.gdmp.GDMP;
import brilato.workspace.gui.l10n.Messages;
import brilato.workspace.service.IWorkspaceService;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A command to import a GDMP into the active workspace.
 */
public class ImportGDMP {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.gui.command.import_gdmp";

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
	 * Builds the parameterized commands by identifier for the handler service to run.
	 */
	@Inject
	private ECommandService commandService;

	/** To provide localized messages. */
	@Inject @Translation
	private Messages messages;

	/**
	 * Creates an instance.
	 */
	public ImportGDMP() { /* empty */ }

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
	 */
	@Execute
	public void execute(@Named("activeShell") Shell shell) {

		this.logger.info(this.messages.command_executed, ImportGDMP.ID);

		// Null when the user dismissed the open request or it failed; either way the command ends
		// without a message.
		GDMP gdmp = requestGDMP();

		if(gdmp != null) {

			String name = requestName(gdmp);

			// A null name ends the command quietly; the error dialog appears only when the import
			// itself fails.
			if(name != null && ! executeImportCommand(gdmp, name)) {

				// The message names the GDMP's own file, not the name chosen for the workspace.
				String title = this.messages.import_gdmp_fail,
						message = MessageFormat.format(
								this.messages.import_gdmp_x_fail,
								gdmp.getFile());

				MessageDialog.openError(shell, title, message);
			}
		}
	}

	/**
	 * Obtains, from the user, the GDMP to import into the workspace.
	 *
	 * @return a non-<code>null</code> gdmp model or <code>null</code>
	 * if the user has dismissed the import operation or an error
	 * occurred.
	 */
	private GDMP requestGDMP() {

		try {
			// Any exception is logged by class name and treated like a cancellation.
			return executeOpenGUICommand();
		}
		catch(Exception exception) {
			this.logger.error(this.messages.gdmp_open_fail_with_exception_x,
					exception.getClass().getName());

			return null;
		}
	}

	/**
	 * Auxiliary method that executes the command to open a GDMP using
	 * the GUI.
	 *
	 * @return a model representing the GDMP or <code>null</code> if
	 * the user has cancelled the request.
	 */
	private GDMP executeOpenGUICommand() {

		ParameterizedCommand command = this.commandService.createCommand(
				"brilato.gdmp.gui.command.open_gdmp", null);

		return (GDMP) this.handlerService.executeHandler(command);
	}

	/**
	 * Obtains, from the user, a name for the given GDMP.
	 *
	 * @param gdmp the gdmp to import into the workspace.
	 * @return a non-<code>null</code> name or <code>null</code> if
	 * the user has dismissed the import operation or an error occurred.
	 */
	private String requestName(GDMP gdmp) {

		try {
			return executeRequestGDMPNameCommand(gdmp);
		}
		catch(Exception exception) {
			this.logger.error(this.messages.request_gdmp_name_fail_with_exception_x,
					exception.getClass().getName());

			return null;
		}
	}

	/**
	 * Executes the command to obtain from the user the name of the
	 * given GDMP.
	 *
	 * @param gdmp the gdmp to import into the workspace.
	 * @return the name obtained from the user.
	 */
	private String executeRequestGDMPNameCommand(GDMP gdmp) {

		Map<String, Object> parameters = new HashMap<String, Object>();
		// The GDMP's simple name is offered as the default.
		parameters.put("name", gdmp.getSimpleName());

		ParameterizedCommand command = this.commandService.createCommand(
				"brilato.workspace.gui.command.request_gdmp_name", parameters);

		return (String) this.handlerService.executeHandler(command);
	}

	/**
	 * Executes the command to import a GDMP into the workspace.
	 *
	 * @param gdmp the gdmp to import.
	 * @param name the name of the gdmp in the workspace.
	 * @return <code>true</code> if the gdmp was imported correctly
	 * and <code>false</code> otherwise.
	 */
	private boolean executeImportCommand(GDMP gdmp, String name) {

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("gdmp", gdmp);
		// The chosen name is passed as the file under which the GDMP is imported.
		parameters.put("file", name);

		ParameterizedCommand command = this.commandService.createCommand(
				"brilato.workspace.command.import_gdmp", parameters);

		// When the handler cannot execute, false is returned without running it. Otherwise its
		// result is unboxed, so it must be a Boolean.
		return (this.handlerService.canExecute(command)) ?
			(boolean) this.handlerService.executeHandler(command) : false;
	}

	/**
	 * Determines whether the command can be executed or not.
	 *
	 * @param workspaceService the workspace service used to determine
	 * if the workspace is read-only.
	 */
	@CanExecute
	public boolean canExecute(IWorkspaceService workspaceService) {

		boolean can = workspaceService.writableWorkspace();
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

		// Logs the first result and then only changes: false, false, true logs the first and third
		// calls.
		if(log)
			this.logger.info(this.messages.command_can_executed_result,
					ImportGDMP.ID, can);
	}
}
