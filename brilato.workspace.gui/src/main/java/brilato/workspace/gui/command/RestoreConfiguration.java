package brilato.workspace.gui.command;

import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.workspace.gui.l10n.Messages;
import brilato.workspace.service.IWorkspaceService;

import java.text.MessageFormat;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Command to restore the current configuration to the last saved change.
 * If no changes, nothing will happen.
 * 
 */
public class RestoreConfiguration {
    public static final String ID = "brilato.workspace.gui.command.restore_configuration";
    
    private Logger logger;
    /**
     * Null until canExecute first runs, so the first result is always logged.
     */
    private Boolean lastCheckCanExecute;
    
    @Inject
    @Translation
    private Messages messages;
    
    @Inject
    public void instantiateLogger(ILoggerProvider loggerProvider) {
	this.logger = loggerProvider.getClassLogger(getClass());
    }
    
    /**
     * Restores the last saved configuration
     * @param shell The current shell
     * @param workspaceService The workspace service
     * @param consensusModelService The consensus model service
     */
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL)Shell shell, IWorkspaceService workspaceService, IConsensusModelService consensusModelService) {
	logger.info(this.messages.command_executed, ID);
	// Restore runs only if the confirmation returns true. A false result from the restore, not a
	// cancel, leads to the error dialog.
	if (this.requestConfirm(shell, consensusModelService.getConfiguration()) && !workspaceService.restoreSelectedConfiguration()) {
	    String title = this.messages.restore_configuration_fail;
	    // Name taken from the configuration as it is after the failed restore.
	    String message = MessageFormat.format(this.messages.restore_configuration_x_fail, consensusModelService.getConfiguration().getSimpleName());
	    MessageDialog.openError(shell, title, message);
	}
    }
    
    /**
     * Ask to confirm the loss of changes
     * @param shell The current shell
     * @param configuration The current configuration (with changes not saved)
     * @return True if confirm, false otherwise
     */
    private boolean requestConfirm(Shell shell, Configuration configuration) {
	String title = this.messages.restore_configuration_confirm_title;
	String message = MessageFormat.format(this.messages.restore_configuration_confirm_body, configuration.getSimpleName());
	return MessageDialog.openConfirm(shell, title, message);
    }
    
    /**
     * Can execute if current selected configuration has unsaved changes.
     * @param workspaceService The workspace service
     * @return True if can execute, false otherwise
     */
    @CanExecute
    public boolean canExecute(IWorkspaceService workspaceService) {
	boolean can = workspaceService.selectedConfigurationHasChanges();
	this.tryToLogCanExecute(can);
	return can;
    }
    
    /**
     * Logs the result of canExecute() whenever it changes.
     * @param can The current state of canExecute
     */
    private void tryToLogCanExecute(boolean can) {
	// XOR with the previous result logs only on changes. For false, false, true, false, calls one,
	// three and four log. The first call logs because the field is null.
	boolean log = lastCheckCanExecute != null ? lastCheckCanExecute ^ can : true;
	this.lastCheckCanExecute = can;
	if (log) logger.info(messages.command_can_executed_result, ID, can);
    }
}
