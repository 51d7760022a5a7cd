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
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Clone a {@link GDMP}.<P>
 * 
 * Parameters: {@link GDMP} to clone.
 */
public class CloneGDMP {

	public static final String ID = "brilato.workspace.gui.command.clone_gdmp";
	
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
			GDMP gdmp) {
		logger.info(messages.command_executed, ID);
		
		// Request name.
		String name = requestName(gdmp);
		// A null name means the name request was cancelled or threw. Only a false result from the
		// clone command opens the error dialog, so a failed request is only logged.
		if (name != null && !executeCloneCommand(name)) {
			final String title = messages.clone_gdmp_fail;
			final String message = MessageFormat.format(messages.clone_gdmp_x_fail, gdmp.getFile());
			MessageDialog.openError(shell, title, message);
		}
	}

	/**
	 * Request a name for the clone.
	 * 
	 * @param gdmp the {@link GDMP} to clone.
	 * 
	 * @return A name for the clone.
	 */
	private String requestName(GDMP gdmp) {
		try {
			return executeRequestGDMPNameCommand(gdmp);
		}
		catch (Exception e) {
			// Only the exception class name is logged. The message and stack trace are dropped.
			logger.error(messages.request_gdmp_name_fail_with_exception_x, e.getClass().getName());
			return null;
		}
	}

	
	private String executeRequestGDMPNameCommand(GDMP gdmp) {
		// -----------------------------------------------------------------------------------------
		// Parameters.
		// -----------------------------------------------------------------------------------------
		final Map<String, Object> parameters = new HashMap<>();
		// The initial suggestion for the name.
		parameters.put("name", MessageFormat.format(messages.gdmp_x_copy_name, gdmp.getSimpleName()));
		
		final ParameterizedCommand command = commandService.createCommand("brilato.workspace.gui.command.request_gdmp_name", parameters);
		// A non-String result throws ClassCastException, which requestName catches and turns into
		// null.
		return (String) handlerService.executeHandler(command);
	}
	
	private boolean executeCloneCommand(String name) {
		// -----------------------------------------------------------------------------------------
		// Parameters.
		// -----------------------------------------------------------------------------------------
		final Map<String, Object> parameters = new HashMap<>();
		// The name for the clone.
		parameters.put("file", name);
		
		// Only the chosen name is passed, under the key "file". The source GDMP is not among the
		// parameters.
		final ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.clone_gdmp", parameters);
		// If the handler cannot execute, this returns false and the error dialog is shown. The
		// result is unboxed, so a null result throws NullPointerException. This call is not inside
		// a try, so its exceptions leave execute.
		return handlerService.canExecute(command) ? (boolean) handlerService.executeHandler(command) : false;
	}

	@CanExecute
	public boolean canExecute(@Optional GDMP gdmp, IWorkspaceService workspaceService) {
		
		// Needs both a selected GDMP and a writable workspace.
		boolean can = gdmp != null && workspaceService.writableWorkspace();
		tryToLogCanExecute(can);
		return can;
	}
	
	/**
	 * Tries the log the can execute call if it has produced a change of state.
	 * 
	 * @param can the check result.
	 */
	private void tryToLogCanExecute(boolean can) {
		// The first call always logs because the last result is still null. After that it logs
		// only on a change: true, true, false logs the first and third calls.
		boolean log = (lastCheckCanExecute != null) ? lastCheckCanExecute ^ can : true;
		lastCheckCanExecute = can;
		if (log) {
			logger.info(messages.command_can_executed_result, ID, can);
		}
	}
}
