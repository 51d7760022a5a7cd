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
 * A command to create and add new GDMP models to the active workspace.
 */
public class NewGDMP {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.gui.command.new_gdmp";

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
	public NewGDMP() { /* empty */ }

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

		this.logger.info(this.messages.command_executed, NewGDMP.ID);

		// Null when the wizard was dismissed or failed.
		GDMP gdmp = createGDMP();

		if(gdmp != null) {

			// The name request does not depend on the GDMP; it starts from a localized default
			// name.
			String name = requestName();

			if(name != null) {

				// The chosen name becomes the file, and the error message below reads it back.
				gdmp.setFile(name);

				if(! executeNewCommand(gdmp)) {

					String title = this.messages.new_gdmp_fail,
							message = MessageFormat.format(
									this.messages.new_gdmp_x_fail,
									gdmp.getFile());

					MessageDialog.openError(shell, title, message);
				}
			}
		}
	}

	/**
	 * Obtains, from the user, the generic gdmp values.
	 *
	 * @return a non-<code>null</code> gdmp model or <code>null</code>
	 * if the user has dismissed the operation or an error occurred.
	 */
	private GDMP createGDMP() {

		// Any exception is logged by class name and treated as a dismissal.
		try {
			return executeCreateGDMPWizardCommand();
		}
		catch(Exception exception) {
			this.logger.error(this.messages.gdmp_new_fail_with_exception_x,
					exception.getClass().getName());

			return null;
		}
	}

	/**
	 * Auxiliary method that executes the command to creates a new
	 * GDMP using a wizard.
	 *
	 * @return a model representing the new GDMP the or <code>null</code>
	 * if the user has cancelled the request.
	 */
	private GDMP executeCreateGDMPWizardCommand() {

		ParameterizedCommand command = this.commandService.createCommand(
				"brilato.gdmp.gui.command.create_gdmp_wizard", null);

		return (GDMP) this.handlerService.executeHandler(command);
	}

	/**
	 * Obtains, from the user, a name for the GDMP.
	 *
	 * @return a non-<code>null</code> name or <code>null</code> if
	 * the user has dismissed the operation or an error occurred.
	 */
	private String requestName() {

		try {
			return executeRequestGDMPNameCommand();
		}
		catch(Exception exception) {
			this.logger.error(this.messages.request_gdmp_name_fail_with_exception_x,
					exception.getClass().getName());

			return null;
		}
	}

	/**
	 * Executes the command to obtain from the user the name of the
	 * GDMP.
	 *
	 * @return the name obtained from the user.
	 */
	private String executeRequestGDMPNameCommand() {

		Map<String, Object> parameters = new HashMap<String, Object>();
		// A localized default name, not derived from the wizard's GDMP.
		parameters.put("name", this.messages.gdmp_default_name);

		ParameterizedCommand command = this.commandService.createCommand(
				"brilato.workspace.gui.command.request_gdmp_name", parameters);

		return (String) this.handlerService.executeHandler(command);
	}

	/**
	 * Executes the command to create a new GDMP.
	 *
	 * @param gdmp the gdmp to be created.
	 * @return <code>true</code> if the GDMP was written to the disk
	 * correctly and <code>false</code> otherwise.
	 */
	private boolean executeNewCommand(GDMP gdmp) {

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("gdmp", gdmp);

		ParameterizedCommand command = this.commandService.createCommand(
				"brilato.workspace.command.new_gdmp", parameters);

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
					NewGDMP.ID, can);
	}
}
