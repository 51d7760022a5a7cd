/*
 * Eclipse e4 command handler that saves the attitude currently held by the behavior service.
 * execute first checks whether the selected attitude's file is the workspace default for its
 * behavior or one of the preloaded files; in those cases it always imports a copy under a new
 * name. Otherwise it asks whether to overwrite, recording the changes in place on Yes and
 * importing a copy on No. The new name comes from a separate request-name command, prefilled with
 * a generated default. canExecute defers to the workspace service and logs its answer only when
 * that answer changes.
 */
package brilato.workspace.gui.command;

import brilato.behavior.Attitude;
import brilato.behavior.service.IBehaviorService;
import brilato.workspace.Workspace;
import brilato.workspace.gui.l10n.Messages;
import brilato.workspace.service.IWorkspaceService;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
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

public class SaveAttitude {

    public static final String ID = "brilato.workspace.gui.command.save_attitude"; //$NON-NLS-1$

    /**
     * Minute-precision pattern joined by underscores, so the timestamp in a proposed name contains
     * no spaces or colons.
     */
    private static final String SIMPLE_DATE_FORMAT = "yyyy_MM_dd_HH_mm";

    private Logger logger;

    /**
     * Stays null until the first canExecute call, then holds the last answer so repeated identical
     * answers are not logged.
     */
    private Boolean lastCheckCanExecute;

    @Inject
    private EHandlerService handlerService;

    @Inject
    private ECommandService commandService;

    @Inject
    @Translation
    protected Messages messages;

    @Inject
    public void instantiateLogger(ILoggerProvider loggerProvider) {
    	// Runs during injection, so the logger is set before any @Execute or @CanExecute call uses
    	// it.
    	this.logger = loggerProvider.getClassLogger(getClass());
    }

    @Execute
    public void execute(@Named("activeShell") Shell shell, IBehaviorService behaviorService,
            IWorkspaceService workspaceService) {
        logger.info(messages.command_executed, ID);

        // Default and preloaded files are tested before the question, so the overwrite path can
        // only be reached for other attitudes.
        if (attitudeDefaultSelected(behaviorService, workspaceService)) {
            saveAttitudeInNewFile(shell, behaviorService, workspaceService);
        } else if (preloadedAttitudeSelected(behaviorService, workspaceService)) {
            saveAttitudeInNewFile(shell, behaviorService, workspaceService);
        } else if (wishToOverwriteAttitude(shell)) {
            overwriteAttitude(shell, behaviorService, workspaceService);
        } else {
            saveAttitudeInNewFile(shell, behaviorService, workspaceService);
        }
    }

    private boolean attitudeDefaultSelected(IBehaviorService behaviorService, IWorkspaceService workspaceService) {
        Attitude attitude = behaviorService.getAttitude();
        String selectedAttitudeFile = attitude.getFile();

        Workspace workspace = workspaceService.getWorkspace();
        Attitude defaultAttitude = workspace.getDefaultAttitude(attitude.getBehavior());
        final String defaultAttitudeFile = defaultAttitude.getFile();

        // Both sides are file path strings, so the match is exact text equality rather than file
        // identity.
        return selectedAttitudeFile.equals(defaultAttitudeFile);
    }

    private void saveAttitudeInNewFile(Shell shell, IBehaviorService behaviorService,
            IWorkspaceService workspaceService) {
        Attitude attitude = behaviorService.getAttitude();
        String name = requestName(attitude);
        // A null name means the request failed (see requestName) or returned nothing, so nothing
        // is imported and no error dialog appears.
        if ((name != null) && (!workspaceService.importAttitude(attitude, name))) {
            displaySaveErrorDialog(shell, name);
        }
    }

    private String requestName(Attitude attitude) {
        try {
            return executeRequestNameCommand(attitude);
        } catch (Exception e) {
			logger.error(messages.request_attitude_name_fail_with_exception_x, e.getClass().getName());
            return null;
        }
    }

    private String executeRequestNameCommand(Attitude attitude) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        // The default name fills message placeholders with the short behavior name and the current
        // time; behavior "a.b.Walk" contributes "Walk".
        parameters.put("name", MessageFormat.format(messages.attitude_default_name,
                getReadableName(attitude.getBehavior()), getReadableTime()));

        ParameterizedCommand command = commandService.createCommand(
                "brilato.workspace.gui.command.request_attitude_name", parameters);
        // The handler's return value is the chosen name; a non-String result throws here and is
        // caught in requestName.
        return (String) handlerService.executeHandler(command);
    }

    private static String getReadableName(final String name) {
        // The dot is escaped because split takes a regex; "a.b.Walk" yields "Walk", and a name
        // without dots is returned whole.
        String[] tokens = name.split("\\.");
        return tokens[tokens.length - 1];
    }

    private static String getReadableTime() {
        long time = System.currentTimeMillis();
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between calls.
        SimpleDateFormat sdf = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
        Date date = new Date(time);
        return sdf.format(date);
    }

    private void displaySaveErrorDialog(Shell shell, String name) {
        String title = messages.record_attitude_fail;
        String message = MessageFormat.format(messages.record_attitude_x_fail, name);
        MessageDialog.openError(shell, title, message);
    }

    private boolean preloadedAttitudeSelected(IBehaviorService behaviorService, IWorkspaceService workspaceService) {
        Attitude attitude = behaviorService.getAttitude();
        String selectedAttitudeFile = attitude.getFile();

        Workspace workspace = workspaceService.getWorkspace();

        return workspace.getPreloadedAttitudes().contains(selectedAttitudeFile);
    }

    private boolean wishToOverwriteAttitude(Shell shell) {
        final String title = messages.overwrite_current_attitude_title;
        final String message = messages.overwrite_current_attitude_message;
        return MessageDialog.openQuestion(shell, title, message);
    }

    private void overwriteAttitude(Shell shell, IBehaviorService behaviorService, IWorkspaceService workspaceService) {
        if (!workspaceService.recordSelectedAttitudeChanges()) {
            // On failure the dialog names the selected attitude's file, because overwriting keeps
            // the existing file rather than a new name.
            displaySaveErrorDialog(shell, behaviorService.getAttitude().getFile());
        }
    }

    @CanExecute
    public boolean canExecute(IWorkspaceService workspaceService) {
        final boolean can = workspaceService.selectedAttitudeCanBeRecorded();

        tryToLogCanExecute(can);

        return can;
    }

    private void tryToLogCanExecute(boolean can) {
        // XOR logs only on a change: the first call always logs; true then true does not; true
        // then false does.
        boolean log = (lastCheckCanExecute != null) ? (lastCheckCanExecute ^ can) : true;
        lastCheckCanExecute = can;

        if (log) {
            logger.info(messages.command_can_executed_result, ID, can);
        }
    }

}
