/*
 * Eclipse e4 command handler that saves the consensus model service's current configuration,
 * following the same decision path as the attitude save command. If the selected configuration
 * file is the workspace default for its consensus model, or is a preloaded file, a copy is always
 * imported under a name obtained from the request-configuration-name command. Otherwise the user
 * is asked whether to overwrite: Yes records the changes in place, and No imports a copy.
 * canExecute asks the workspace service and logs the result only when it differs from the previous
 * check.
 */
package brilato.workspace.gui.command;

import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.service.IConsensusModelService;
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

public class SaveConfiguration {

    public static final String ID = "brilato.workspace.gui.command.save_configuration"; //$NON-NLS-1$

    /**
     * The timestamp pattern for proposed names uses underscores and minute precision.
     */
    private static final String SIMPLE_DATE_FORMAT = "yyyy_MM_dd_HH_mm";

    private Logger logger;

    /**
     * Stays null before the first canExecute call; afterwards it holds the last answer so logging
     * happens only on transitions.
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
    	// Injected as a method so the logger exists before execute or canExecute run.
    	this.logger = loggerProvider.getClassLogger(getClass());
    }

    @Execute
    public void execute(@Named("activeShell") Shell shell,
            IConsensusModelService consensusModelService, IWorkspaceService workspaceService) {
        logger.info(messages.command_executed, ID);

        // The default and preloaded checks come first, so those files are never offered for
        // overwrite and always get a new copy.
        if (configurationDefaultSelected(consensusModelService, workspaceService)) {
            saveConfigurationInNewFile(shell, consensusModelService, workspaceService);
        } else if (preloadedConfigurationSelected(consensusModelService, workspaceService)) {
            saveConfigurationInNewFile(shell, consensusModelService, workspaceService);
        } else if (wishToOverwriteConfiguration(shell)) {
            overwriteConfiguration(shell, consensusModelService, workspaceService);
        } else {
            saveConfigurationInNewFile(shell, consensusModelService, workspaceService);
        }
    }

    private boolean configurationDefaultSelected(IConsensusModelService consensusModelService,
            IWorkspaceService workspaceService) {
        Configuration configuration = consensusModelService.getConfiguration();
        String selectedConfigurationFile = configuration.getFile();

        Workspace workspace = workspaceService.getWorkspace();
        Configuration defaultConfiguration = workspace.getDefaultConfiguration(configuration.getConsensusModel());
        final String defaultConfigurationFile = defaultConfiguration.getFile();

        // Compares file path strings of the selected configuration and the model's default.
        return selectedConfigurationFile.equals(defaultConfigurationFile);
    }

    private void saveConfigurationInNewFile(Shell shell, IConsensusModelService consensusModelService,
            IWorkspaceService workspaceService) {
        Configuration configuration = consensusModelService.getConfiguration();
        String name = requestName(configuration);
        // A null name skips the import silently; the error dialog shows only when
        // importConfiguration reports failure for a real name.
        if ((name != null) && (!workspaceService.importConfiguration(configuration, name))) {
            displaySaveErrorDialog(shell, name);
        }
    }

    private String requestName(Configuration configuration) {
        try {
            return executeRequestNameCommand(configuration);
        } catch (Exception e) {
			// Any exception from command creation, execution or the String cast is reduced to a
			// log entry with its class name, and null is returned.
			logger.error(messages.request_configuration_name_fail_with_exception_x, e.getClass().getName());
            return null;
        }
    }

    private String executeRequestNameCommand(Configuration configuration) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        // Unlike the attitude variant, the consensus model identifier is passed unshortened as the
        // first placeholder, with the timestamp as the second.
        parameters.put("name", MessageFormat.format(messages.configuration_default_name,
                configuration.getConsensusModel(), getReadableTime()));

        ParameterizedCommand command = commandService.createCommand(
                "brilato.workspace.gui.command.request_configuration_name", parameters);
        // Whatever the request-name handler returns is taken as the name; null means no save.
        return (String) handlerService.executeHandler(command);
    }

    private static String getReadableTime() {
        long time = System.currentTimeMillis();
        // A fresh formatter on each call avoids sharing a SimpleDateFormat between calls.
        SimpleDateFormat sdf = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
        Date date = new Date(time);
        return sdf.format(date);
    }

    private void displaySaveErrorDialog(Shell shell, String name) {
        String title = messages.record_configuration_fail;
        String message = MessageFormat.format(messages.record_configuration_x_fail, name);
        MessageDialog.openError(shell, title, message);
    }

    private boolean preloadedConfigurationSelected(IConsensusModelService consensusModelService,
            IWorkspaceService workspaceService) {
        Configuration configuration = consensusModelService.getConfiguration();
        String selectedConfigurationFile = configuration.getFile();

        Workspace workspace = workspaceService.getWorkspace();

        // Membership is tested by the exact file path string of the selected configuration.
        return workspace.getPreloadedConfigurations().contains(selectedConfigurationFile);
    }

    private boolean wishToOverwriteConfiguration(Shell shell) {
        final String title = messages.overwrite_current_configuration_title;
        final String message = messages.overwrite_current_configuration_message;
        // Returns true only when the user answers Yes; closing the dialog counts as No and leads
        // to saving a new copy.
        return MessageDialog.openQuestion(shell, title, message);
    }

    private void overwriteConfiguration(Shell shell, IConsensusModelService consensusModelService,
            IWorkspaceService workspaceService) {
        if (!workspaceService.recordSelectedConfigurationChanges()) {
            // On failure the error names the existing file, since the in-place record has no new
            // name.
            displaySaveErrorDialog(shell, consensusModelService.getConfiguration().getFile());
        }
    }

    @CanExecute
    public boolean canExecute(IWorkspaceService workspaceService) {
        final boolean can = workspaceService.selectedConfigurationCanBeRecorded();

        tryToLogCanExecute(can);

        return can;
    }

    private void tryToLogCanExecute(boolean can) {
        // True on the first call, then true only when the answer flips; false then false stays
        // silent.
        boolean log = (lastCheckCanExecute != null) ? (lastCheckCanExecute ^ can) : true;
        lastCheckCanExecute = can;

        if (log) {
            logger.info(messages.command_can_executed_result, ID, can);
        }
    }

}
