/*
 * Removes a module from the GUI: after the user confirms, it runs a separate workspace remove
 * command and reports failure in an error dialog naming the module. Enablement requires a module
 * in the context, a writable workspace and a module file outside the workspace's preloaded
 * modules. Each check result goes through tryToLogCanExecute, which logs only when the result
 * differs from the previous one.
 */
package brilato.workspace.gui.command;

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

public class RemoveModule {

	public static final String ID = "brilato.workspace.gui.command.remove_module";

	private Logger logger;
	/**
	 * Last canExecute result, shared between checks; null means no check has run yet.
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
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, brilato.ase.Module module) {
		logger.info(messages.command_executed, ID);

		// A cancelled confirmation skips removal with no message.
		if (requestConfirm(shell, module))
			if (!executeRemoveCommand())
				MessageDialog.openError(shell, messages.remove_module_fail, MessageFormat.format(messages.remove_module_x_fail, module.getName()));		

	}	

	private boolean requestConfirm(Shell shell, brilato.ase.Module module) {
		String title = messages.remove_module_confirm_title;
		String message = MessageFormat.format(messages.remove_module_confirm_body, module.getName());
		return MessageDialog.openConfirm(shell, title, message);
	}

	private boolean executeRemoveCommand() {
		ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.remove_module", null); 
		// A missing executable handler and a false return from the handler both count as failure
		// here.
		return (handlerService.canExecute(command) ? (boolean) handlerService.executeHandler(command) : false);
	}

	@CanExecute
	public boolean canExecute(@Optional brilato.ase.Module module, 
			IWorkspaceService workspaceService) {
		// Short-circuit order matters: a null module returns false before module.getFile() or the
		// workspace is touched, and a module whose file is among the preloaded modules keeps the
		// command disabled.
		boolean can = module != null && workspaceService.writableWorkspace()
				&& !workspaceService.getWorkspace().getPreloadedModules().contains(module.getFile());
		tryToLogCanExecute(can);
		return can;
	}

	private void tryToLogCanExecute(boolean can) {
		// The first call logs because lastCheckCanExecute is null; later calls log only on a
		// change, e.g. false, false, true logs twice.
		boolean log = (lastCheckCanExecute != null ? lastCheckCanExecute ^ can : true);
		lastCheckCanExecute = can;
		if (log)
			logger.info(messages.command_can_executed_result, ID, can);
	}

}
