package brilato.workspace.gui.command;

import brilato.behavior.Attitude;
import brilato.behavior.service.IBehaviorService;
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
 * Command to restore the current attitude to the last saved change.
 * If no changes, nothing will happen.
 * 
 */
public class RestoreAttitude {
    public static final String ID = "brilato.workspace.gui.command.restore_attitude";
    
    private Logger logger;
    /**
     * Boxed so that null means "never checked"; a primitive could not tell the first call apart.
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
     * Restores the last saved attitude
     * @param shell The current shell
     * @param workspaceService The workspace service
     * @param behaviorService The behavior service
     */
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL)Shell shell, IWorkspaceService workspaceService, IBehaviorService behaviorService) {
	logger.info(this.messages.command_executed, ID);
	// Short-circuit: restore runs only after the user confirms. The error dialog appears only when
	// it was confirmed and the restore returned false. Cancelling does nothing.
	if (this.requestConfirm(shell, behaviorService.getAttitude()) && !workspaceService.restoreSelectedAttitude()) {
	    String title = this.messages.restore_attitude_fail;
	    // The attitude is read again for its name after the failed restore.
	    String message = MessageFormat.format(this.messages.restore_attitude_x_fail, behaviorService.getAttitude().getSimpleName());
	    MessageDialog.openError(shell, title, message);
	}
    }
    
    /**
     * Ask to confirm the loss of changes
     * @param shell The current shell
     * @param attitude The current attitude (with changes not saved)
     * @return True if confirm, false otherwise
     */
    private boolean requestConfirm(Shell shell, Attitude attitude) {
	String title = this.messages.restore_attitude_confirm_title;
	String message = MessageFormat.format(this.messages.restore_attitude_confirm_body, attitude.getSimpleName());
	return MessageDialog.openConfirm(shell, title, message);
    }
    
    /**
     * Can execute if current selected attitude has unsaved changes.
     * @param workspaceService The workspace service
     * @return True if can execute, false otherwise
     */
    @CanExecute
    public boolean canExecute(IWorkspaceService workspaceService) {
	boolean can = workspaceService.selectedAttitudeHasChanges();
	this.tryToLogCanExecute(can);
	return can;
    }
    
    /**
     * Logs the result of canExecute() whenever it changes.
     * @param can The current state of canExecute
     */
    private void tryToLogCanExecute(boolean can) {
	// The first call always logs because the field is still null. After that, XOR is true only
	// when the result flips. For true, true, false, the first and third calls log.
	boolean log = lastCheckCanExecute != null ? lastCheckCanExecute ^ can : true;
	this.lastCheckCanExecute = can;
	if (log) logger.info(messages.command_can_executed_result, ID, can);
    }
}
