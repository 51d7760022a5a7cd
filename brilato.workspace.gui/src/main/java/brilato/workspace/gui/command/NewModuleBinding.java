/*
 * Runs the GUI flow that adds a module binding to the workspace. A dialog command builds the
 * binding from the workspace's existing binding and module names, a second command asks for its
 * file name, and a workspace command stores the binding once its file is set. All three steps
 * reach their handlers only through the command and handler services, by command id and a
 * parameter map. An exception in the first two steps is logged and ends the flow with no dialog; a
 * refused or failed save shows an error dialog. Enablement is re-evaluated on each check, and a
 * change in the result is logged.
 */
package brilato.workspace.gui.command;

import brilato.ase.ModuleBinding;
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

public class NewModuleBinding {

	/**
	 * Id of this GUI command, written into every log line this class emits.
	 */
	public static final String						ID = "brilato.workspace.gui.command.new_module_binding";

	private Logger									logger;

	/**
	 * Result of the previous enablement check; it is null until the first check, so the first
	 * result is always logged.
	 */
	private Boolean									lastCheckCanExecute;

	@Inject
	private EHandlerService							handlerService;

	@Inject
	private ECommandService							commandService;

	@Inject
	@Translation
	private Messages								messages;

	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		// The logger is set by method injection, so it is in place before execute or canExecute
		// write to it.
		logger = loggerProvider.getClassLogger(getClass());
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, IWorkspaceService workspaceService) {
		logger.info(messages.command_executed, ID);
		// If this step yields null, the name lookup in requestFile throws on the null binding;
		// that exception is caught there and becomes a null file name, so nothing is saved.
		ModuleBinding moduleBinding = createModuleBinding(workspaceService);
		String fileName = requestFile(moduleBinding);
		// A null file name means the request step failed or returned nothing; the flow then ends
		// with no save and no dialog.
		if (fileName != null) {
			// The file must be set before the save command, which receives the whole binding
			// object.
			moduleBinding.setFile(fileName);
			if (!executeNewModuleBindingCommand(moduleBinding)) {
				displaySaveErrorDialog(shell, fileName);
			}
		}
	}

	private ModuleBinding createModuleBinding(IWorkspaceService workspaceService) {
		ModuleBinding result;
		try {
			result = executeCreateModuleBindingDialogCommand(workspaceService);
		}
		catch (Exception exception) {
			// Only the exception's class name is logged, and the step falls back to null.
			logger.error(messages.module_binding_new_fail_with_exception_x, exception.getClass().getName());
			result = null;
		}
		return result;
	}

	private ModuleBinding executeCreateModuleBindingDialogCommand(IWorkspaceService workspaceService) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Existing binding names are passed as reserved names and module names as a second set;
		// both are read fresh from the workspace on every run.
		parameters.put("reserved.module.binding.names", obtainCurrentNames(workspaceService));
		parameters.put("module.names", obtainCurrentModulesNames(workspaceService));
		ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.new_module_binding",
				parameters);
		// The handler's result is cast straight to ModuleBinding, so a null result stays null.
		return (ModuleBinding) handlerService.executeHandler(command);
	}

	private Set<String> obtainCurrentNames(IWorkspaceService workspaceService) {
		Set<String> result = new HashSet<String>();
		// Collected into a set, so bindings sharing a name count once.
		workspaceService.listWorkspaceModuleBindings().forEach(moduleBinding -> {
			result.add(moduleBinding.getName());
		});
		return result;
	}

	private Set<String> obtainCurrentModulesNames(IWorkspaceService workspaceService) {
		Set<String> result = new HashSet<String>();
		workspaceService.listWorkspaceModules().forEach(module -> {
			result.add(module.getName());
		});
		return result;
	}

	private String requestFile(ModuleBinding moduleBinding) {
		String result;
		try {
			result = executeRequestModuleBindingNameCommand(moduleBinding);
		}
		catch (Exception exception) {
			logger.error(messages.request_module_binding_file_name_fail_with_exception_x,
					exception.getClass().getName());
			result = null;
		}
		return result;
	}

	private String executeRequestModuleBindingNameCommand(ModuleBinding moduleBinding) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// The binding's name serves as the default for both the file and the name parameters.
		parameters.put("file", moduleBinding.getName());
		parameters.put("name", moduleBinding.getName());
		ParameterizedCommand command = commandService
				.createCommand("brilato.workspace.gui.command.request_module_binding_file_name", parameters);
		return (String) handlerService.executeHandler(command);
	}

	private boolean executeNewModuleBindingCommand(ModuleBinding moduleBinding) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("module.binding", moduleBinding);
		ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.new_module_binding",
				parameters);
		boolean result;
		// The save runs only if its handler can execute; otherwise the result is false, the same
		// as a failed save, and execute shows the error dialog.
		if (handlerService.canExecute(command)) {
			result = (boolean) handlerService.executeHandler(command);
		} else {
			result = false;
		}
		return result;
	}

	private void displaySaveErrorDialog(Shell shell, String fileName) {
		String title = messages.new_module_binding_fail;
		String message = MessageFormat.format(messages.new_module_binding_x_fail, fileName);
		MessageDialog.openError(shell, title, message);
	}

	@CanExecute
	public boolean canExecute(IWorkspaceService workspaceService) {
		// Enabled only when the workspace has at least one module and is writable; with no modules
		// the && stops early and writableWorkspace is not called.
		boolean result = !obtainCurrentModulesNames(workspaceService).isEmpty()
				&& workspaceService.writableWorkspace();
		tryToLogCanExecute(result);
		return result;
	}

	private void tryToLogCanExecute(boolean canExecute) {
		boolean log;
		if (lastCheckCanExecute != null) {
			// XOR is true only when the result changed, e.g. results true, true, false log on the
			// first and third checks only.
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
