package brilato.workspace.gui.command;

import brilato.workspace.gui.dialog.WorkspacePreferencesDialog;
import brilato.workspace.gui.l10n.Messages;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

/**
 * A command to modify the workspace preferences.
 */
public class ModifyWorkspacePreferences {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.gui.command.modify_workspace_preferences";

	/** To perform logging. */
	private Logger logger;

	/** To provide localized messages. */
	@Inject @Translation
	private Messages messages;

	/**
	 * Creates an instance.
	 */
	public ModifyWorkspacePreferences() { /* empty */ }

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
	 * @param context the context to create the dialog.
	 */
	@Execute
	public void execute(IEclipseContext context) {

		// There is no @CanExecute method, so this handler is always enabled.
		this.logger.info(this.messages.command_executed, ModifyWorkspacePreferences.ID);

		// ContextInjectionFactory.make builds the dialog and resolves its injected dependencies
		// from the given context, so that context must hold what the dialog needs.
		WorkspacePreferencesDialog dialog = ContextInjectionFactory.make(
				WorkspacePreferencesDialog.class, context);

		// The return code is ignored; this command does nothing after the dialog closes.
		dialog.open();
	}
}
