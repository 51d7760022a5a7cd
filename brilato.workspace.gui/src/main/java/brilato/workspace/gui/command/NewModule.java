package brilato.workspace.gui.command;

import brilato.ase.Module;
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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A command to create and add new modules to the active workspace.
 */
public class NewModule {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.gui.command.new_module";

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
	public NewModule() { /* empty */ }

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
	 * @param workspaceService the Workspace Service.
	 */
	@Execute
	public void execute(@Named("activeShell") Shell shell, IWorkspaceService workspaceService) {

		this.logger.info(this.messages.command_executed, NewModule.ID);

		// Null when the dialog was dismissed or failed.
		Module module = createModule(workspaceService);

		// The file name is asked for only when a module was created. A null name therefore covers
		// both dismissals, and module is never null below.
		String fileName = (module != null) ? requestFile(module) : null;

		if(fileName != null) {

			// The user's answer becomes the module's file name before it is written.
			module.setFile(fileName);

			// The error dialog shows the file name, which may differ from the module name.
			if(! executeNewModuleCommand(module))
				displaySaveErrorDialog(shell, fileName);
		}
	}

	/**
	 * Obtains, from the user, the generic module values.
	 *
	 * @param workspaceService the Workspace Service.
	 * @return a non-<code>null</code> module without care of the
	 * its composition or <code>null</code> if the user has dismissed
	 * the module create operation or an error occurred.
	 */
	private Module createModule(IWorkspaceService workspaceService) {

		// Any exception is logged by class name and treated as a dismissal.
		try {
			return executeCreateModuleDialogCommand(workspaceService);
		}
		catch(Exception exception) {
			this.logger.error(this.messages.module_new_fail_with_exception_x,
					exception.getClass().getName());

			return null;
		}
	}

	/**
	 * Executes the command to creates a module using a dialog.
	 *
	 * @param workspaceService the Workspace Service.
	 * @return the created module or <code>null</code> if the command
	 * execution was cancelled.
	 */
	private Module executeCreateModuleDialogCommand(IWorkspaceService workspaceService) {

		Map<String, Object> parameters = new HashMap<String, Object>();
		// Names already used by workspace modules, passed to the dialog as reserved.
		parameters.put("reserved.module.names", obtainCurrentNames(
				workspaceService));

		ParameterizedCommand command = this.commandService.createCommand(
				"brilato.ase.gui.command.new_module", parameters);

		return (Module) this.handlerService.executeHandler(command);
	}

	/**
	 * Obtains the names of all the modules in the workspace to be
	 * passed to the dialog creation.
	 *
	 * @param workspaceService the Workspace Service.
	 * @return a non-<code>null</code> set containing the name of all the
	 * modules currently defined in the workspace.
	 */
	private Set<String> obtainCurrentNames(IWorkspaceService workspaceService) {

		Set<String> result = new HashSet<String>();
		// Duplicate names collapse into one entry in the set.
		workspaceService.listWorkspaceModules().forEach(m -> result.add(m.getName()));

		return result;
	}

	/**
	 * Obtains, from the user, a name for the given module.
	 *
	 * @param module the module to be created.
	 * @return a non-<code>null</code> name or <code>null</code> if the
	 * user has dismissed the creation operation or an error occurred.
	 */
	private String requestFile(Module module) {

		// Any exception is logged by class name and treated as a dismissal.
		try {
			return executeRequestModuleNameCommand(module);
		}
		catch(Exception exception) {
			this.logger.error(
					this.messages.request_module_file_name_fail_with_exception_x,
					exception.getClass().getName());

			return null;
		}
	}

	/**
	 * Executes the command to obtain from the user the name for
	 * the module file.
	 *
	 * @param module the module.
	 * @return the file name obtained from the user.
	 */
	private String executeRequestModuleNameCommand(Module module) {

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("file", module.getName());
		// The module name is offered both as the default file name and as the name parameter.
		parameters.put("name", module.getName());

		ParameterizedCommand command = this.commandService.createCommand(
				"brilato.workspace.gui.command.request_module_file_name", parameters);

		return (String) this.handlerService.executeHandler(command);
	}

	/**
	 * Executes the command to create a new module.
	 *
	 * @param module the module to be created.
	 * @return <code>true</code> if the module was written to the disk
	 * correctly and <code>false</code> otherwise.
	 */
	private boolean executeNewModuleCommand(Module module) {

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("module", module);

		ParameterizedCommand command = this.commandService.createCommand(
				"brilato.workspace.command.new_module", parameters);

		// When the handler cannot execute, false is returned without running it. Otherwise its
		// result is unboxed, so it must be a Boolean.
		return (this.handlerService.canExecute(command)) ?
			(boolean) this.handlerService.executeHandler(command) : false;
	}

	/**
	 * Displays the dialog to warn the user a module could not be saved
	 * to the disk.
	 *
	 * @param shell the command active shell.
	 * @param fileName the file name of the module that could not be saved.
	 */
	private void displaySaveErrorDialog(Shell shell, String fileName) {

		String title = this.messages.new_module_fail,
				message = MessageFormat.format(
						this.messages.new_module_x_fail, fileName);

		MessageDialog.openError(shell, title, message);
	}

	/**
	 * Determines whether the command can be executed or not.
	 *
	 * @param workspaceService the workspace service used to determine
	 * if the workspace is read-only.
	 */
	@CanExecute
	public boolean canExecute(IWorkspaceService workspaceService) {

		// Unlike NewFunction, no existing module is required; only a writable workspace.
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
					NewModule.ID, can);
	}
}
